/*
 * Owns the SQLite database "lwDB" at version 1, with three tables: a 30-row per-day results table,
 * a results_abs log of dated counts and a custom training table keyed by unique name. onCreate
 * builds and seeds the schema the first time the database is opened. resetResults zeroes the
 * seeded day rows rather than deleting them, so the 30 rows that getPercentDone reads keep
 * existing. getInstance hands out one shared helper built on the application context.
 */
package app.rallalix.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final String databaseName;
    private static DatabaseHelper instance;
    public DatabaseHelper(Context context) {
        super(context, "lwDB", null, 1);
        this.databaseName = "lwDB";
    }

    /**
     * synchronized so two threads calling first at once cannot build two helpers; the application
     * context keeps the shared instance from holding an Activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // day is the key and every other column defaults to 0, so inserting only a day yields a
        // fully zeroed row.
        db.execSQL("CREATE TABLE results (" +
                "day INTEGER PRIMARY KEY," +
                "exercise_1 INTEGER DEFAULT 0," +
                "exercise_2 INTEGER DEFAULT 0," +
                "exercise_3 INTEGER DEFAULT 0," +
                "exercise_4 INTEGER DEFAULT 0," +
                "exercise_5 INTEGER DEFAULT 0," +
                "total_exercise_abs INTEGER DEFAULT 0," +
                "diet INTEGER DEFAULT 0," +
                "weight INTEGER DEFAULT 0," +
                "percent_done INTEGER DEFAULT 0," +
                "calories_burned INTEGER DEFAULT 0" +
                ");");

        // Seeds days 1 to 30; resetResults and getPercentDone rely on these rows being present.
        for (int i = 1; i <= 30; i++) {
            db.execSQL("INSERT INTO results(\"day\") VALUES (" +
                    i + " );");
        }

        db.execSQL("CREATE TABLE results_abs (" +
                "date TEXT," +
                "exercise_abs INTEGER DEFAULT 0" +
                ");");

        db.execSQL("CREATE TABLE custom_trainings_config (" +
                "name TEXT UNIQUE," +
                "type INTEGER," +
                "preview INTEGER," +
                "configuration TEXT" +
                ");");
    }

    /**
     * IF NOT EXISTS lets callers make sure the table exists on a database that lacks it, and
     * repeated calls change nothing.
     */
    public void createCustomTrainingsTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_trainings_config (" +
                "name TEXT UNIQUE," +
                "type INTEGER," +
                "preview INTEGER," +
                "configuration TEXT" +
                ");");
    }

    /**
     * Updates by key for days 1 to 30 only, so any other day rows are left as they are, then
     * empties results_abs completely.
     */
    public void resetResults() {
        SQLiteDatabase db = this.getWritableDatabase();
        for (int i = 1; i <= 30; i++) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("exercise_1", 0);
            contentValues.put("exercise_2", 0);
            contentValues.put("exercise_3", 0);
            contentValues.put("exercise_4", 0);
            contentValues.put("exercise_5", 0);
            contentValues.put("total_exercise_abs", 0);
            contentValues.put("diet", 0);
            contentValues.put("weight", 0);
            contentValues.put("percent_done", 0);
            contentValues.put("calories_burned", 0);
            db.update("results", contentValues, "day = " + Integer.toString(i), null);
        }
        db.delete("results_abs", null,null);
    }

    /**
     * name is UNIQUE, so a duplicate makes the insert fail; SQLiteDatabase.insert logs that and
     * returns -1 rather than throwing, leaving the existing row unchanged.
     */
    public void insertCustomTraining(String name, int type, int preview, String configuration) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("name", name);
            contentValues.put("type", type);
            contentValues.put("preview", preview);
            contentValues.put("configuration", configuration);
            db.insert("custom_trainings_config", null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteCustomTraining(String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete("custom_trainings_config", "name = ?", new String[] { name });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns one Integer per results row in the order the query yields them, as no ORDER BY is
     * given; an empty table returns an empty list because moveToFirst is false.
     */
    public ArrayList getPercentDone() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList percentList = new ArrayList();
        Cursor cursor = db.query("results", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            int percentIndex = cursor.getColumnIndex("percent_done");
            do {
                percentList.add(cursor.getInt(percentIndex));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return percentList;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
