package com.example.jadog.Trazalink;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import servidor.Arrancar;
import servidor.ServidorStub;

import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server for each test and stops it and MainActivity's timer afterwards. */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseActividad {

    protected ServidorStub servidor;
    protected MainActivity main;
    protected ActivityController<MainActivity> controlador;

    @Before
    public void arrancarServidor() throws Exception {
        servidor = new ServidorStub("stubs/servidor/datos.json");
        // Statics outlive a test in Robolectric's class loader.
        MainActivity.ultimoMensajeConfig = null;
        MainActivity.ultimoMensajeEtiquetas = null;
        MainActivity.ultimoMensajeEspecies = null;
        MainActivity.nombreEspecie = null;
        MainActivity.etiquetasAsignadas = null;
    }

    @After
    public void parar() throws InterruptedException {
        if (main != null) {
            main.procesoEnvio.cancel();
        }
        // The tasks already started finish here, so that none of their toasts reaches the next test.
        CountDownLatch hechas = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(hechas::countDown);
        hechas.await(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        servidor.parar();
    }

    /** Creates MainActivity as the launcher does, stopping the timer of an earlier one. */
    protected MainActivity lanzar(String movil) {
        if (main != null) {
            main.procesoEnvio.cancel();
        }
        controlador = Arrancar.controlador(servidor, movil);
        main = controlador.get();
        return main;
    }

    protected static SQLiteBBDD bd() {
        return new SQLiteBBDD(RuntimeEnvironment.getApplication(), "administracion", null, 1);
    }

    /** A phone the server does not know: the stored configuration stays as it is. */
    protected static final String DESCONOCIDO = "desconocido";

    /**
     * Stores what the configuration download gives the active phone of the data file; stored as
     * inactive, the timer uploads nothing.
     */
    protected static void sembrarConfiguracion(boolean activo) {
        bd().AltaConfiguracion(33, 1, "GI-3-1042", "NUEVO ROSARIO", activo, "PATRON ROSARIO", 11);
    }

    /** Stores the data file's species and boat 1's assigned ranges, as their downloads do. */
    protected static void sembrarEspeciesYRangos() {
        bd().AltaEspecies(101, "HKE", "Merluza", "Merluccius merluccius");
        bd().AltaEspecies(102, "MNZ", "Rape", "Lophius piscatorius");
        bd().AltaEspecies(103, "SBR", "Besugo", "Pagellus bogaraveo");
        bd().AltaEtiquetasAsignadas(1, 1000, 1999, "2026-03-02T08:15:00");
        bd().AltaEtiquetasAsignadas(2, 5000, 5499, "2026-09-17T10:30:00");
    }

    protected static boolean esperar(long ms, BooleanSupplier hecho) throws InterruptedException {
        return Arrancar.esperar(ms, hecho);
    }

    /** Waits until the two loading tasks of MainActivity's start have filled the lists. */
    protected static void esperarListados() throws InterruptedException {
        esperar(5000, () -> MainActivity.nombreEspecie != null && MainActivity.etiquetasAsignadas != null);
    }

    /** The options menu as MainActivity's action bar holds it. */
    protected Menu menuDeLaBarra() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Taps a menu item in the action bar. */
    protected void menu(int id) {
        menuDeLaBarra().performIdentifierAction(id, 0);
    }

    /** Taps the button that shows the text. */
    protected static void pulsar(Activity actividad, String texto) {
        ArrayList<View> vistas = new ArrayList<>();
        actividad.getWindow().getDecorView().findViewsWithText(vistas, texto, View.FIND_VIEWS_WITH_TEXT);
        vistas.get(0).performClick();
    }

    /** Hands a child screen's result back to MainActivity, as Android does when it closes. */
    protected void devolver(ShadowActivity.IntentForResult peticion, Activity hija) {
        shadowOf(main).receiveResult(peticion.intent, shadowOf(hija).getResultCode(), shadowOf(hija).getResultIntent());
    }

    /** Picks the species at a position through the species button, as the picker answers. */
    protected void elegirEspecie(int posicion) {
        main.imagenEspecie.performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("idEspecie", posicion));
    }

    /** Fills DESDE and HASTA, taps Guardar and returns the toast it shows. */
    protected String guardar(String desde, String hasta) {
        ((EditText) main.findViewById(R.id.etiquetaDesde)).setText(desde);
        ((EditText) main.findViewById(R.id.etiquetaHasta)).setText(hasta);
        main.guardar.performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
