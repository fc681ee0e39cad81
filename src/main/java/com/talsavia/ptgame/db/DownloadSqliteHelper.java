/*
 * Keeps download records (code, version, url, total and downloaded sizes, sign, status, title,
 * file name, save path, time) in the SQLite table downloaddb, in a file under the current download
 * path. One shared helper comes from getInstance. onCreate builds the table on first open, and
 * onUpgrade drops and rebuilds it. Every data method opens the writable database itself and
 * catches exceptions, printing them instead of throwing, so a failure appears as a -1 count, a
 * null cursor or nothing at all. delete, update and queryEqual turn a single column name into a
 * "column =?" clause.
 */
package com.talsavia.ptgame.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsavia.ptgame.manager.DownloadSharePreferanceManager;
import com.talsavia.ptgame.utils.Debug;

import java.io.File;

public class DownloadSqliteHelper extends SQLiteOpenHelper {

    private static final String TAG = "DownloadSqliteHelper ";
    /**
     * volatile so that the second null test in getInstance sees a fully constructed helper.
     */
    private static volatile DownloadSqliteHelper instance = null;
    private static byte[] lock = new byte[0];

    /**
     * The download path is read only here, so because the helper is a singleton, later changes to
     * that path do not move the database.
     */
    private DownloadSqliteHelper( Context context )
    {
        super(context, DownloadSharePreferanceManager.getCurrentDownloadPath()+File.separator+"ptgame"+File.separator+ "putaodb_download",
                null, 1);
        Debug.d(TAG + " construct");
    }

    public static DownloadSqliteHelper getInstance( Context context )
    {
        if (instance == null )
        {
            synchronized (lock)
            {
                if (instance == null )
                {
                    instance = new DownloadSqliteHelper(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Debug.d(TAG + " onCreate");
        Debug.d(TAG + " onCreate sql:" + "create table downloaddb ( _id INTEGER PRIMARY KEY, code VARCHAR(100), version INTEGER,url VARCHAR(200), total_size LONG, sign VARCHAR(100), status INTEGER, downloaded_size LONG, title VARCHAR(200), file_name VARCHAR(200), save_path TEXT,time LONG )");
        db.execSQL("create table downloaddb ( _id INTEGER PRIMARY KEY, code VARCHAR(100), version INTEGER,url VARCHAR(200), total_size LONG, sign VARCHAR(100), status INTEGER, downloaded_size LONG, title VARCHAR(200), file_name VARCHAR(200), save_path TEXT,time LONG )");
    }

    /**
     * Counts sqlite_master rows of type table named downloaddb. The return sits in finally, so the
     * method returns result (false on failure) even if something escapes the catch.
     */
    public boolean isTableExist( SQLiteDatabase db)
    {
        boolean result = false;
        String table_name = "downloaddb".trim();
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
        }finally {
            Debug.d(TAG+" ifTableExist table name:"+table_name+" ; exist result:"+result);
            return result;
        }
    }

    /**
     * Adds downloaddb to an open database only when it is missing, because onCreate runs only for
     * a new file.
     */
    public void createTable( SQLiteDatabase db )
    {
        if (!isTableExist(db))
        {
            db.execSQL("create table downloaddb ( _id INTEGER PRIMARY KEY, code VARCHAR(100), version INTEGER,url VARCHAR(200), total_size LONG, sign VARCHAR(100), status INTEGER, downloaded_size LONG, title VARCHAR(200), file_name VARCHAR(200), save_path TEXT,time LONG )");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Debug.d(TAG + " onUpgrade oldVersion:"+oldVersion+" newVersion:"+newVersion);
        // This branch does not run while the version is 1; a higher version discards every
        // download row. Exceptions from the drop or the create are printed and leave the schema as
        // it stands.
        if (oldVersion < newVersion)
        {
            try {
                db.execSQL("drop table if exists downloaddb");
                onCreate(db);
            }catch (Exception e )
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * A failed open or insert is only printed, so the caller cannot tell whether the row was
     * stored.
     */
    public void insert( String table, ContentValues values ){

        Debug.d(TAG + " insert table:"+table);
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.insert(table, null, values);
        }catch (Exception e )
        {
            e.printStackTrace();
        }
    }

    public int delete( String table, String whereClause, String[] whereArgs )
    {
        Debug.d(TAG + " delete table:"+table+" whereClause:"+whereClause);
        // -1 marks a failure to open the database or to delete, which is distinct from a result of
        // 0 rows matched.
        int deleteResult = -1;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            // "status" becomes "status =?", so whereArgs must hold exactly one value.
            deleteResult = db.delete(table, whereClause + " =?", whereArgs);
        }catch (Exception e)
        {
            e.printStackTrace();
        }finally{
            return deleteResult;
        }
    }


    /**
     * Uses the same single-column rule as delete; the count of updated rows is not returned, and
     * errors are only printed.
     */
    public void update( String table , ContentValues values, String whereClause, String[] whereArgs )
    {
        Debug.d(TAG + " update table:"+table+" whereClause:"+whereClause);
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.update(table, values, whereClause + " =? ", whereArgs);
        }catch (Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * selection is used as given. Returns null if opening or querying throws, so callers must
     * check for null and close the cursor.
     */
    public Cursor query( String table, String[] columns, String selection, String[] selectionArgs){
        Debug.d(TAG + " query table:"+table+" selection:"+selection);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
        }catch (Exception e )
        {
            e.printStackTrace();
        }finally{
            return cursor;
        }
    }

    /**
     * Works like query, but selection is a single column name compared with one argument, e.g.
     * "code" with {"abc"}; returns null on failure.
     */
    public Cursor queryEqual( String table, String[] columns, String selection, String[] selectionArgs){
        Debug.d(TAG + " update table:" + table + " selection:" + selection);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            cursor = db.query(table, columns, selection + " =?", selectionArgs, null, null, null);
        }catch (Exception e )
        {
            e.printStackTrace();
            cursor = null;
        }finally{
            return cursor;
        }
    }
}
