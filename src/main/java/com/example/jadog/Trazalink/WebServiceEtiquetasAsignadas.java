/*
 * Downloads the tag ranges assigned to the current boat, replaces the local copy in SQLite and
 * reports the outcome as a toast. doInBackground builds a GET URL from the base URL in data[0] and
 * MainActivity.mIdBarco. CargarDatosEtiquetasAsignadas fetches the body through readIt and passes
 * it to procesarDatosEtiquetasAsignadas, which parses it as a JSON array and rewrites the local
 * table. mainActivity must be set before execute, because it is the context for the database and
 * the toast.
 */
package com.example.jadog.Trazalink;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceEtiquetasAsignadas extends AsyncTask<String, Void, String> {
    MainActivity mainActivity;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    protected String doInBackground(final String... data) {
        String url = data[0];
        String respuesta = "";

        try {
            // Cargamos los rangos de Etiquetas
            respuesta = CargarDatosEtiquetasAsignadas(url + "/api/Etiquetas?idBarco=" + MainActivity.mIdBarco);
        }catch(Exception e ){
            e.printStackTrace();
            Log.i("AsyncTask", "doInBackground: Exception");
            return e.getMessage();
        }finally {
            Log.i("AsyncTask", "doInBackground: finalizado");
        }
        return respuesta;
    }

    /**
     * MainActivity.ultimoMensajeEspecies serves as the last-shown marker, so a repeat of the same
     * message object is not toasted twice in a row. An empty result shows nothing.
     */
    protected void onPostExecute(String result) {
        if (result != "" && MainActivity.ultimoMensajeEspecies != result) {
            MainActivity.ultimoMensajeEspecies = result;
            Toast.makeText(mainActivity, result, Toast.LENGTH_LONG).show();
        }
    }


    //CARGAR ETIQUETAS ASIGNADAS AL BARCO----------------------------------------------------------------------------------------------------------------------------------------------
    private String CargarDatosEtiquetasAsignadas(String url) throws IOException {

        Log.i("URL", "" + url);

        url = url.replace(" ", "%20");
        String resultado = "";

        InputStream is = null;
        int len = 1000;
        int codigo;

        HttpURLConnection con = null;

        try {
            URL dir = new URL(url);
            con = (HttpURLConnection) dir.openConnection();
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);
            con.setRequestMethod("GET");
            con.setDoInput(true);

            con.connect();

            codigo = con.getResponseCode();
            Log.d("respuesta", "La respuesta es: " + codigo);
            is = new BufferedInputStream(con.getInputStream());
            resultado = readIt(is, len);

            // On 200 the parsed rows are stored and the fixed success message is given, unless
            // procesarDatosEtiquetasAsignadas returns its error text.
            if (codigo == 200) {
                resultado = procesarDatosEtiquetasAsignadas(resultado);
                if (resultado.equals(""))
                    resultado = "ETIQUETAS ACTUALIZADAS";
            } else {
                resultado = "ERROR AL ACTUALIZAR LAS ETIQUETAS";
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields this same error message, including a timeout, a malformed URL or
            // a status of 400 or more (for which getInputStream throws).
            resultado = "ERROR AL ACTUALIZAR LAS ETIQUETAS";
        } finally {
            if (is != null) {
                is.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }
        return resultado;
    }

    /**
     * Reads until the reader reports no more characters, appending only the c characters that each
     * call filled. For example, a 2300-character body could arrive as 1000, 1000 and 300.
     */
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        int c = 0;
        String respuesta = "";
        while ((c = reader.read(buffer)) > 0) {
            respuesta += String.copyValueOf(buffer, 0, c);
            buffer = new char[len];
        }

        return respuesta;
    }

    private String procesarDatosEtiquetasAsignadas(String result) throws IOException{
        // An empty body leaves the stored tags untouched. A body that cannot be stored whole
        // returns the error text; otherwise an empty string is returned.
        if (!result.equalsIgnoreCase("")) {

            try {
                SQLiteBBDD conn = new SQLiteBBDD(mainActivity, "administracion", null, 1);
                JSONArray json = new JSONArray(result);

                // Every element is checked for its fields before the old rows go.
                for (int i = 0; i < json.length(); i++) {
                    json.getJSONObject(i).getInt("EtiquetaDesde");
                    json.getJSONObject(i).getInt("EtiquetaHasta");
                    json.getJSONObject(i).getString("FechaAlta");
                }
                // si trae registros lo borro todo
                if (json.length() > 0) {
                    // An empty array keeps the existing rows, so the local list is cleared only
                    // when the server sends replacements.
                    conn.BorrarEtiquetasAsignadas();
                }
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonObject = json.getJSONObject(i);
                    // Rows get sequential ids starting at 1, in array order.
                    conn.AltaEtiquetasAsignadas(i+1, jsonObject.getInt("EtiquetaDesde"), jsonObject.getInt("EtiquetaHasta"),
                            jsonObject.getString("FechaAlta"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "ERROR AL ACTUALIZAR LAS ETIQUETAS";
            }

            return"";
        }
        return "";
    }
}
