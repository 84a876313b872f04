/*
 * The app's start on this machine: Robolectric stands in for the Android device and its launcher.
 * It starts the stand-in server, points the app's two server settings at it, sets the device's
 * ANDROID_ID (-Dmovil, the active phone when none is given), creates MainActivity as the launcher
 * does, lets its timer tick a few times and prints what the screen then shows.
 * Run: mvn -q test-compile exec:exec@arrancar [-Dmovil=ANDROID_ID]
 */
package servidor;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.jadog.Trazalink.MainActivity;
import com.example.jadog.Trazalink.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Arrancar {

    public static final String MOVIL_ACTIVO = "a1b2c3d4e5f60718";

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Arrancar.class);
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * Points the app at the server, sets the device's ANDROID_ID and creates MainActivity from the
     * launcher's intent, its timer running.
     */
    public static MainActivity lanzar(ServidorStub servidor, String movil) {
        return controlador(servidor, movil).get();
    }

    /** As lanzar, handing back the controller that can also destroy the activity. */
    public static ActivityController<MainActivity> controlador(ServidorStub servidor, String movil) {
        System.setProperty("trazalink.servidor", servidor.url());
        System.setProperty("trazalink.version", servidor.url() + "/versionAPK.txt");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, movil);
        Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, lanzador).setup();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean esperar(long ms, BooleanSupplier hecho) throws InterruptedException {
        long fin = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (hecho.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < fin);
        return false;
    }

    /** The resource name of the image an ImageView shows, such as led_verde. */
    public static String imagen(ImageView vista) {
        Drawable d = vista.getDrawable();
        return RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(shadowOf(d).getCreatedFromResId());
    }

    @Test
    public void arrancar() throws Exception {
        ServidorStub servidor = new ServidorStub("stubs/servidor/datos.json");
        String movil = System.getProperty("movil", "");
        MainActivity a = lanzar(servidor, movil.isEmpty() ? MOVIL_ACTIVO : movil);
        esperar(11000, () -> false);
        a.procesoEnvio.cancel();
        servidor.parar();

        System.out.println("Barco: " + ((TextView) a.findViewById(R.id.tvBarco)).getText());
        System.out.println("Lonja: " + ((TextView) a.findViewById(R.id.Lonja)).getText());
        System.out.println("DESDE: " + ((TextView) a.findViewById(R.id.etiquetaDesde)).getText()
                + "  HASTA: " + ((TextView) a.findViewById(R.id.etiquetaHasta)).getText());
        System.out.println("LED: " + imagen(a.LedConexion));
        System.out.println("Botón actualizar: "
                + (a.findViewById(R.id.actualizar).getVisibility() == View.VISIBLE ? "visible" : "oculto"));
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("Toast: " + ReflectionHelpers.getField(Shadow.extract(t), "text"));
        }
    }
}
