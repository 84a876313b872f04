/*
 * Lets the user pick a species from a list built from MainActivity's static name, scientific-name
 * and image arrays, and returns the chosen index to the caller. A tap briefly shows the selected
 * name, returns RESULT_OK with the list position as idEspecie, and closes the screen. Leaving
 * without a tap returns no data.
 */
package com.example.jadog.Trazalink;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

public class especiesActivity extends AppCompatActivity {

    private ListView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_especies);

        adaptadorEspecies adapter = new adaptadorEspecies(this, MainActivity.nombreEspecie, MainActivity.nombreCientifico, MainActivity.imgid);

        lista = (ListView) findViewById(R.id.mi_Listaespecies);
        lista.setAdapter(adapter);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String Slecteditem = MainActivity.nombreEspecie[position];
                Toast.makeText(getApplicationContext(), Slecteditem, Toast.LENGTH_SHORT).show();
                Intent i = new Intent();
                //Guardar algún dato en el intent
                i.putExtra("idEspecie",position);
                setResult(RESULT_OK, i);
                //finalizar la activity
                especiesActivity.this.finish();
            }
        });
    }
}
