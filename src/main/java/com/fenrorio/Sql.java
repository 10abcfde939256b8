/*
 * Wraps one SQLite database file, cookdatabase.db at version 1, for raw SQL statements and for one
 * open query read row by row. exec_sql runs statements that return no rows. query_sql opens a
 * cursor, fetch_row steps through it, the get_current_row methods read columns of the current row,
 * and free_query_sql closes it. The cursor and the counters count and now_cur are shared by these
 * calls, so only one query can be read at a time.
 */
package com.fenrorio;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Sql extends SQLiteOpenHelper{
    private Cursor cur = null;
    /**
     * Stays -1 until the first fetch_row of a query, then holds the cursor's row count.
     */
    public int count = -1;

    public Sql(Context con) {
        super(con,"cookdatabase.db", null, 1);

    }

    /**
     * Creates no tables, so a new database file starts empty.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Returns false when opening the database or running the statement throws SQLiteException; the
     * log line does not include the SQL text.
     */
    public boolean exec_sql(String sql) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(sql);
        } catch (SQLiteException se) {
            Log.e  ( "#### SQL ####", "getWritableDatabase/execSQL failed" );
            return false;
        }

        return true;
    }

    public boolean query_sql(String sql) {
        // Resetting count to -1 and now_cur to 0 makes the next fetch_row move to the first row.
        cur = null;
        count = -1;
        now_cur = 0;
        try { 
            SQLiteDatabase qdb = getReadableDatabase();
            cur = qdb.rawQuery( sql, null );
        } catch (SQLiteException se) {                                                                           
            Log.e  ( "#### SQL ####", "getWritableDatabase/rawQuery failed" );
            return false;
        }
        return true;
    }
    
    public void free_query_sql( ) {
    
        if(cur != null) {
            cur.close();
            cur = null;
        }
        count = -1;
        now_cur = 0;
    }
    public int now_cur;

    /**
     * With two rows the first call sets count 2 and now_cur 0 and returns true on row 0; the
     * second moves to row 1 and returns true; the third makes now_cur 2 and returns false; later
     * calls stop at the count == now_cur check. An empty result returns false on the first call.
     */
    public boolean fetch_row( ) {
        if ( cur == null )
            return false;
        if ( count == now_cur )
            return false;

        if ( count < 0 ) {
            cur.moveToFirst();

            count = cur.getCount();
            now_cur = 0;
        }
        else {
            cur.moveToNext();
            now_cur++;
        }

        if ( count == now_cur )
            return false;
        return true;

    }
    public String get_current_row(String str) {
        int  va_index;
        String str_value;

        // Call only after fetch_row returned true; a column name not in the result gives null.
        va_index = cur.getColumnIndex(str);
        if (va_index < 0 ) return null;

        str_value = cur.getString( va_index );

        return str_value;
    }

    public int get_current_row_int(String str) {
        int  va_index;
        int  value;

        va_index = cur.getColumnIndex(str);
        if (va_index < 0 ) return 0;

        value = cur.getInt( va_index );

        return value;
    }

    public float get_current_row_float(String str) {
        int  va_index;
        float  value;

        va_index = cur.getColumnIndex(str);
        if (va_index < 0 ) return 0.0f;

        value = cur.getFloat( va_index );

        return value;
    }
    public int get_row_num( ) {
        return cur.getCount( );
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
