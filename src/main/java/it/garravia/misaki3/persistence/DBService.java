package it.garravia.misaki3.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/* 
 * Keeps the save point, a JSON string, in the one row of an SQLite table of the app
 */
public class DBService extends SQLiteOpenHelper {
    
    private static final String DB_NAME = "misaki3.db";
    private static final int DB_VERSION = 1;
    
    public DBService(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the row with id 1 is ever read or written; it holds the whole save point.
        db.execSQL("CREATE TABLE savepoint (id INTEGER PRIMARY KEY, current TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    /* the stored save point, or null when none was ever stored */
    public String getSavePoint() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT current FROM savepoint WHERE id = 1", null);
        try {
            // No row means nothing was ever saved; a row can still hold an empty string after a
            // reset.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
    
    public void resetSavePoint(String savePoint) {
        save(savePoint);
    }
    
    public void save(String savePoint) {
        // INSERT OR REPLACE on the fixed id 1 overwrites the earlier save point, so the table
        // never grows past one row.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO savepoint (id, current) VALUES (1, ?)", new Object[] {savePoint});
    }
    
}
