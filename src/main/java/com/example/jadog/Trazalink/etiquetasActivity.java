/*
 * Shows the tag ranges assigned to the boat from MainActivity's static arrays and lets the user
 * ask the caller to refresh them.
 */
package com.example.jadog.Trazalink;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

public class etiquetasActivity extends AppCompatActivity {

    private ListView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_etiquetas);
        // When MainActivity.etiquetasAsignadas is null no adapter is set, and the list stays
        // empty.
        if (MainActivity.etiquetasAsignadas != null) {
            // fechaAltaEtiquetas must line up with etiquetasAsignadas entry by entry, because the
            // adapter indexes both arrays by the same position.
            adaptadorEtiquetas adapter = new adaptadorEtiquetas(this, MainActivity.etiquetasAsignadas, MainActivity.fechaAltaEtiquetas);
            lista = (ListView) findViewById(R.id.mi_Listaetiquetasasignadas);
            lista.setAdapter(adapter);
        }


    }

    /**
     * Returns RESULT_OK with actualizarEtiquetas set to 1 and closes the screen, so the caller can
     * tell that a refresh was requested.
     */
    public void ActualizarEtiquetas(View view) {
        try{
            Intent i = new Intent();
            //Guardar algún dato en el intent
            i.putExtra("actualizarEtiquetas",1);

            setResult(RESULT_OK, i);
            this.finish();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


}
