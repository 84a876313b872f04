package com.example.jadog.Trazalink;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servidor.Arrancar;
import servidor.ServidorStub;

/** Starts the stand-in server for each test and stops it and MainActivity's timer afterwards. */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseActividad {

    protected ServidorStub servidor;
    protected MainActivity main;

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

    protected MainActivity lanzar(String movil) {
        if (main != null) {
            main.procesoEnvio.cancel();
        }
        main = Arrancar.lanzar(servidor, movil);
        return main;
    }

    @After
    public void parar() {
        if (main != null) {
            main.procesoEnvio.cancel();
        }
        servidor.parar();
    }
}
