/*
 * Robolectric tests that drive MainActivity against the ServidorStub server loaded from
 * stubs/servidor/datos.json. Each test seeds the local SQLite database through the BaseActividad
 * helpers, launches the activity with a chosen device id, and then polls the main looper with
 * esperar. The polling lasts until the start-up loading tasks or the upload timer have acted. The
 * test then checks screen text, toasts, the LED drawable, the ranges the server recorded and the
 * rows left in the database. Statics and toasts are reset between launches where a later wait must
 * see only the new launch's effects.
 */
package com.example.jadog.Trazalink;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import servidor.Arrancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static servidor.Arrancar.imagen;

public class MainActivityTest extends BaseActividad {

    /**
     * Device id that the data file is expected to give as an inactive phone; the test expects its
     * boat name, VIRGEN DE LA GUIA, to be shown while the LED stays amber.
     */
    private static final String MOVIL_INACTIVO = "f0e1d2c3b4a59687";

    /**
     * Reads any TextView of the launched activity; buttons such as Lonja work too, since Button
     * extends TextView.
     */
    private String texto(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Number of tag ranges still stored locally; an upload the server accepts is expected to
     * remove its row, and a rejected one to leave it.
     */
    private static int pendientes() {
        Cursor c = bd().dameEtiquetas();
        return c.getCount();
    }

    @Test
    public void arrancaConBarraDeAccionMenuYLonja() {
        lanzar(Arrancar.MOVIL_ACTIVO);
        // The timer is stopped at once so that no tick changes the screen before the static
        // checks.
        main.procesoEnvio.cancel();
        assertNotNull(main.getSupportActionBar());
        assertEquals(3, menuDeLaBarra().size());
        // With no stored process data the first fish market is the default.
        assertEquals("LONJA BUSTIO", texto(R.id.Lonja));
    }

    @Test
    public void arranqueRestauraConfiguracionDatosDeProcesoYListados() throws Exception {
        sembrarConfiguracion(true);
        sembrarEspeciesYRangos();
        // Last tag 1500 and market 3; the test expects both DESDE and HASTA to show 1500, and
        // market 3 to show as LONJA LLANES.
        bd().AltaDatosProceso(1500, 3);
        lanzar(Arrancar.MOVIL_ACTIVO);
        esperarListados();
        assertEquals("NUEVO ROSARIO", texto(R.id.tvBarco));
        assertEquals("1500", texto(R.id.etiquetaDesde));
        assertEquals("1500", texto(R.id.etiquetaHasta));
        assertEquals("LONJA LLANES", texto(R.id.Lonja));
        assertEquals(3, MainActivity.nombreEspecie.length);
        // The range seeded second, with the later date, is expected at index 0, so the list is
        // read newest first.
        assertEquals("Desde: 5000 Hasta: 5499", MainActivity.etiquetasAsignadas[0]);
        assertEquals("2026-09-17T10:30:00", MainActivity.fechaAltaEtiquetas[0]);
        assertTrue(ShadowToast.showedToast("OK"));
        bd().siguienteCodigoBarco();
    }

    @Test
    public void lonjaCiclaEntreLasTres() {
        lanzar(Arrancar.MOVIL_ACTIVO);
        Button lonja = (Button) main.findViewById(R.id.Lonja);
        lonja.performClick();
        assertEquals("LONJA RIBADESELLA", lonja.getText().toString());
        lonja.performClick();
        assertEquals("LONJA LLANES", lonja.getText().toString());
        lonja.performClick();
        assertEquals("LONJA BUSTIO", lonja.getText().toString());
    }

    @Test
    public void temporizadorDescargaGuardaYMuestraLaConfiguracion() throws Exception {
        // Nothing is seeded, so the boat name can come only from the configuration download of a
        // timer tick; 12 seconds allows for more than one tick.
        lanzar(Arrancar.MOVIL_ACTIVO);
        assertTrue(esperar(12000, () -> texto(R.id.tvBarco).equals("NUEVO ROSARIO")));
        assertTrue(ShadowToast.showedToast("CONFIGURACIÓN GUARDADA"));
        // The species and tag tables are empty, so the start-up loading tasks report that.
        assertTrue(ShadowToast.showedToast("NO HAY ESPECIES"));
        assertTrue(ShadowToast.showedToast("NO HAY ETIQUETAS ASIGNADAS"));
        // The LED shows the state read at an earlier tick, so it may turn green a tick after the label.
        assertTrue(esperar(8000, () -> imagen(main.LedConexion).equals("led_verde")));
        SQLiteBBDD guardada = bd();
        // The saved row is expected to hold boat 1, phone 11, code GI-3-1042 and estado 1, the
        // values sembrarConfiguracion uses for the active phone.
        guardada.dameConfiguracion();
        assertEquals(Integer.valueOf(1), guardada.mIdBarco);
        assertEquals(Integer.valueOf(11), guardada.mIdMovil);
        assertEquals("GI-3-1042", guardada.mCodigoBarco);
        assertEquals(Integer.valueOf(1), guardada.mEstado);

        // Closed, the screen stops its timer.
        controlador.pause().stop().destroy();
        // The drawable is cleared so that any later tick would show up as a non-null drawable;
        // after destroy none is expected within 6 seconds.
        main.LedConexion.setImageDrawable(null);
        assertFalse(esperar(6000, () -> main.LedConexion.getDrawable() != null));
    }

    @Test
    public void ledRojoSinRedAmbarInactivoYMovilDesconocidoSinConfiguracion() throws Exception {
        ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored for the second launch.
        NetworkInfo conectada = red.getActiveNetworkInfo();
        shadowOf(red).setActiveNetworkInfo(null);
        lanzar(Arrancar.MOVIL_ACTIVO);
        // With no active network the first tick is expected to paint the LED red and save no
        // configuration.
        assertTrue(esperar(3000, () -> main.LedConexion.getDrawable() != null && imagen(main.LedConexion).equals("led_rojo")));
        assertFalse(ShadowToast.showedToast("CONFIGURACIÓN GUARDADA"));

        shadowOf(red).setActiveNetworkInfo(conectada);
        lanzar(DESCONOCIDO);
        // The server answers 404 for a phone it does not know, and the activity is expected to
        // report a save error, leave the boat label empty and show amber.
        assertTrue(esperar(6000, () -> ShadowToast.showedToast("ERROR AL GUARDAR LA CONFIGURACIÓN")));
        assertFalse(ShadowToast.showedToast("CONFIGURACIÓN GUARDADA"));
        assertEquals("", texto(R.id.tvBarco));
        assertEquals("led_ambar", imagen(main.LedConexion));

        // A phone whose boat the server lacks gets an answer without it: nothing is saved.
        servidor.datos.getJSONArray("moviles").put(new JSONObject().put("IMEI", "sinbarco")
                .put("Id", 13).put("Nombre", "SIN BARCO").put("isActivo", true).put("IdBarco", 99));
        // Clearing the toasts makes the next wait see only what this launch shows, since the same
        // error text was already shown above.
        MainActivity.ultimoMensajeConfig = null;
        ShadowToast.reset();
        lanzar("sinbarco");
        assertTrue(esperar(6000, () -> ShadowToast.showedToast("ERROR AL GUARDAR LA CONFIGURACIÓN")));
        assertFalse(ShadowToast.showedToast("CONFIGURACIÓN GUARDADA"));

        lanzar(MOVIL_INACTIVO);
        // A later launch replaces main; lanzar cancels the earlier activity's timer first.
        assertTrue(esperar(12000, () -> texto(R.id.tvBarco).equals("VIRGEN DE LA GUIA")));
        assertEquals("led_ambar", imagen(main.LedConexion));
    }

    @Test
    public void versionMayorMuestraElBotonQueAbreLaDescarga() throws Exception {
        // With version 1 the update button is expected to stay hidden.
        servidor.datos.put("version", 1);
        lanzar(Arrancar.MOVIL_ACTIVO);
        View actualizar = main.findViewById(R.id.actualizar);
        assertTrue(esperar(3000, () -> main.LedConexion.getDrawable() != null && imagen(main.LedConexion).equals("led_ambar")));
        assertEquals(View.GONE, actualizar.getVisibility());

        // A file that is no number is passed over and the timer goes on.
        servidor.datos.put("version", "v2");
        // The LED is cleared so that its redraw proves a tick ran after the version file changed.
        main.LedConexion.setImageDrawable(null);
        assertTrue(esperar(8000, () -> main.LedConexion.getDrawable() != null));
        assertEquals(View.GONE, actualizar.getVisibility());

        // The trailing newline is expected to be tolerated: the test expects 2 to show the button
        // where 1 hid it.
        servidor.datos.put("version", "2\n");
        assertTrue(esperar(8000, () -> actualizar.getVisibility() == View.VISIBLE));
        actualizar.performClick();
        Intent visor = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visor.getAction());
        // The button opens a browser intent on the server's APK download path.
        assertTrue(visor.getDataString().endsWith("/Home/DownloadAPK"));
    }

