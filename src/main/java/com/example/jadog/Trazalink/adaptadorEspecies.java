/*
 * Supplies the rows of the species list, binding each position to a common name, a scientific name
 * and an icon taken from three parallel arrays. The item count comes from nombre, which is passed
 * to the superclass, so nombreCientifico and imagenes must be at least as long.
 */
package com.example.jadog.Trazalink;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class adaptadorEspecies extends ArrayAdapter<String> {

    private final Activity context;
    private final String[] nombre;
    private final String[] nombreCientifico;
    private final Integer[] imagenes;

    public adaptadorEspecies(Activity context, String[] nombre, String[] nombreCientifico, Integer[] imagenes) {

        super(context, R.layout.fila_listaespecies, nombre);

        this.context = context;
        this.nombre = nombre;
        this.nombreCientifico = nombreCientifico;
        this.imagenes = imagenes;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call and the recycled view argument is not reused.
        // Because the parent is null, the root layout params of the row file are not applied.
        View rowView = inflater.inflate(R.layout.fila_listaespecies, null, true);

        TextView nombreComun = (TextView) rowView.findViewById(R.id.nombreComun);
        ImageView iconSpecies = (ImageView) rowView.findViewById(R.id.iconEspecie);
        TextView nombrecientifico = (TextView) rowView.findViewById(R.id.nombreCientifico);

        nombreComun.setText(nombre[position]);
        // imagenes holds drawable resource ids, indexed by the same position as the names.
        iconSpecies.setImageResource(imagenes[position]);
        nombrecientifico.setText(nombreCientifico[position]);
        return rowView;
    }

}
