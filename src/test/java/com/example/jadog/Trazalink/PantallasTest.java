/*
 * Robolectric tests of the screens that MainActivity opens: configuration, assigned tags, the
 * species picker and the about screen. Each child screen is built from the intent that
 * MainActivity started and is driven by tapping buttons found by their text. Its result is handed
 * back with devolver, and the test then checks what MainActivity does with it. That check may be a
 * toast, refilled static lists or database rows, waited for with esperar where a download runs.
 */
package com.example.jadog.Trazalink;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import servidor.Arrancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static servidor.Arrancar.imagen;

public class PantallasTest extends BaseActividad {

    /**
     * Reads a TextView inside a given view, such as a list row or a window's decor view.
     */
    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    /** Opens the screen that a menu item or button of MainActivity starts for a result. */
    private <T extends android.app.Activity> T abrir(Class<T> pantalla, ShadowActivity.IntentForResult peticion) {
        // Fails here if the menu item or button starts a different screen than the test expects.
        assertEquals(pantalla.getName(), peticion.intent.getComponent().getClassName());
        // The screen is built from the same intent, so it sees whatever extras MainActivity put in
        // it.
        return Robolectric.buildActivity(pantalla, peticion.intent).setup().get();
    }

    @Test
    public void configuracionMuestraDatosYActualizaEspecies() throws Exception {
        sembrarConfiguracion(true);
        lanzar(Arrancar.MOVIL_ACTIVO);
        // The configuration screen is opened only once main.networkInfo has been set; its state
        // line is then expected to read OPERATIVO.
        assertTrue(esperar(3000, () -> main.networkInfo != null));
        menu(R.id.action_Configuracion);
        ShadowActivity.IntentForResult peticion = shadowOf(main).getNextStartedActivityForResult();
        configActivity config = abrir(configActivity.class, peticion);
        View pantalla = config.getWindow().getDecorView();
        // The server address shown is the one Arrancar put in the trazalink.servidor property.
        assertEquals(servidor.url(), texto(pantalla, R.id.tvServidor));
        assertEquals("GI-3-1042", texto(pantalla, R.id.tvCodigoBarco));
        assertEquals("NUEVO ROSARIO", texto(pantalla, R.id.tvNombreBarco));
        assertEquals("PATRON ROSARIO", texto(pantalla, R.id.tvUsuario));
        assertEquals("OPERATIVO", texto(pantalla, R.id.tvEstado));
        assertEquals(Arrancar.MOVIL_ACTIVO, texto(pantalla, R.id.tvIMEI));

        pulsar(config, "Actualizar especies");
        // The button only closes the screen; the download starts once MainActivity receives the
        // result, hence the wait below.
        assertTrue(config.isFinishing());
        devolver(peticion, config);
        assertTrue(esperar(5000, () -> MainActivity.nombreEspecie != null));
        assertTrue(ShadowToast.showedToast("ESPECIES ACTUALIZADAS"));
        assertEquals(3, MainActivity.nombreEspecie.length);

        // A list with an entry that lacks a field keeps the stored catalogue.
        servidor.datos.put("especies", new JSONArray().put(new JSONObject().put("Id", 104).put("Nombre", "Sin FAO")));
        menu(R.id.action_Configuracion);
        peticion = shadowOf(main).getNextStartedActivityForResult();
        config = abrir(configActivity.class, peticion);
        pulsar(config, "Actualizar especies");
        devolver(peticion, config);
        assertTrue(esperar(5000, () -> ShadowToast.showedToast("ERROR AL GUARDAR LAS ESPECIES")));
        assertEquals(3, bd().dameEspecies().getCount());
    }

    @Test
    public void resultadoDeConfiguracionSinRedOSinPedirNoDescarga() throws Exception {
        ConnectivityManager red = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Without a network the screen shows SIN SERVICIO, and the request to update gives SIN
        // CONEXIÓN at once, without waiting.
        shadowOf(red).setActiveNetworkInfo(null);
        lanzar(Arrancar.MOVIL_ACTIVO);
        menu(R.id.action_Configuracion);
        ShadowActivity.IntentForResult peticion = shadowOf(main).getNextStartedActivityForResult();
        configActivity config = abrir(configActivity.class, peticion);
        assertEquals("SIN SERVICIO", texto(config.getWindow().getDecorView(), R.id.tvEstado));
        pulsar(config, "Actualizar especies");
        devolver(peticion, config);
        assertEquals("SIN CONEXIÓN", ShadowToast.getTextOfLatestToast());

        menu(R.id.action_Configuracion);
        peticion = shadowOf(main).getNextStartedActivityForResult();
        config = abrir(configActivity.class, peticion);
        // The start-up toasts are let through first, so that the count taken next covers only what
        // Salir causes.
        esperar(3000, () -> ShadowToast.showedToast("NO HAY ETIQUETAS ASIGNADAS"));
        int toasts = ShadowToast.shownToastCount();
        pulsar(config, "Salir");
        assertTrue(config.isFinishing());
        devolver(peticion, config);
        esperar(1000, () -> false);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Leaving with Salir starts no download: no new toast appears and no species list is
        // loaded.
        assertNull(MainActivity.nombreEspecie);
    }