    @Test
    public void cadaTicEnviaElRangoPendienteMasAntiguo() throws Exception {
        sembrarConfiguracion(true);
        // Two pending ranges with the same date; the test expects the one stored first, 1000-1010,
        // to be sent first and one range per tick.
        bd().AltaEtiquetas(1000, 1010, "2026/12/24 10:00:00", 101, 2);
        bd().AltaEtiquetas(1011, 1020, "2026/12/24 10:00:00", 102, 3);
        lanzar(Arrancar.MOVIL_ACTIVO);
        assertTrue(esperar(12000, () -> servidor.recibidas.size() == 2));
        assertEquals(1000, servidor.recibidas.get(0).getInt("EtiquetaDesde"));
        assertEquals(101, servidor.recibidas.get(0).getInt("IdEspecie"));
        assertEquals(2, servidor.recibidas.get(0).getInt("IdPuertoDestino"));
        // IdPuertoOrigen 33, IdMovil 11 and IdBarco 1 come from the stored configuration, and
        // IdPuertoDestino 2 from the market stored with the range.
        assertEquals(33, servidor.recibidas.get(0).getInt("IdPuertoOrigen"));
        assertEquals(11, servidor.recibidas.get(0).getInt("IdMovil"));
        assertEquals(1, servidor.recibidas.get(0).getInt("IdBarco"));
        assertEquals(1011, servidor.recibidas.get(1).getInt("EtiquetaDesde"));
        // Rows are deleted after the server's 200, so the count is awaited rather than read at
        // once.
        assertTrue(esperar(3000, () -> pendientes() == 0));
        assertTrue(ShadowToast.showedToast("DATOS GUARDADOS"));
    }

