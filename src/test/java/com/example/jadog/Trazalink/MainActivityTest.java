package com.example.jadog.Trazalink;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.Button;

import org.junit.Test;

import servidor.Arrancar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends BaseActividad {

    @Test
    public void arrancaConBarraDeAccionMenuYLonja() {
        MainActivity a = lanzar(Arrancar.MOVIL_ACTIVO);
        main.procesoEnvio.cancel();
        assertNotNull(a.getSupportActionBar());
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) a.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("LONJA BUSTIO", ((Button) a.findViewById(R.id.Lonja)).getText().toString());
    }
}
