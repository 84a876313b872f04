/*
 * Keeps the app's local SQLite store: tag ranges entered by hand, tag ranges assigned to the
 * device, a one-row phone configuration, one-row process data (last tag and auction id) and a
 * species catalogue. Write methods open the writable database, change it and close it. The list
 * methods hand back open Cursors that the caller walks and owns. dameConfiguracion and
 * dameDatosProceso return nothing and instead fill the public fields, so they must run before
 * those fields are read. Configuration and process data are replaced whole by deleting every row
 * and inserting id 1.
 */
package com.example.jadog.Trazalink;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQLiteBBDD extends SQLiteOpenHelper {
    //Campos de configuración de BBDD
    public Integer mIdMovil;
    public Integer mIdPuertoOrigen;
    public Integer mIdBarco;
    public String mCodigoBarco;
    public String mBarco;
    public String mUsuario;
    public Integer mEstado;
    public Integer mIdLonja;
    /**
     * mIdLonja and mUltimaEtiqueta are filled by dameDatosProceso, with 1 for each when no row is
     * stored.
     */
    public Integer mUltimaEtiqueta;

    public SQLiteBBDD(Context contexto, String nombre,
                                 SQLiteDatabase.CursorFactory factory, int version) {
        // Name, factory and version go straight to SQLiteOpenHelper; the file is opened by the
        // first getWritableDatabase call, which runs onCreate when the database does not exist
        // yet.
        super(contexto, nombre, factory, version);

    }

    /**
     * Runs once per new database file, so changes to these statements only reach databases created
     * after the change.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        //Creamos las tablas
        db.execSQL("create table etiquetas(id int primary key, etiquetaDesde int, etiquetaHasta int, fecha date, idEspecie int, procesado int, idPuertoDestino int)");
        db.execSQL("create table etiquetasAsignadas(id int primary key, etiquetaDesde int, etiquetaHasta int, fecha date)");
        db.execSQL("create table configuracion(id int primary key,idPuertoOrigen int, idBarco int, codigoBarco text, barco text, estado boolean, usuario text, idMovil int)");
        db.execSQL("create table datosProceso(id int primary key, ultimaEtiqueta int, idLonja int)");
        db.execSQL("create table especies(id int primary key, FAO text, nombre text, nombreCientifico text, contadorUso int)");
        db.execSQL("create table barcos(id int primary key)");
    }

    /**
     * Left empty, so raising the version passed to the constructor keeps the existing tables as
     * they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
    }

    //Función para obtener el código secuencial de la etiqueta
    public int siguienteCodigoEtiqueta() {
        SQLiteDatabase db = getWritableDatabase();
        // An SQL aggregate returns one row even for an empty table; with ids 1 to 4 stored the
        // query gives 5.
        String consulta = "SELECT MAX(id)+1 FROM etiquetas";
        Cursor c = db.rawQuery(consulta, null);
        try {
            if (c.moveToFirst()) {
                return (c.getInt(0));
            } else {
                return 1;
            }
        } finally {
            c.close();
        }
    }

    //Función para obtener el código secuencial del barco
    public int siguienteCodigoBarco() {
        SQLiteDatabase db = getWritableDatabase();
        String consulta = "SELECT MAX(id)+1 FROM barcos";
        Cursor c = db.rawQuery(consulta, null);
        try {
            if (c.moveToFirst()) {
                return (c.getInt(0));
            } else {
                return 1;
            }
        } finally {
            c.close();
        }
    }

    //Función para registrar las etiquetas manuales
    public String AltaEtiquetas(Integer etiquetaDesde, Integer etiquetaHasta, String fecha, Integer idEspecie, Integer idPuertoDestino) {
        // The method returns GUARDADO CORRECTAMENTE when this block finishes and the exception's
        // message when it throws; the finally log is written in both cases.
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues registro = new ContentValues();

            // The next id comes from a separate MAX(id)+1 query made before the insert.
            registro.put("id", siguienteCodigoEtiqueta());
            registro.put("etiquetaDesde", etiquetaDesde);
            registro.put("etiquetaHasta", etiquetaHasta);
            registro.put("fecha", fecha);
            registro.put("idEspecie", idEspecie);
            registro.put("idPuertoDestino", idPuertoDestino);
            // New ranges start unprocessed, which is the value dameEtiquetas filters on.
            registro.put("procesado", 0);

            //Insertamos las etiquetas
            db.insert("etiquetas", null, registro);

            db.close();

        } catch (Exception ex) {
            // Capturar la excepción
            ex.printStackTrace();
            // Registrar la excepción en el log
            Log.i("AsyncTask", "doInBackground: Exception");
            // Devolver el mensaje de la excepción
            return ex.getMessage();
        } finally {
            // Registrar en el log que se finalizó el bloque finally
            Log.i("AsyncTask", "doInBackground: finalizado");
        }

        // Devolver la cadena de texto "GUARDADO CORRECTAMENTE"
        return "GUARDADO CORRECTAMENTE";
    }


    //Función para obtener todas las etiquetas manuales
    public Cursor dameEtiquetas() {

        SQLiteDatabase db = getWritableDatabase();

        //Generamos un cursor con los registros
        String consulta = "SELECT id, etiquetaDesde, etiquetaHasta, fecha, idEspecie, idPuertoDestino FROM etiquetas WHERE (procesado = 0) " +
                " ORDER BY id";

        // Only rows with procesado 0, in ascending id order; the cursor is returned open and the
        // database is not closed here.
        Cursor c = db.rawQuery(consulta, null);

        return (c);
    }

    //Función para almacenar los parámetros de configuración
    public void AltaConfiguracion(Integer idPuertoOrigen, Integer idBarco, String codigoBarco, String barco, Boolean estado, String usuario, Integer idMovil) {

        // Deleting before inserting id 1 keeps at most one configuration row, so repeated calls
        // overwrite instead of adding rows. Both happen in one transaction, so a reader on another
        // connection never finds the table empty.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues registro = new ContentValues();

        db.beginTransaction();
        //Se eliminan los datos anteriores
        db.execSQL("DELETE FROM configuracion");

        //Cargamos los datos de la nueva configuración
        registro.put("id", 1);
        registro.put("idMovil", idMovil);
        registro.put("idPuertoOrigen", idPuertoOrigen);
        registro.put("idBarco", idBarco);
        registro.put("codigoBarco", codigoBarco);
        registro.put("barco", barco);
        // The Boolean is stored in the estado column and read back with getInt by
        // dameConfiguracion, so true comes back as 1.
        registro.put("estado", estado);
        registro.put("usuario", usuario);

        //Insertamos los datos nuevos
        db.insert("configuracion", null, registro);
        db.setTransactionSuccessful();
        db.endTransaction();

        db.close();
    }

    //Función para obtener los datos de la configuración del teléfono
    public void dameConfiguracion() {

        SQLiteDatabase db = getWritableDatabase();

        String consulta = "SELECT idMovil, idPuertoOrigen, idBarco, codigoBarco, barco, estado, usuario FROM configuracion";

        Cursor c = db.rawQuery(consulta, null);

        // Only the first row is read, and the column order of the SELECT fixes the getInt and
        // getString indexes, so both must change together.
        if (c.moveToFirst()) {
            mIdMovil = c.getInt(0);
            mIdPuertoOrigen = c.getInt(1);
            mIdBarco = c.getInt(2);
            mCodigoBarco = c.getString(3);
            mBarco = c.getString(4);
            mEstado = c.getInt(5);
            mUsuario = c.getString(6);

        } else {
            //Cargamos unos valores por defecto para que no proboque error
            mIdMovil = 0;
            mIdPuertoOrigen = 0;
            mIdBarco = 0;
            // Defaults keep every field non-null when AltaConfiguracion has not stored anything
            // yet.
            mCodigoBarco = "000000";
            mBarco = "";
            mEstado = 0;
            mUsuario = "";
        }
        c.close();
    }

    //Función para almacenar los datos de proceso (ultima etiqueta generada y Id de la lonja)
    public void AltaDatosProceso(Integer ultimaEtiqueta, Integer idLonja) {

        // Same replace-whole pattern as AltaConfiguracion: the table keeps one row with id 1.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues registro = new ContentValues();

        //Se eliminan los datos anteriores
        db.execSQL("DELETE FROM datosProceso");

        //Cargamos los datos del proceso
        registro.put("id", 1);
        registro.put("ultimaEtiqueta", ultimaEtiqueta);
        registro.put("idLonja", idLonja);

        //Insertamos los datos nuevos
        db.insert("datosProceso", null, registro);
        db.close();
    }

    //Función para obtener los datos del proceso
    public void dameDatosProceso() {

        SQLiteDatabase db = getWritableDatabase();

        String consulta = "SELECT ultimaEtiqueta, idLonja FROM datosProceso";

        Cursor c = db.rawQuery(consulta, null);

        if (c.moveToFirst()) {
            // Both values are read as text and turned into Integers with Integer.parseInt, so a
            // stored 57 becomes the Integer 57.
            mUltimaEtiqueta = Integer.parseInt(c.getString(0));
            mIdLonja = Integer.parseInt(c.getString(1));
        } else {
            //Cargamos unos valores por defecto para que no proboque error
            mUltimaEtiqueta = 1;
            // Starting values used when no process data has been saved.
            mIdLonja = 1;
        }
        c.close();
    }

    public Cursor dameEspecies() {
        //Generamos un cursor con las especies
        SQLiteDatabase db = getWritableDatabase();

        // Most used species come first: one with contadorUso 5 is listed before one with 2, and
        // ties have no set order.
        String consulta = "SELECT id, nombre, nombreCientifico, FAO FROM especies ORDER BY contadorUso desc";
        Cursor c = db.rawQuery(consulta, null);
        return (c);
    }

    public void incrementaContadorEspecies(Integer idEspecie) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Each call adds one to the counter that orders dameEspecies; errors are printed and
            // not passed to the caller.
            String consulta = "UPDATE especies SET contadorUso = contadorUso + 1 WHERE id = " + idEspecie;
            db.execSQL(consulta);
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Empties the catalogue, which also drops every usage count; WebServiceEspecies calls this
     * before loading a fresh list.
     */
    public void BorrarEspecies() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String consulta = "DELETE FROM especies";
            db.execSQL(consulta);
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void AltaEspecies(Integer id, String FAO, String nombre, String nombreCientifico) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues registro = new ContentValues();

            registro.put("id", id);
            registro.put("FAO", FAO);
            // The key differs in case from the nombre column, which SQLite accepts because column
            // names are case-insensitive.
            registro.put("Nombre", nombre);
            registro.put("nombreCientifico", nombreCientifico);
            // Every inserted species starts at zero uses, so a reload through BorrarEspecies and
            // AltaEspecies resets the ordering of dameEspecies.
            registro.put("contadorUso", 0);

            //Insertamos la especie
            db.insert("especies", null, registro);

            db.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //Función para marcar una etiqueta como procesada
    public void marcarRegistroProcesado(Integer id) {

        SQLiteDatabase db = getWritableDatabase();
        String consulta;

        //Eliminamos el registro procesado
        consulta = "DELETE FROM etiquetas WHERE (id = " + id + ")";
        // The row is deleted outright rather than having procesado set, so it disappears from
        // dameEtiquetas at once.
        db.execSQL(consulta);
        db.close();
    }

    //Función para borrar todos los registros procesados
    public void BorrarProcesados() {
        SQLiteDatabase db = getWritableDatabase();
        // Removes only rows whose procesado is 1.
        db.execSQL("DELETE FROM etiquetas WHERE procesado = 1");
        db.close();
    }

    public void BorrarEtiquetasAsignadas() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            String consulta = "DELETE FROM etiquetasAsignadas";
            // Removes every assigned range; errors are only printed.
            db.execSQL(consulta);
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void AltaEtiquetasAsignadas(Integer id, Integer etiquetaDesde, Integer etiquetaHasta, String fecha) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues registro = new ContentValues();

            // Unlike AltaEtiquetas, the id is supplied by the caller.
            registro.put("id", id);
            registro.put("etiquetaDesde", etiquetaDesde);
            registro.put("etiquetaHasta", etiquetaHasta);
            registro.put("fecha", fecha);

            //Insertamos las etiquetas
            db.insert("etiquetasAsignadas", null, registro);

            db.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public Cursor dameEtiquetasAsignadas() {
        //Generamos un cursor con las etiquetas asignadas
        SQLiteDatabase db = getWritableDatabase();

        // Highest id first; the cursor is left open for the caller.
        String consulta = "SELECT id, etiquetaDesde, etiquetaHasta, fecha FROM etiquetasAsignadas ORDER BY id desc";

        Cursor c = db.rawQuery(consulta, null);

        return (c);
    }

    public Boolean compruebaEtiquetasAsignadas(Integer etiquetaDesde, Integer etiquetaHasta) {

        Boolean correcto = false;
        Cursor c;
        SQLiteDatabase db = getWritableDatabase();

        // True when one assigned range holds the whole requested range. With only 100–200
        // assigned, 120–150 matches, while 90–150 does not because 90 is below 100.
        c = db.rawQuery("SELECT id FROM etiquetasAsignadas WHERE (" + etiquetaDesde + " >= etiquetaDesde) and (" + etiquetaHasta + " <= etiquetaHasta)", null);

        // Any matching row is enough; nothing beyond the row count is read.
        if (c.getCount() > 0) {
            correcto = true;
        }
        c.close();

        return correcto;
    }
}
