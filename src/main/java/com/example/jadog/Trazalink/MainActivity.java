/*
 * Main screen where the user records a range of tag numbers for a chosen species and lonja value.
 * At creation it starts two background loads that fill the static species and assigned-tag arrays,
 * and it restores the configuration and the last process data from SQLite. It also schedules a
 * repeating timer. While a network connection exists, that timer checks a remote version number
 * and refreshes the configuration through a web service task; when mEstado is 1 it also starts the
 * tag-sending task. The configuration, tag and species screens return through onActivityResult
 * under the request codes CONFIGURACION, ETIQUETAS and ESPECIE. Static fields let the loader tasks
 * and other screens share data with this activity.
 */
package com.example.jadog.Trazalink;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity  {

    // Variable global para el Menu de opciones.
    public static final int CONFIGURACION = 0;
    /**
     * These values must stay distinct, because onActivityResult uses them to tell which child
     * screen answered.
     */
    public static final int ETIQUETAS = 1;
    public static final int ESPECIE = 2;

    // Variables globales de la pantalla de Menu.

    private Button actualizar;
    private TextView barco;
    private EditText etiquetaDesde;
    private EditText etiquetaHasta;
    private Button lonja;
    public ImageButton imagenEspecie;
    private String Fecha;
    protected Button guardar;
    protected NetworkInfo networkInfo;
    protected ConnectivityManager connMgr;
    static String ultimoMensajeConfig;
    static String ultimoMensajeEtiquetas;
    static String ultimoMensajeEspecies;
    /**
     * Compared against the number read by leerVersionFicheroUrl; a larger remote number makes the
     * update button appear.
     */
    protected Integer VersionAPP = 1;


    // Recepcion variables de las otras pantalla y para  el tema de ordenar la alta de etiquetas.

    private String tramaGuardada ="";
    /**
     * A concatenation of the form values at save time. A save is refused when it equals
     * tramaGuardada, the last stored one, so repeated taps cannot store the same range twice.
     */
    private String tramaActual = "";

    // formulario de Especies

    private Integer idListadoEspecie = -1;

    // Variables Globales.

    protected Integer actualizarEtiquetas = 0;

    // variables que reciben de la opción de configuracion.

    public String mServidor = System.getProperty("trazalink.servidor", "https://servidor.example");
    public Integer mUltimaEtiqueta = 0;

    /**
     * Timer period in seconds; the background process is only scheduled when this is above 0.
     */
    public Integer mEnvio =5;

    public String mUsuario;
    public Integer mEstado;

    public Integer mIdLonja = 0;
    public Boolean mEstaActualizado = true;

    /**
     * Static copies of the stored configuration, refreshed from the SQLite helper at creation and
     * on each configuration poll.
     */
    static Integer mIdMovil = 0;
    static Integer mIdPuertoOrigen = 0;
    static Integer mIdBarco = 0;
    static String mCodigoBarco = "";
    static String mBarco = "";

    public String mIMEI = "";

    /**
     * Parallel arrays filled by CargarListadoEspecies, all addressed by the same index as
     * idListadoEspecie.
     */
    static Integer[] idEspecie;
    static String[] nombreEspecie;
    static String[] nombreCientifico;
    static Integer[] imgid;


    /**
     * Parallel arrays filled by CargarListadoEtiquetasAsignadas.
     */
    static String[] etiquetasAsignadas;
    static String[] fechaAltaEtiquetas;
    public ImageView LedConexion;
    public Timer procesoEnvio = new Timer();


    public CargarListadoEspecies actualizarListadoEspecies;
   public WebServiceConfig leerConfigSQL;
    public WebServiceEtiquetas escribirEtiquetasSQL;
  public WebServiceEspecies actualizarEspecies;
  public WebServiceEtiquetasAsignadas actualizarEtiquetasAsignadas;
  public CargarListadoEtiquetasAsignadas actualizarListadoEtiquetas;

    /**
     * The helper is built at field initialisation with this activity as its context and is shared
     * by every database call here.
     */
    SQLiteBBDD accesoSQLLite = new SQLiteBBDD(this, "administracion", null, 1);

    String resultado="";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_main);

        connMgr = (ConnectivityManager)
        getSystemService(Context.CONNECTIVITY_SERVICE);

        // The ANDROID_ID value kept in mIMEI is passed with the configuration and tag web service
        // calls to identify the device.
        mIMEI = Settings.Secure.getString(getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The database is created here first, so the loading tasks below do not create it too.
        accesoSQLLite.getWritableDatabase();

      //proceso que carga el listado especies de la última actualización en SQLite
        CargaListadoEspecies();

        //proceso que carga el listado de etiquetas de la última actualización en SQLite
        CargaListadoEtiquetasAsignadas();

        // The views are looked up after the two loading tasks start; those tasks only write the
        // static arrays and show toasts, so they do not need these views.
        actualizar = (Button) findViewById(R.id.actualizar);
        barco = (TextView) findViewById(R.id.tvBarco);
        etiquetaDesde = (EditText) findViewById(R.id.etiquetaDesde);
        etiquetaHasta = (EditText) findViewById(R.id.etiquetaHasta);
        imagenEspecie = (ImageButton) findViewById(R.id.ibEspecie);
        LedConexion = (ImageView) findViewById(R.id.ivLedConexion);

        // Obtenemos la Fecha.

        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        // Fecha is taken once per creation of the activity. Every save during its lifetime uses
        // this timestamp, which is also part of tramaActual.
        Fecha = sdfDate.format(calendar.getTime());

        // opción que carga la configuración de la última actualización en SQLite

        accesoSQLLite.dameConfiguracion();

        // These fields are copied from values that dameConfiguracion has just loaded into the
        // helper.
        mIdMovil = accesoSQLLite.mIdMovil;
        mIdPuertoOrigen = accesoSQLLite.mIdPuertoOrigen;
        mIdBarco = accesoSQLLite.mIdBarco;
        mCodigoBarco = accesoSQLLite.mCodigoBarco;
        mBarco = accesoSQLLite.mBarco;
        mEstado = accesoSQLLite.mEstado;
        mUsuario = accesoSQLLite.mUsuario;

        accesoSQLLite.dameDatosProceso();

        mUltimaEtiqueta = accesoSQLLite.mUltimaEtiqueta;
        mIdLonja = accesoSQLLite.mIdLonja;

        // Carga de los datos recepcionados

        barco.setText(mBarco.toString());
        // Both range fields start at the last saved tag, so the next range begins where the
        // previous one ended.
        etiquetaDesde.setText(String.valueOf(mUltimaEtiqueta));
        etiquetaHasta.setText(String.valueOf(mUltimaEtiqueta));

        // Proceso que realiza la lectura y envio masivo de los registros.

        if (mEnvio > 0 && mServidor != "") {
            // The timer runs at once and then every mEnvio*1000 ms, which is 5000 ms for the
            // default of 5. It runs on the Timer's own thread, which is why cambiaLed posts its
            // view changes to the UI thread.
            procesoEnvio.schedule(new TimerTask() {
                @Override
                public void run() {

                    networkInfo = connMgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        // This may set mEstaActualizado to false; the cambiaLed call right after
                        // then reveals the update button.
                        leerVersionFicheroUrl();
                        cambiaLed(LedConexion, true);
                        conectarWebServiceConfiguracion();
                        // The tag-sending task runs only while the stored state is 1, the same
                        // state that lights the green LED.
                        if (mEstado == 1)
                        { conectarWebServiceEtiquetas();}
                    } else {
                        cambiaLed(LedConexion, false);
                    }
                }
            }, 0, mEnvio * 1000);
        }

        lonja = (Button) findViewById(R.id.Lonja);

        // Only values 1 to 3 have labels; any other stored value leaves the button with its layout
        // text.
        if (mIdLonja ==1)
            lonja.setText("LONJA BUSTIO");
        else
            if(mIdLonja ==2)
                lonja.setText("LONJA RIBADESELLA");
                    else
                        if(mIdLonja ==3)
                            lonja.setText("LONJA LLANES");

        lonja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap cycles 1→2→3→1, and a stored 0 becomes 1 on the first tap. The new
                // value is stored only when a save calls AltaDatosProceso.
                mIdLonja++;
                if (mIdLonja ==4) {
                    mIdLonja = 1;
                }
                if (mIdLonja ==1)

                    lonja.setText("LONJA BUSTIO");
                else if(mIdLonja ==2)
                    lonja.setText("LONJA RIBADESELLA");
                else if(mIdLonja ==3)
                    lonja.setText("LONJA LLANES");
            }
        });

        guardar =(Button) findViewById(R.id.guardar);

        guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: boat present, DESDE and HASTA filled, species chosen,
                // DESDE ≤ HASTA, not a repeat of the last save, and range inside an assigned
                // range. Each failed check shows its own toast and nothing is stored.
                if (!barco.getText().toString().trim().equalsIgnoreCase("")){
                    if (!etiquetaDesde.getText().toString().trim().equalsIgnoreCase("")){
                        if (!etiquetaHasta.getText().toString().trim().equalsIgnoreCase("")){
                            if (idListadoEspecie > -1) {
                                if (Integer.parseInt(etiquetaDesde.getText().toString()) <= Integer.parseInt(etiquetaHasta.getText().toString())){
                                     // For example, a boat code "AB", tags 100 to 150, species
                                     // index 2 and lonja 1 give "AB100-150" + Fecha + "21". Because
                                     // Fecha is fixed, identical input produces an identical
                                     // trama.
                                     tramaActual = mCodigoBarco + etiquetaDesde.getText().toString() + "-" + etiquetaHasta.getText().toString() + Fecha + idListadoEspecie + mIdLonja;
                                    if(!tramaGuardada.equals(tramaActual)) {
                                        // The range is stored only if the database confirms it
                                        // lies within the tag ranges assigned to this device.
                                        if (accesoSQLLite.compruebaEtiquetasAsignadas(Integer.parseInt(etiquetaDesde.getText().toString()) , Integer.parseInt(etiquetaHasta.getText().toString()))) {
                                            // The species id comes from idEspecie at the chosen
                                            // index, so the database receives the real id rather
                                            // than the list position.
                                            resultado = accesoSQLLite.AltaEtiquetas(Integer.parseInt(etiquetaDesde.getText().toString()), Integer.parseInt(etiquetaHasta.getText().toString()), Fecha, idEspecie[idListadoEspecie], mIdLonja);
                                            mUltimaEtiqueta = Integer.parseInt(etiquetaHasta.getText().toString().trim());
                                            // Storing the last tag and lonja lets the next
                                            // onCreate restore both through dameDatosProceso.
                                            accesoSQLLite.AltaDatosProceso(mUltimaEtiqueta, mIdLonja);
                                            accesoSQLLite.incrementaContadorEspecies(idEspecie[idListadoEspecie]);
                                            // tramaGuardada is updated only after a successful
                                            // store, so a rejected attempt with the same values
                                            // can be retried.
                                            tramaGuardada = tramaActual;
                                            Toast.makeText(MainActivity.this, resultado, Toast.LENGTH_LONG).show();
                                        }
                                        else
                                            Toast.makeText(MainActivity.this, "ETIQUETAS FUERA DE RANGO ASIGNADO", Toast.LENGTH_LONG).show();
                                    }
                                    else
                                        Toast.makeText(MainActivity.this, "DATOS YA GUARDADOS", Toast.LENGTH_LONG).show();
                                }
                                else
                                    Toast.makeText(MainActivity.this, "ERROR. Etiqueta DESDE mayor que HASTA", Toast.LENGTH_LONG).show();
                            }
                            else
                                Toast.makeText(MainActivity.this, "ERROR. SELECCIONE LA ESPECIE", Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(MainActivity.this, "ERROR. RELLENE la etiqueta HASTA", Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(MainActivity.this, "ERROR. RELLENE la etiqueta DESDE", Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(MainActivity.this, "ERROR. NO HAY BARCO ASIGNADO", Toast.LENGTH_LONG).show();
            }
        });

        actualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("https://servidor.example/Home/DownloadAPK");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });



        imagenEspecie.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                CargarEspecies(view);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // The timer holds this activity, so it ends with it.
        procesoEnvio.cancel();
        super.onDestroy();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // All three intents are built up front, and only the one matching the selected item is
        // started.
        Intent i = new Intent(this, AcercaDeActivity.class);
        Intent j = new Intent(this, configActivity.class);
        Intent k = new Intent(this, etiquetasActivity.class);

        switch (id){
            case R.id.action_AcercaDe:
                startActivity(i);
                return true;
            case R.id.action_Configuracion:
                // The configuration screen receives the current server, boat, user, state and
                // device id as extras.
                j.putExtra("Servidor", mServidor);
                j.putExtra("codigoBarco", mCodigoBarco);
                j.putExtra("Barco", mBarco);
                j.putExtra("Usuario", mUsuario);
                j.putExtra("Estado", mEstado);
                j.putExtra("IMEI", mIMEI);
                startActivityForResult(j, CONFIGURACION);
                return true;
            case R.id.action_Etiquetas:
                startActivityForResult(k, ETIQUETAS);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled child screen, are ignored.
        if(resultCode == RESULT_OK) {
            switch (requestCode){
                case CONFIGURACION:
                    try
                    {
                        // A value of 1 requests a species refresh. networkInfo is the value last
                        // set by the timer, so it is null until the timer has run at least once.
                        Integer actualizar = data.getIntExtra("actualizar", 0);
                        if (actualizar == 1) {

                            if (networkInfo != null && networkInfo.isConnected()) {
                                conectarWebServiceEspecies();
                                // After the web service task starts, the local species arrays are
                                // reloaded from SQLite.
                                CargaListadoEspecies();
                            }
                            else
                                Toast.makeText(this, "SIN CONEXIÓN", Toast.LENGTH_LONG).show();
                        }

                    } catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case ETIQUETAS:
                    try
                    {
                        // A value of 1 requests a refresh of the assigned tags from the server,
                        // followed by a reload of the local tag arrays.
                        actualizarEtiquetas = data.getIntExtra("actualizarEtiquetas", 0);
                        if (actualizarEtiquetas == 1) {

                            if (networkInfo != null && networkInfo.isConnected()) {
                                conectarWebServiceEtiquetasAsignadas();
                                CargaListadoEtiquetasAsignadas();
                            }
                            else
                                Toast.makeText(this, "SIN CONEXIÓN", Toast.LENGTH_LONG).show();
                        }

                    } catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case ESPECIE:

                    try
                    {
                        // The picker returns an index into the static arrays, 0 if absent, and its
                        // image is shown on the species button.
                        idListadoEspecie = data.getIntExtra("idEspecie", 0);
                        imagenEspecie.setImageResource(imgid[idListadoEspecie]);

                    } catch(NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

    }


    /**
     * Starts the tag-sending task with the server and device id; any error while starting it is
     * only printed.
     */
    public void conectarWebServiceEtiquetas(){
        try {
            escribirEtiquetasSQL = new WebServiceEtiquetas();
            escribirEtiquetasSQL.setMainActivity(this);
            escribirEtiquetasSQL.execute(mServidor, mIMEI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the configuration task, then copies whatever configuration the database holds at that
     * moment into the fields and the boat label.
     */
    public void conectarWebServiceConfiguracion(){
        try {
            leerConfigSQL = new WebServiceConfig();
            leerConfigSQL.setMainActivity(this);
            leerConfigSQL.execute(mServidor, mIMEI);
            accesoSQLLite.dameConfiguracion();
            mIdBarco = accesoSQLLite.mIdBarco;
            mIdPuertoOrigen= accesoSQLLite.mIdPuertoOrigen;
            mIdMovil = accesoSQLLite.mIdMovil;
            mCodigoBarco = accesoSQLLite.mCodigoBarco;
            mBarco = accesoSQLLite.mBarco;
            mEstado = accesoSQLLite.mEstado;
            mUsuario = accesoSQLLite.mUsuario;
            // This runs on the timer's thread, so the label is changed on the UI thread.
            runOnUiThread(new Runnable(){
                public void run() {
                    barco.setText(mBarco.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the species download from the server given in mServidor.
     */
    public void conectarWebServiceEspecies(){
        try {
            actualizarEspecies = new WebServiceEspecies();
            actualizarEspecies.setMainActivity(this);
            actualizarEspecies.execute(mServidor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void conectarWebServiceEtiquetasAsignadas(){
        try {
            actualizarEtiquetasAsignadas = new WebServiceEtiquetasAsignadas();
            actualizarEtiquetasAsignadas.setMainActivity(this);
            actualizarEtiquetasAsignadas.execute(mServidor);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * runOnUiThread lets the timer thread change the LED view. Connected with state 1 shows green,
     * connected with any other state shows amber, and no connection shows red. Once
     * mEstaActualizado is false the update button is made visible and is never hidden here.
     */
    private void cambiaLed( final ImageView led, final Boolean conectado)
    {
        runOnUiThread(new Runnable(){
            public void run() {
                if (conectado)
                {
                    if (mEstado == 1)
                    {LedConexion.setImageResource(R.mipmap.led_verde);}
                    else {LedConexion.setImageResource(R.mipmap.led_ambar);}
                    if (!mEstaActualizado)
                    {
                        actualizar.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    LedConexion.setImageResource(R.mipmap.led_rojo);
                }
            }
        });
    }

    /**
     * Reads the whole remote file in chunks of up to 1024 bytes and parses the trimmed text as an
     * integer; for example, "2" is greater than VersionAPP 1, so mEstaActualizado becomes false.
     * Text that is no number is only printed. It returns an empty string in every outcome.
     */
    public String leerVersionFicheroUrl() {

        //Variable declaration
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(System.getProperty("trazalink.version", "http://203.0.113.10/versionAPK.txt"));

            BufferedInputStream bis = new BufferedInputStream(myFileUrl.openStream());

            byte[] barray = new byte[1024];
            int numRead;
            StringBuilder builder = new StringBuilder();


            // read returns -1 at end of stream, so the loop stops once no more bytes arrive.
            while ((numRead = bis.read(barray)) > 0) {
                builder.append(new String(barray, 0, numRead));
            }

            bis.close();

            if (Integer.parseInt(builder.toString().trim()) > VersionAPP)
                mEstaActualizado = false;

            return "";

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Starts the background load of species from SQLite into the static arrays; a failure to start
     * it is only printed.
     */
    private void CargaListadoEspecies()
    {
        try {
        actualizarListadoEspecies = new CargarListadoEspecies();
        actualizarListadoEspecies.setMainActivity(this);
        actualizarListadoEspecies.execute(mServidor);
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    private void CargarEspecies(View v)
    {
        try {
            // Until the species task has filled nombreEspecie, as with no species stored, the
            // user is told there are none.
            if (nombreEspecie != null && nombreEspecie.length > 0) {
                Intent b = new Intent(v.getContext(), especiesActivity.class);
                startActivityForResult(b, ESPECIE);
            } else
                Toast.makeText(this, "NO HAY ESPECIES", Toast.LENGTH_LONG).show();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the background load of assigned tag ranges from SQLite into the static arrays.
     */
    private void CargaListadoEtiquetasAsignadas()
    {
        try {
        actualizarListadoEtiquetas = new CargarListadoEtiquetasAsignadas();
        actualizarListadoEtiquetas.setMainActivity(this);
        actualizarListadoEtiquetas.execute(mServidor);
    } catch (Exception e) {
        e.printStackTrace();
    }
    }

    }