    @Test
    public void etiquetasSeActualizanYSeListanConSuFecha() throws Exception {
        sembrarConfiguracion(true);
        lanzar(Arrancar.MOVIL_ACTIVO);
        assertTrue(esperar(3000, () -> main.networkInfo != null));
        menu(R.id.action_Etiquetas);
        ShadowActivity.IntentForResult peticion = shadowOf(main).getNextStartedActivityForResult();
        etiquetasActivity etiquetas = abrir(etiquetasActivity.class, peticion);
        pulsar(etiquetas, "Actualizar etiquetas");
        devolver(peticion, etiquetas);
        // The ranges of boat 1 are downloaded only after the result reaches MainActivity.
        assertTrue(esperar(5000, () -> MainActivity.etiquetasAsignadas != null));
        assertTrue(ShadowToast.showedToast("ETIQUETAS ACTUALIZADAS"));

        menu(R.id.action_Etiquetas);
        etiquetas = abrir(etiquetasActivity.class, shadowOf(main).getNextStartedActivityForResult());
        ListView lista = (ListView) etiquetas.findViewById(R.id.mi_Listaetiquetasasignadas);
        // Two ranges in the list, the later-dated one first.
        assertEquals(2, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("Desde: 5000 Hasta: 5499", texto(fila, R.id.rangoEtiquetas));
        // The stored date 2026-09-17T10:30:00 is expected to be shown as 17/09/2026.
        assertEquals("17/09/2026", texto(fila, R.id.fechaEtiquetas));
        assertEquals("02/03/2026", texto(lista.getAdapter().getView(1, null, lista), R.id.fechaEtiquetas));
    }

    @Test
    public void selectorDeEspeciesDevuelveLaEspecieQueSeGuardaYSeOrdenaPorUso() throws Exception {
        lanzar(Arrancar.MOVIL_ACTIVO);
        esperar(3000, () -> ShadowToast.showedToast("NO HAY ESPECIES"));
        int toasts = ShadowToast.shownToastCount();
        main.imagenEspecie.performClick();
        // With no species stored, tapping the species button shows exactly one toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("NO HAY ESPECIES", ShadowToast.getTextOfLatestToast());

        sembrarConfiguracion(false);
        sembrarEspeciesYRangos();
        lanzar(DESCONOCIDO);
        esperarListados();
        main.imagenEspecie.performClick();
        ShadowActivity.IntentForResult peticion = shadowOf(main).getNextStartedActivityForResult();
        especiesActivity especies = abrir(especiesActivity.class, peticion);
        ListView lista = (ListView) especies.findViewById(R.id.mi_Listaespecies);
        assertEquals(3, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(2, null, lista);
        assertEquals(MainActivity.nombreEspecie[2], texto(fila, R.id.nombreComun));
        assertEquals(MainActivity.nombreCientifico[2], texto(fila, R.id.nombreCientifico));
        // The row's icon is the marcalogo image.
        assertEquals("marcalogo", imagen((ImageView) fila.findViewById(R.id.iconEspecie)));
        lista.performItemClick(fila, 2, 2);
        // Choosing a row toasts its common name and closes the picker.
        assertEquals(MainActivity.nombreEspecie[2], ShadowToast.getTextOfLatestToast());
        assertTrue(especies.isFinishing());
        devolver(peticion, especies);
        // After the result, MainActivity's species button shows the same image.
        assertEquals("marcalogo", imagen(main.imagenEspecie));

        int elegida = MainActivity.idEspecie[2];
        assertEquals("GUARDADO CORRECTAMENTE", guardar("1000", "1010"));
        Cursor guardada = bd().dameEtiquetas();
        assertTrue(guardada.moveToFirst());
        assertEquals(elegida, guardada.getInt(4));
        // Cleared so that esperarListados waits for the new launch's loading rather than returning
        // at once on the old lists.
        MainActivity.nombreEspecie = null;
        lanzar(DESCONOCIDO);
        esperarListados();
        // The species saved with the range is expected first after the relaunch.
        assertEquals(elegida, MainActivity.idEspecie[0].intValue());
    }

    @Test
    public void acercaDeAbreLaAyudaYVuelve() {
        lanzar(Arrancar.MOVIL_ACTIVO);
        // The timer is stopped, since this test checks no tick effects.
        main.procesoEnvio.cancel();
        menu(R.id.action_AcercaDe);
        Intent peticion = shadowOf(main).getNextStartedActivity();
        AcercaDeActivity acerca = Robolectric.buildActivity(AcercaDeActivity.class, peticion).setup().get();
        pulsar(acerca, "Ayuda");
        Intent visor = shadowOf(acerca).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, visor.getAction());
        assertTrue(visor.getDataString().contains("/Home/Instrucciones"));
        // The help link opens a browser intent while the about screen stays open; only Volver
        // closes it.
        assertFalse(acerca.isFinishing());
        pulsar(acerca, "Volver");
        assertTrue(acerca.isFinishing());
    }
}