    @Test
    public void rangoRechazadoPorElServidorSiguePendiente() throws Exception {
        sembrarConfiguracion(true);
        // DESDE 1010 above HASTA 1000: ServidorStub.recibir answers 400 for such a range, so it is
        // never recorded.
        bd().AltaEtiquetas(1010, 1000, "2026/12/24 10:00:00", 101, 2);
        lanzar(Arrancar.MOVIL_ACTIVO);
        // A condition that never holds just runs the looper for 6 seconds, enough for at least one
        // tick.
        esperar(6000, () -> false);
        assertEquals(0, servidor.recibidas.size());
        assertEquals(1, pendientes());
        assertFalse(ShadowToast.showedToast("DATOS GUARDADOS"));
    }

    @Test
    public void guardarAlmacenaElRangoConEspecieLonjaYUltimaEtiqueta() throws Exception {
        // Stored as inactive, so the timer uploads nothing; DESCONOCIDO keeps that configuration,
        // and the saved row stays to be read.
        sembrarConfiguracion(false);
        sembrarEspeciesYRangos();
        lanzar(DESCONOCIDO);
        esperarListados();
        elegirEspecie(1);
        main.findViewById(R.id.Lonja).performClick();
        assertEquals("GUARDADO CORRECTAMENTE", guardar("1000", "1010"));

        Cursor fila = bd().dameEtiquetas();
        assertTrue(fila.moveToFirst());
        // Columns 1, 2, 4 and 5 of dameEtiquetas hold DESDE, HASTA, the species id and the market.
        assertEquals(1000, fila.getInt(1));
        assertEquals(1010, fila.getInt(2));
        // The picker answers with position 1, and the id stored is idEspecie at that position.
        assertEquals(MainActivity.idEspecie[1].intValue(), fila.getInt(4));
        assertEquals(2, fila.getInt(5));
        SQLiteBBDD proceso = bd();
        proceso.dameDatosProceso();
        // Saving also updates the process data to the last tag of the range and the current
        // market.
        assertEquals(Integer.valueOf(1010), proceso.mUltimaEtiqueta);
        assertEquals(Integer.valueOf(2), proceso.mIdLonja);
        Cursor especies = bd().dameEspecies();
        especies.moveToFirst();
        // The species just used is expected first in dameEspecies.
        assertEquals(MainActivity.idEspecie[1].intValue(), especies.getInt(0));
    }

    @Test
    public void guardarCompruebaEnOrdenSinAlmacenarNada() throws Exception {
        lanzar(DESCONOCIDO);
        // With no configuration stored, this check comes before any field check.
        assertEquals("ERROR. NO HAY BARCO ASIGNADO", guardar("1000", "1010"));

        sembrarConfiguracion(false);
        sembrarEspeciesYRangos();
        lanzar(DESCONOCIDO);
        esperarListados();
        // A DESDE of only a space counts as empty.
        assertEquals("ERROR. RELLENE la etiqueta DESDE", guardar(" ", "1010"));
        assertEquals("ERROR. RELLENE la etiqueta HASTA", guardar("1000", ""));
        assertEquals("ERROR. SELECCIONE LA ESPECIE", guardar("1000", "1010"));
        main.imagenEspecie.performClick();
        // A cancelled picker leaves no species chosen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("ERROR. SELECCIONE LA ESPECIE", guardar("1000", "1010"));
        elegirEspecie(0);
        assertEquals("ERROR. Etiqueta DESDE mayor que HASTA", guardar("1010", "1000"));
        // 1990-2010 runs past the assigned range 1000-1999, so it is refused.
        assertEquals("ETIQUETAS FUERA DE RANGO ASIGNADO", guardar("1990", "2010"));
        // None of the refused attempts stored a row.
        assertEquals(0, pendientes());
        assertEquals("GUARDADO CORRECTAMENTE", guardar("1000", "1010"));
        // The same range saved twice is refused the second time and leaves a single row.
        assertEquals("DATOS YA GUARDADOS", guardar("1000", "1010"));
        assertEquals(1, pendientes());
    }
}
