/*
 * Opens the local SQLite database "ecgdb" at schema version 5. It holds one table, ecgs, which
 * stores recorded ECGs with their signal settings, patient and request details, results, and
 * template data kept as blobs. Callers run statements through the two Execute methods.
 * SQLiteOpenHelper creates the table on first open, and on a version increase onUpgrade drops and
 * recreates it.
 */
package com.bridalin.aecg.sampler.dal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SqlHelper extends SQLiteOpenHelper {
    public SqlHelper(Context ctx) {
        // Raising the version above 5 triggers onUpgrade on existing installs.
        super(ctx, "ecgdb", null, 5);
    }

    /**
     * Opens a writable database, runs one statement with bound arguments, and closes the database.
     * It suits inserts, updates and deletes that return no rows.
     */
    public void ExecuteNoQuery(String sql, Object[] bindArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql, bindArgs);
        db.close();
    }

    /**
     * The database is left open because the returned Cursor reads from it, so the caller must
     * close the cursor.
     */
    public Cursor ExecuteSqlCursor(String sql, String[] bindArgs) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(sql, bindArgs);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is a unique text primary key, so inserting a duplicate id fails. Many columns have
        // defaults, such as a sample rate of 500, an age unit of 'y' and a status of 1.
        db.execSQL("create table ecgs (" +
                "id text not null unique primary key, " +
                "data_count integer not null default(0), " +
                "sample_rate integer not null default(500), " +
                "uVpb real, " +
                "duration integer not null default(0), " +
                "lead_type integer not null default(0), " +
                "highpass_filter text, " +
                "lowpass_filter text, " +
                "baseline_filter text, " +
                "notch_filter text, " +
                "smooth_filter text, " +

                "patient_name text, " +
                "gender integer not null default(1), " +
                "heartRate integer default(0), " +
                "age integer not null default(0), " +
                "age_unit text not null default('y'), " +
                "patient_dob text, " +

                "apply_no text, " +
                "apply_dept text, " +
                "apply_doctor text, " +
                "record_date text, " +

                "patient_id text, " +
                "inpatient_no text, " +
                "outpatient_no text, " +
                "bed_no text, " +
                "clinic_diag text, " +

                "status integer not null default(1), " +
                "diagnosed integer default(0), " +
                "device text, " +
                "addtion text, " +
                "Params text, " +
                "datafile text, " +
                "auto_result text, " +
                "result text, " +
                "templ blob, " +
                "templen integer default(0), " +
                "onoffs blob, " +
                "onoff blob, " +

                "extend text"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("aECG_Database", "Upgrading from version " +
                oldVersion + " to " +
                newVersion + ", which will destroy all osd data");
        // The table is dropped rather than migrated, so every stored record is lost whenever the
        // version increases.
        db.execSQL("DROP TABLE IF EXISTS ecgs");
        onCreate(db);
    }
}
