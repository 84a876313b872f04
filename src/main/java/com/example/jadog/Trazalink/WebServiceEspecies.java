/*
 * Downloads the species catalogue from the REST service, replaces the local especies table with it
 * and reports the outcome as a Toast. doInBackground calls CargarDatosEspecies, which performs the
 * GET, reads the body through readIt and hands a 200 response to procesarDatosEspecies. That
 * method parses a JSON array, empties the table and inserts each entry through AltaEspecies.
 * onPostExecute shows the text on the UI thread. setMainActivity must be called before execute,
 * since the activity serves as the Context for the database and the Toast.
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

public class WebServiceEspecies extends AsyncTask<String, Void, String> {
    /**
     * Context for SQLiteBBDD and Toast, set through setMainActivity.
     */
    MainActivity mainActivity;

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    // Métodos
    // Método para realizar llamadas a la web donde se encuetran publicados los datos
    @Override
    protected String doInBackground(String... params) {
        String Resultado;
        // Obtenemos el Dominio de la Web
        String dominio = params[0];

        // Only params[0], the domain, is read; a domain D gives D/api/Especies.
        try {
            // Llamamos a la función de cargar las especies
            Resultado = CargarDatosEspecies(dominio + "/api/Especies");

        } catch (Exception ex) {
            // Registramos la excepción para fines de depuración
            ex.printStackTrace();
            // Devolvemos un mensaje de error si hubo una excepción
            Log.i("AsyncTask", "doInBackground: Exception");
            // An exception escaping CargarDatosEspecies turns into the text shown by
            // onPostExecute.
            Resultado = ex.getMessage();
        } finally {
            Log.i("AsyncTask", "doInBackground: finalizado");
        }
        return (Resultado);

    }

    // Método para mostrar el resultado de la carga
    @Override
    protected void onPostExecute(String mensajeResultado) {
        // Si no hay mensaje o ya se ha mostrado, salimos
        if (mensajeResultado == "" || MainActivity.ultimoMensajeEspecies == mensajeResultado) {
            // Salimos
            return;
        }

        // Stored in MainActivity.ultimoMensajeEspecies, separate from the configuration task's
        // last message, so each task suppresses only its own repeats.
        MainActivity.ultimoMensajeEspecies = mensajeResultado;
        Toast.makeText(this.mainActivity, mensajeResultado, Toast.LENGTH_LONG).show();
    }

    // Función para acceder a la info de la wb
    private String CargarDatosEspecies(String miURL) throws IOException {

        // Variables
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            Log.i("URL", "" + miURL);
            // MiURL Permite el uso de espacios en la URL
            miURL = miURL.replace(" ", "%20");

            URL url = new URL(miURL);

            conn = (HttpURLConnection) url.openConnection();
            // Up to 15 s to connect and 10 s per read.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Conexión
            conn.connect();
            // HttpURLConnection's getInputStream throws for 4xx and 5xx statuses, so those
            // responses reach the catch rather than the else branch.
            int respuesta = conn.getResponseCode();
            Log.d("respuesta", "La respuesta es: " + respuesta);
            is = new BufferedInputStream(conn.getInputStream());
            // Convertir el InputStream a String
            String contentAsString = readIt(is, 1000);
            // Procesar el resultado (la información que se ha recibido del servicio REST)
            if (respuesta == 200) {
                // Parse errors are handled inside procesarDatosEspecies, which then returns the
                // error text.
                String error = procesarDatosEspecies(contentAsString);
                if (!error.equals("")) {
                    return (error);
                }

                return ("ESPECIES ACTUALIZADAS");
            } else {
                return ("ERROR AL GUARDAR LAS ESPECIES");
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cerramos el flujo si se llegó a abrir, y la conexión
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // As in WebServiceConfig, a failure here ends in an error text, so the user is told the
        // update did not happen.
        return ("ERROR AL GUARDAR LAS ESPECIES");
    }


    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        // Same chunked reader as WebServiceConfig.readIt: chunks of len characters are appended
        // until read returns no more.
        char[] buffer = new char[len];
        int leidos = 0;
        String result = "";
        do {
            leidos = reader.read(buffer);
            if(leidos<=0){
                break;
            }
            result = result + String.copyValueOf(buffer, 0, leidos);
            buffer = new char[len];
        } while (true);
        return result;
    }

    private String procesarDatosEspecies(String respuesta) throws IOException {

        // Validaciones
        // Si se devuelve un dato por JSON
        if (!respuesta.equalsIgnoreCase("")) {
            try {
                // Instanciamos
                SQLiteBBDD bd = new SQLiteBBDD(this.mainActivity, "administracion", null, 1);
                // Convertimos en un Array del JSON
                JSONArray result = new JSONArray(respuesta);

                Integer id;
                String fao;
                String nombre;
                String nombreCientifico;
                // Existing species are deleted only after the text has parsed as a JSON array and
                // every entry has its fields, so other text leaves the old catalogue in place.
                for (int i = 0; i < result.length(); i++) {
                    JSONObject varLinea = result.getJSONObject(i);
                    varLinea.getInt("Id");
                    varLinea.getString("FAO");
                    varLinea.getString("Nombre");
                    varLinea.getString("nombreCientifico");
                }
                bd.BorrarEspecies();

                for (int i = 0; i < result.length(); i++) {

                    // Cada elemento del array es una especie
                    JSONObject varLinea = result.getJSONObject(i);
                    // Convertir cada campo del JSON a su tipo correspondiente (enteros como Integer, strings como String)
                    id = varLinea.getInt("Id");
                    // Each element needs Id, FAO, Nombre and nombreCientifico, checked above.
                    fao = varLinea.getString("FAO");
                    nombre = varLinea.getString("Nombre");
                    nombreCientifico = varLinea.getString("nombreCientifico");

                    // Each insert opens and closes the database, and usage counts restart at zero.
                    bd.AltaEspecies(id, fao, nombre, nombreCientifico);

                }

            } catch (JSONException e) {
                // Imprimir la traza de la pila en caso de excepción
                e.printStackTrace();
                return ("ERROR AL GUARDAR LAS ESPECIES");
            }
            // An empty string means the species were stored.
            return ("");
        } else {
            return ("");
        }
    }
}
