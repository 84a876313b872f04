/*
 * Reads the assigned tag ranges from the local SQLite database on a background thread. It fills
 * two static arrays in MainActivity with a display label and the registration date for each row,
 * then shows the resulting status as a toast. setMainActivity must be called before execute, since
 * the activity is both the database context and the toast context.
 */
package com.example.jadog.Trazalink;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

public class CargarListadoEtiquetasAsignadas extends AsyncTask<String, byte[], String> {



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
            query = db.dameEtiquetasAsignadas();
    // When no rows are found, the message is returned and the arrays keep what they held before.
    if (query.getCount()>0) {

        // Both arrays are sized to the row count, so position i describes the same assigned range
        // in each.
        MainActivity.etiquetasAsignadas = new String[query.getCount()];
        MainActivity.fechaAltaEtiquetas = new String[query.getCount()];


                while (query.moveToNext()) {
                    try {

                        // Columns 1 and 2 hold the range limits; for example, 100 and 150 become
                        // "Desde: 100 Hasta: 150". Column 3 is kept separately as the registration
                        // date.
                        MainActivity.etiquetasAsignadas[contador] = "Desde: " + query.getString(1) + " Hasta: " + query.getString(2) ;
                        MainActivity.fechaAltaEtiquetas[contador]= query.getString(3) ;


                        contador = contador + 1;





                    } catch (Exception e) {
                        // One failing row aborts the load with this message, leaving later
                        // positions empty.
                        return "IMPOSIBLE CARGAR LAS ETIQUETAS ASIGNADAS";
                    }
                }

                return ok;
            }
        else
            return "NO HAY ETIQUETAS ASIGNADAS";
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
      Toast.makeText(mainActivity, result, Toast.LENGTH_LONG).show();
    }



}
