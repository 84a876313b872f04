/*
 * Shows a fixed layout as an information screen. help opens a web page in an external viewer
 * through an ACTION_VIEW intent, and Volver closes the screen; both take a View so a layout can
 * bind them as click handlers.
 */
package com.example.jadog.Trazalink;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

public class AcercaDeActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acerca_de);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        int id = item.getItemId();


        // Selecting the menu item for this same screen is consumed and does nothing; every other
        // item falls through to the default handling.
        if (id == R.id.action_AcercaDe)
        {
            return true;
        }
        else
        {
        return super.onOptionsItemSelected(item);
        }
    }


    public void help(View view)
    {
        Uri uri = Uri.parse("https://servidor.example//Home/Instrucciones#movilResumen");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    public void Volver(View view) {
        finish();
    }
}
