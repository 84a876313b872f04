/*
 * Shows read-only configuration details passed in the launching intent (server, boat code and
 * name, user, state and IMEI) and lets the user ask the caller to refresh species. onCreate
 * requires the intent to carry extras. ActualizarEspecies returns a result flag and closes the
 * screen, while Salir closes it without setting a result.
 */
package com.example.jadog.Trazalink;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class configActivity extends AppCompatActivity {
    MainActivity mainActivity;

    private TextView Servidor;
    private TextView codigoBarco;
    private TextView Barco;
    private TextView Usuario;
    private TextView Estado;
    private TextView IMEI;

    private String nombreServidor;

    public MainActivity getMainActivity() {
        return mainActivity;

    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        setContentView(R.layout.activity_config);

        Servidor = (TextView) findViewById(R.id.tvServidor);
        codigoBarco = (TextView) findViewById(R.id.tvCodigoBarco);
        Barco = (TextView) findViewById(R.id.tvNombreBarco);
        Usuario = (TextView) findViewById(R.id.tvUsuario);
        Estado = (TextView) findViewById(R.id.tvEstado);
        IMEI = (TextView) findViewById(R.id.tvIMEI);

        // getExtras() must not be null here. A missing string key gives null, which the TextView
        // shows as empty text.
        nombreServidor = getIntent().getExtras().getString("Servidor");
        Servidor.setText(nombreServidor);
        codigoBarco.setText(getIntent().getExtras().getString("codigoBarco"));
        Barco.setText(getIntent().getExtras().getString("Barco"));
        Usuario.setText(getIntent().getExtras().getString("Usuario"));
        // getInt returns 0 when the key is absent, so a missing state shows as out of service.
        // Only 1 counts as operational.
        if(getIntent().getExtras().getInt("Estado") == 1) {
            Estado.setText("OPERATIVO");
        }else{
            Estado.setText("SIN SERVICIO");
        }

        IMEI.setText(getIntent().getExtras().getString("IMEI"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Selecting the configuration item while already on this screen is consumed and does
            // nothing.
            case R.id.action_Configuracion:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns RESULT_OK with the extra actualizar set to 1, so the launching activity can tell
     * that a species refresh was requested.
     */
    public void ActualizarEspecies(View view) {
        try{
            Intent i = new Intent();
            //Guardar algún dato en el intent
            i.putExtra("actualizar",1);

            setResult(RESULT_OK, i);
            this.finish();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * No result is set, so the caller receives RESULT_CANCELED with no data.
     */
    public void Salir(View view){
        //finalizar la activity
        this.finish();
    }

}
