/*
 * Reads the species rows from the local SQLite database on a background thread and copies them
 * into the static arrays of MainActivity: id, common name, scientific name and a drawable resource
 * id. The resulting status text is then shown as a long toast on the UI thread. setMainActivity
 * must be called before execute, because the database helper, the resource lookup and the toast
 * all use that activity as their context.
 */
package com.example.jadog.Trazalink;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

public class CargarListadoEspecies extends AsyncTask<String, byte[], String> {



    /**
     * Context for the database, resources and toast; it stays null until setMainActivity is
     * called.
     */
    MainActivity mainActivity;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }


    @Override
    protected String doInBackground(final String... params) {

        String ok = "OK";
        Integer contador;

        contador = 0;

        SQLiteBBDD db = null;
        Cursor query = null;
        try {

            db = new SQLiteBBDD(mainActivity, "administracion", null, 1);
            query = db.dameEspecies();
    // An empty table returns the message without touching the static arrays, so they keep earlier
    // contents, or stay null on a first run.
    if (query.getCount()>0) {

        // All four arrays are reallocated to the same row count, so one index names the same
        // species in each; MainActivity and the picker screen rely on that shared index.
        MainActivity.idEspecie = new Integer[query.getCount()];
        MainActivity.nombreEspecie = new String[query.getCount()];
        MainActivity.nombreCientifico = new String[query.getCount()];
        MainActivity.imgid = new Integer[query.getCount()];


                while (query.moveToNext()) {
                    try {

                        MainActivity.idEspecie[contador] = query.getInt(0);
                        MainActivity.nombreEspecie[contador] = query.getString(1);
                        MainActivity.nombreCientifico[contador] = query.getString(2);

                        String nombre = query.getString(3);
                        // The name in column 3 is lowercased before the drawable lookup, so a
                        // stored "Merluza" matches a drawable named "merluza"; getIdentifier
                        // returns 0 when no such drawable exists.
                        int imageRId = mainActivity.getResources().getIdentifier(nombre.toLowerCase(), "drawable", mainActivity.getPackageName());
                   if (imageRId==0) {
                        // The fallback logo gives every species an image that can be shown.
                        MainActivity.imgid[contador]= R.drawable.marcalogo;
                   } else {
                       MainActivity.imgid[contador] = imageRId;
                   }


                        contador = contador + 1;





                    } catch (Exception e) {
                        // An error on any row ends the whole load with this message, leaving the
                        // array slots from that row onward unfilled.
                        return "IMPOSIBLE CARGAR ESPECIES";
                    }
                }

                return ok;
            }
 else
                return "NO HAY ESPECIES";
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i("AsyncTask", "doInBackground: Exception");
            return ex.getMessage();
        } finally {
            if (query != null) {
                query.close();
            }
            if (db != null) {
                db.close();
            }
            Log.i("AsyncTask", "doInBackground: finalizado");
        }
    }

    @Override
    protected void onPreExecute() {
    }



    @Override
    protected void onPostExecute(String result) {
      // The text shown is whatever doInBackground returned: "OK", one of the fixed messages, or an
      // exception message.
      Toast.makeText(mainActivity, result, Toast.LENGTH_LONG).show();

    }



}
