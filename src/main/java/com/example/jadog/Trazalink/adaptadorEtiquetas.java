/*
 * Supplies the rows of the assigned-tag list. Each row shows the range text from etiquetas, a
 * fixed tag icon, and the matching entry of fechas reformatted as day/month/year. The item count
 * comes from etiquetas, so fechas must have at least as many entries.
 */
package com.example.jadog.Trazalink;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class adaptadorEtiquetas extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] etiquetas;
    private final String[] fechas;


    public adaptadorEtiquetas(Activity context, String[] etiquetas, String[] fechas) {

        super(context, R.layout.fila_listaetiquetasasignadas, etiquetas);

        this.context = context;
        this.etiquetas = etiquetas;
        this.fechas = fechas;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = context.getLayoutInflater();

        View rowView = inflater.inflate(R.layout.fila_listaetiquetasasignadas, null, true);

        TextView rangoEtiquetas = (TextView) rowView.findViewById(R.id.rangoEtiquetas);

        ImageView iconEtiqueta = (ImageView) rowView.findViewById(R.id.iconEtiqueta);
        TextView fechaEtiquetas = (TextView) rowView.findViewById(R.id.fechaEtiquetas);

        rangoEtiquetas.setText(etiquetas[position]);
        iconEtiqueta.setImageResource(R.drawable.etiquetas);
        // convertimos de formato String (AAAA-mm-dd...) a otro String (dd/mm/AAAA)
        String[] fFecha = fechas[position].split("-");
        // These prints only echo the year, month and day parts to standard output.
        System.out.println(fFecha[0]);
        System.out.println(fFecha[1]);
        System.out.println(fFecha[2].substring(0, 2));

        String datFecha = fFecha[1];

        // Splitting on '-' gives the year, the month and a third part whose first two characters
        // are the day, so an input of the form AAAA-mm-ddT... becomes dd/mm/AAAA. A value with
        // fewer than three parts, or a day part shorter than two characters, throws while the row
        // is being built.
        fechaEtiquetas.setText(fFecha[2].substring(0, 2) + "/" + datFecha + "/" + fFecha[0]);
        return rowView;
    }

}
