/*
 * Stores app records (code, version, sizes, data file path, installed flag, time) in one SQLite
 * table, apptb, inside a database file under the app's data directory. getInstance hands out one
 * shared helper. onCreate builds the table when the file is first opened, and onUpgrade drops and
 * rebuilds it. insert, delete, update, updateAll and query each open the writable database and
 * pass the work on to SQLiteDatabase. delete and update build the where clause from a single
 * column name, while query takes a complete selection.
 */
package com.talsavia.ptgame.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsavia.ptgame.utils.Debug;

import java.io.File;

public class AppSqliteHelper extends SQLiteOpenHelper{

    private static final String TAG = "AppSqliteHelper ";
    /**
     * A zero-length array used only as the monitor for the double-checked creation in getInstance.
     */
    private static byte[] lock = new byte[0];
    private static AppSqliteHelper instance = null;

    private AppSqliteHelper( Context context )
    {
        super(context, context.getFilesDir().getParent()+File.separator+"ptgame"+File.separator+ "putaodb_app",
                null, 1);
        Debug.d(TAG + " construct");
    }

    /**
     * Only the first caller's context is used; later calls return the existing helper and ignore
     * their argument.
     */
    public static AppSqliteHelper getInstance( Context context )
    {
        if (instance == null )
        {
            synchronized (lock)
            {
                if (instance == null )
                {
                    instance = new AppSqliteHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Debug.d(TAG + " onCreate");
        Debug.d(TAG + " onCreate sql:" + "create table apptb ( _id INTEGER PRIMARY KEY, code VARCHAR(100), version INTEGER,app_size INTEGER, data_pkg_size INTEGER, data_file_path TEXT, app_installed INTEGER, time LONG )");
        db.execSQL("create table apptb ( _id INTEGER PRIMARY KEY, code VARCHAR(100), version INTEGER,app_size INTEGER, data_pkg_size INTEGER, data_file_path TEXT, app_installed INTEGER, time LONG )");
    }

    /**
     * Counts sqlite_master rows of type table named apptb; any exception is printed and the result
     * is false.
     */
    public boolean isTableExist( SQLiteDatabase db)
    {
        boolean result = false;
        String table_name = "apptb".trim();
        try{
            String sql="select count(*) as c from sqlite_master where type =\'table\' and name =\'"+table_name+"\' ";
            Cursor cursor = db.rawQuery(sql, null);

            if (cursor.moveToNext())
            {
                int count = cursor.getInt(0);
                if (count > 0)
                {
                    result = true;
                }
            }
            cursor.close();
        }catch (Exception e )
        {
            e.printStackTrace();
        }
        Debug.d(TAG+" ifTableExist table name:"+table_name+" ; exist result:"+result);

        return result;
    }

    /**
     * onCreate runs only when the database file is new, so this adds apptb to an already open
     * database and does nothing if the table exists.
     */
    public void createTable( SQLiteDatabase db )
    {
        if (!isTableExist(db))
        {
            db.execSQL("create table apptb ( _id INTEGER PRIMARY KEY, code VARCHAR(100), version INTEGER,app_size INTEGER, data_pkg_size INTEGER, data_file_path TEXT, app_installed INTEGER, time LONG )");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Debug.d(TAG + " onUpgrade oldVersion:"+oldVersion+" newVersion:"+newVersion);
        // With the version fixed at 1 this branch does not run; raising the version drops apptb
        // and all its rows before recreating it.
        if (oldVersion < newVersion)
        {
            db.execSQL("drop table if exists apptb");
            onCreate(db);
        }

    }

    public void insert( String table, ContentValues values ){

        Debug.d(TAG + " insert table:"+table);
        SQLiteDatabase db = getWritableDatabase();
        db.insert(table,null,values);
    }

    public int delete( String table, String whereClause, String[] whereArgs )
    {
        Debug.d(TAG + " delete table:"+table+" whereClause:"+whereClause);
        SQLiteDatabase db = getWritableDatabase();
        // whereClause must be one column name: "code" becomes "code =?", and whereArgs must hold
        // exactly one value, e.g. {"abc"}. Returns the number of rows removed.
        return db.delete(table, whereClause+" =?", whereArgs);
    }


    public void update( String table , ContentValues values, String whereClause, String[] whereArgs )
    {
        Debug.d(TAG + " update table:"+table+" whereClause:"+whereClause);
        SQLiteDatabase db = getWritableDatabase();
        // Uses the same single-column rule as delete.
        db.update(table, values, whereClause+" =?", whereArgs);
    }

    public void updateAll( String table , ContentValues values)
    {
        SQLiteDatabase db = getWritableDatabase();
        // A null where clause updates every row of the table.
        db.update(table, values, null, null);
    }

    /**
     * Unlike delete and update, selection is passed unchanged, so it may carry its own
     * placeholders; the caller must close the returned cursor.
     */
    public Cursor query( String table, String[] columns, String selection, String[] selectionArgs){
        Debug.d(TAG + " update table:"+table+" selection:"+selection);
        SQLiteDatabase db = getWritableDatabase();
        return db.query(table, columns, selection, selectionArgs, null, null, null);
    }

}
