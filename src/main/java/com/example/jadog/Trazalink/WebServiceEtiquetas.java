/*
 * Uploads one pending tag-range record from the local SQLite store to the server on a background
 * thread and reports the outcome as a toast. doInBackground opens the "administracion" database
 * and takes the first row of dameEtiquetas. It passes that row's columns, together with the static
 * origin port, device and boat ids from MainActivity, to CargarDatos, which POSTs them as one JSON
 * object and maps the HTTP status to a message. When the upload succeeds the row is marked
 * processed, so the next run picks up a different record. mainActivity must be set before execute,
 * because it is the context for both the database and the toast.
 */
package com.example.jadog.Trazalink;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceEtiquetas extends AsyncTask<String, byte[], String> {
    MainActivity mainActivity;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    protected void onPreExecute() {
    }

    /**
     * data[0] must be the server base URL, and the endpoint path is appended here. The method
     * returns the message for onPostExecute, or the exception's message if opening the database or
     * reading the cursor fails.
     */
    protected String doInBackground(final String... data) {
        String url = data[0];

        String respuesta = "";

        SQLiteBBDD conn = null;
        Cursor cEtiquetas = null;
        // Enviar etiquetas
        try{
            conn = new SQLiteBBDD(mainActivity, "administracion", null, 1);
            cEtiquetas = conn.dameEtiquetas();
            // Only the first row of the cursor is sent per run. An empty cursor leaves respuesta
            // empty, so no toast is shown.
            if(cEtiquetas.moveToFirst()) {

                try{
                    // Cursor columns map as follows: 5 is the destination port, 4 the species, 1
                    // the first tag, 2 the last tag and 3 the registration date. Column 0 is the
                    // record number used just below.
                    respuesta = CargarDatos(url + "/api/EtiquetasEspecies", MainActivity.mIdPuertoOrigen,cEtiquetas.getInt(5),
                            cEtiquetas.getInt(4),MainActivity.mIdMovil,
                            MainActivity.mIdBarco, cEtiquetas.getInt(1), cEtiquetas.getInt(2),cEtiquetas.getString(3));

                    // Si se han subido los datos, marcamos el registro como procesado
                    Integer numRegistro = cEtiquetas.getInt(0);
                    if (respuesta == "DATOS GUARDADOS") {
                        conn.marcarRegistroProcesado(numRegistro);
                    }
                }catch(IOException e){
                    return "IMPOSIBLE ACCEDER A LA P\u00c1GINA";
                }
            }
        }catch(Exception e ){
            e.printStackTrace();
            Log.i("AsyncTask", "doInBackground: Exception");
            return e.getMessage();
        }finally {
            if (cEtiquetas != null) {
                cEtiquetas.close();
            }
            if (conn != null) {
                conn.close();
            }
            Log.i("AsyncTask", "doInBackground: finalizado");
        }


        return respuesta;
    }

    protected void onPostExecute(String result) {
        // The last message shown is kept in MainActivity.ultimoMensajeEtiquetas, so the same
        // message object is not toasted again on the next run. An empty result shows nothing.
        if (result != "" && MainActivity.ultimoMensajeEtiquetas != result) {
            MainActivity.ultimoMensajeEtiquetas = result;
            Toast.makeText(mainActivity, result, Toast.LENGTH_LONG).show();
        }
    }

    private String CargarDatos(String url, Integer IdPuertoOrigen, Integer IdPuertoDestino, Integer IdEspecie, Integer IdMovil,
                               Integer IdBarco, Integer EtiquetaDesde, Integer EtiquetaHasta,String FechaAlta) throws IOException {
        Log.i("URL", "" + url);

        // Only spaces are escaped; every other character in the URL is used as given.
        url= url.replace(" ","%20");
        String resultado = "";

        InputStream is = null;
        OutputStream out = null;
        int len = 500;

        int codigo = 0;
        HttpURLConnection con = null;
        JSONObject jsonObj = null;
        try {

            URL dir = new URL(url);
            JSONArray datosJSON = new JSONArray();
            jsonObj = new JSONObject();

            jsonObj.put("IdPuertoOrigen", IdPuertoOrigen);
            jsonObj.put("IdPuertoDestino", IdPuertoDestino);
            jsonObj.put("IdEspecie", IdEspecie);
            jsonObj.put("IdMovil", IdMovil);
            jsonObj.put("IdBarco", IdBarco);
            jsonObj.put("EtiquetaDesde", EtiquetaDesde);
            jsonObj.put("EtiquetaHasta", EtiquetaHasta);
            jsonObj.put("FechaAlta", FechaAlta);
            // isActivo is always sent as true, and the other fields come straight from the
            // parameters.
            jsonObj.put("isActivo", true);

            con = (HttpURLConnection) dir.openConnection();
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            con.setDoInput(true);
            con.setDoOutput(true);
            // Fixed-length mode needs the exact byte count, which is computed from the same
            // toString().getBytes() that is written below.
            con.setFixedLengthStreamingMode(jsonObj.toString().getBytes().length);

            con.connect();
            out = new BufferedOutputStream(con.getOutputStream());
            out.write(jsonObj.toString().getBytes());
            out.flush();
            // Reading the status code completes the request. For codes of 400 and above
            // getInputStream throws, the generic catch leaves resultado empty, and the caller
            // shows no toast.
            codigo = con.getResponseCode();
            Log.d("respuesta", "La respuesta es: " + codigo);
            is = con.getInputStream();
            // The body is read but the text is discarded, so the outcome depends only on the
            // status code.
            readIt(is, len);

            // Only 200 counts as saved. Any other code that still yields a stream, such as 201,
            // gives the error message.
            if (codigo == 200) {
                resultado = "DATOS GUARDADOS";
            } else {
                resultado = "ERROR AL GUARDAR LOS DATOS";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Each of them is released when it was opened.
            if (out != null) {
                out.close();
            }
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
     * Makes a single read call into a buffer of len characters and returns the whole buffer. A
     * shorter body leaves trailing NUL characters, and a longer one is cut at len.
     */
    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        char[] buffer = new char[len];
        reader.read(buffer);
        return new String(buffer);
    }
}
