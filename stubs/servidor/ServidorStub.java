/*
 * Stand-in for the app's REST server, which cannot be reached here: a small server on the JDK's
 * com.sun.net.httpserver, on a free port of this machine. It answers the calls the app makes from
 * the data in stubs/servidor/datos.json and keeps the tag ranges it is sent in memory.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServidorStub {

    private static final String[] CAMPOS = {"IdPuertoOrigen", "IdPuertoDestino", "IdEspecie", "IdMovil",
            "IdBarco", "EtiquetaDesde", "EtiquetaHasta", "FechaAlta", "isActivo"};

    public final JSONObject datos;
    public final List<JSONObject> recibidas = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public ServidorStub(String fichero) throws IOException, JSONException {
        datos = new JSONObject(new String(Files.readAllBytes(Paths.get(fichero)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::atender);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void parar() {
        server.stop(0);
    }

    private void atender(HttpExchange ex) throws IOException {
        int codigo = 200;
        String cuerpo = "";
        try {
            Map<String, String> q = parametros(ex.getRequestURI().getRawQuery());
            switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
                case "GET /api/Moviles":
                    JSONObject movil = buscar("moviles", "IMEI", q.get("IMEI"));
                    if (movil == null) {
                        codigo = 404;
                    } else {
                        cuerpo = new JSONObject().put("barco", buscar("barcos", "Id", movil.get("IdBarco")))
                                .put("movil", movil).toString();
                    }
                    break;
                case "GET /api/Especies":
                    cuerpo = datos.getJSONArray("especies").toString();
                    break;
                case "GET /api/Etiquetas":
                    JSONArray rangos = new JSONArray();
                    JSONArray todas = datos.getJSONArray("etiquetas");
                    for (int i = 0; i < todas.length(); i++) {
                        if (String.valueOf(todas.getJSONObject(i).getInt("IdBarco")).equals(q.get("idBarco"))) {
                            rangos.put(todas.getJSONObject(i));
                        }
                    }
                    cuerpo = rangos.toString();
                    break;
                case "POST /api/EtiquetasEspecies":
                    codigo = recibir(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    break;
                case "GET /versionAPK.txt":
                    cuerpo = String.valueOf(datos.get("version"));
                    break;
                default:
                    codigo = 404;
            }
        } catch (JSONException e) {
            codigo = 400;
        }
        byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(codigo, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Stores a tag range when every field is there, the range is in order and the phone and boat
    // are known; otherwise 400.
    private int recibir(JSONObject rango) throws JSONException {
        for (String campo : CAMPOS) {
            if (!rango.has(campo)) {
                return 400;
            }
        }
        if (rango.getInt("EtiquetaDesde") > rango.getInt("EtiquetaHasta")
                || buscar("moviles", "Id", rango.getInt("IdMovil")) == null
                || buscar("barcos", "Id", rango.getInt("IdBarco")) == null) {
            return 400;
        }
        recibidas.add(rango);
        System.out.println("servidor: recibido " + rango);
        return 200;
    }

    private JSONObject buscar(String tabla, String clave, Object valor) throws JSONException {
        JSONArray filas = datos.getJSONArray(tabla);
        for (int i = 0; i < filas.length(); i++) {
            if (String.valueOf(filas.getJSONObject(i).get(clave)).equals(String.valueOf(valor))) {
                return filas.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> parametros(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }
}
