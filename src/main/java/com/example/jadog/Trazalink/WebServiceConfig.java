/*
 * Downloads this phone's configuration from a REST service keyed by IMEI, saves it in the local
 * configuracion table and shows the outcome as a Toast. doInBackground builds the URL and calls
 * CargarDatos. CargarDatos performs the GET, reads the body through readIt and passes a 200
 * response to procesarDatosConfiguracion, which parses the JSON and calls AltaConfiguracion.
 * onPostExecute then shows the returned text on the UI thread. setMainActivity must be called
 * before execute, because the activity is the Context for both the database and the Toast.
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

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceConfig extends AsyncTask<String, Void, String> {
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
    // Método para realizar llamadas a la web donde se encuentra publicados los datos
    @Override
    protected String doInBackground(String... params) {
        String Resultado;
        // Obtenemos el Dominio de la Web
        String dominio = params[0];
        // Obtenemos el IMEI del teléfono
        String IMEI = params[1];

        // params[0] is the domain and params[1] the IMEI; a domain D and IMEI 123 give
        // D/api/Moviles?IMEI=123.
        try {
            // Llamamos a la función de cargar la configuración
            Resultado = CargarDatos(dominio + "/api/Moviles?IMEI=" + IMEI);

        } catch (Exception ex) {
            // Registramos la excepción para fines de depuración
            ex.printStackTrace();
            // Devolvemos un mensaje de error si hubo una excepción
            Log.i("AsyncTask", "doInBackground: Exception");
            // Any exception escaping CargarDatos becomes the message that onPostExecute shows.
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
        if (mensajeResultado == "" || MainActivity.ultimoMensajeConfig == mensajeResultado) {
            // Salimos
            return;
        }

        // Recording the text in the static MainActivity.ultimoMensajeConfig stops a later run from
        // toasting the same text again.
        MainActivity.ultimoMensajeConfig = mensajeResultado;
        Toast.makeText(this.mainActivity, mensajeResultado, Toast.LENGTH_LONG).show();
    }

    // Función para acceder a la info de la wb
    private String CargarDatos(String miURL) throws IOException {

        // Variables
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            Log.i("URL", "" + miURL);
            // MiURL Permite el uso de espacios en la URL
            miURL = miURL.replace(" ", "%20");

            URL url = new URL(miURL);

            // Waits up to 15 s to connect and 10 s for each read.
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Conexión
            conn.connect();
            // The body is read before the status is checked; HttpURLConnection's getInputStream
            // throws for 4xx and 5xx statuses, so those responses go to the catch.
            int respuesta = conn.getResponseCode();
            Log.d("respuesta", "La respuesta es: " + respuesta);
            is = new BufferedInputStream(conn.getInputStream());
            // Convertir el InputStream a String
            String contentAsString = readIt(is, 1000);
            // Procesar el resultado (la información que se ha recibido del servicio REST)
            if (respuesta == 200) {
                // An answer that cannot be saved comes back as its error text.
                String error = procesarDatosConfiguracion(contentAsString);
                if (!error.equals("")) {
                    return (error);
                }

                return ("CONFIGURACIÓN GUARDADA");
            } else {
                return ("ERROR AL GUARDAR LA CONFIGURACIÓN");
            }
        } catch (Exception e) {
            // Exceptions are printed, and the method falls through to the error text, so the user
            // learns the configuration was not saved.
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

        return ("ERROR AL GUARDAR LA CONFIGURACIÓN");
    }

    public String readIt(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        // Reads len characters at a time until read reports no more; a 2500-character body with
        // len 1000 is read as 1000, 1000 and 500.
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

    private String procesarDatosConfiguracion(String respuesta) throws IOException {

        // Validaciones
        // Si se devuelve un dato por JSON
        if (!respuesta.equalsIgnoreCase("")) {
            try {
                // Convertimos en un Objeto JSON
                JSONObject result = new JSONObject(respuesta);

                // Expects an object with barco (IdPuertoBase, Id, Codigo, Nombre) and movil (Id,
                // Nombre, isActivo); a missing key throws JSONException, which is caught below,
                // nothing is saved and the error text is returned.
                Integer idPuertoBase = result.getJSONObject("barco").getInt("IdPuertoBase");
                Integer idBarco = result.getJSONObject("barco").getInt("Id");
                String codigoBarco = result.getJSONObject("barco").getString("Codigo");
                String barco = result.getJSONObject("barco").getString("Nombre");
                Integer idMovil = result.getJSONObject("movil").getInt("Id");
                String usuario = result.getJSONObject("movil").getString("Nombre");
                Boolean estado = result.getJSONObject("movil").getBoolean("isActivo");

                SQLiteBBDD bd = new SQLiteBBDD(this.mainActivity, "administracion", null, 1);
                // IdPuertoBase is stored as idPuertoOrigen, replacing any earlier configuration
                // row.
                bd.AltaConfiguracion(idPuertoBase, idBarco, codigoBarco, barco, estado, usuario, idMovil);

            } catch (JSONException e) {
                e.printStackTrace();
                return ("ERROR AL GUARDAR LA CONFIGURACIÓN");
            }
            // An empty string means the configuration was saved.
            return ("");

        } else {
            return ("ERROR AL GUARDAR LA CONFIGURACIÓN");
        }
    }
}
