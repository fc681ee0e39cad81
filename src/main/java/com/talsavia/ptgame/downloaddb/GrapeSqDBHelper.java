/*
 * Owns the SQLite database named by GrapeDBMetadata and runs queries, inserts, deletes and updates
 * on its one table. getHelper keeps one lazily created instance, onCreate builds the table from
 * CREATE_TABLE, and onUpgrade drops and recreates it. Each method opens the database through
 * getReadableDatabase or getWritableDatabase, and the query methods return an open Cursor for the
 * caller to close.
 */
package com.talsavia.ptgame.downloaddb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talsavia.ptgame.downloadutil.GrapeHelper;

public class GrapeSqDBHelper extends SQLiteOpenHelper {
	private static final String TAG = "GrapeSqDBHelper";
	private static GrapeSqDBHelper mGrapeSqDBHelper = null;

	
	/**
	 * The context passed on the first call is the one kept. Later calls return the same instance
	 * whatever context they pass.
	 */
	public static GrapeSqDBHelper getHelper( Context mContext ){
	    if ( null != mGrapeSqDBHelper ){
			return mGrapeSqDBHelper;	
        } else{
			mGrapeSqDBHelper = new GrapeSqDBHelper(mContext);
			return mGrapeSqDBHelper;	
		}
	}
	
	private GrapeSqDBHelper( Context context ) {
		super( context, GrapeDBMetadata.DATABASE_DB_NAME, null, GrapeDBMetadata.DATABASE_DB_VERSION);
		GrapeHelper.pritLog(TAG + ":  GrapeSqDBHelper consturct:"  );		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		GrapeHelper.pritLog(TAG + ": onCreate ");
		
		db.execSQL(GrapeDBMetadata.CREATE_TABLE);
		GrapeHelper.pritLog(TAG + ": onCreate end");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		GrapeHelper.pritLog(TAG+ ":  GrapeSqDBHelper  oldversion:"  +oldversion + "; newversion" +newversion );		
		// When DATABASE_DB_VERSION is above the stored version, the table is dropped along with
		// every download row and then recreated empty.
		if( oldversion < newversion ){
			GrapeHelper.pritLog(TAG + ": onUpgrade oldversion:" + oldversion +  " newversion:" + newversion );
			
			db.execSQL( GrapeDBMetadata.DROP_TABLE + GrapeDBMetadata.DATABASE_TABLE_NAME );
			
			onCreate( db );
		}
		
	}
		
	public Cursor query(){
		GrapeHelper.pritLog(TAG+ " query" );
		SQLiteDatabase db  = getReadableDatabase();
		return db.query( 
				GrapeDBMetadata.DATABASE_TABLE_NAME, 
				null, 
				null, 
				null, 
				null, 
				null, 
				null );
	}
	
	/**
	 * columns names one column compared for equality. Example: "code" with {"x"} selects rows
	 * whose code is 'x'. selectionArgs supplies the single placeholder.
	 */
	public Cursor query( String columns, String[] selectionArgs ){
		GrapeHelper.pritLog(TAG+ " query columns :" + columns.toString() + "  selectionArgs: " + selectionArgs.toString()  );
		SQLiteDatabase db  = getReadableDatabase();
		Cursor cor =  db.query( 
				GrapeDBMetadata.DATABASE_TABLE_NAME, 
				null, 
				columns + " =? ", 
				selectionArgs, 
				null, 
				null, 
				null );
		GrapeHelper.pritLog(TAG+ " query  end" );
		return cor;
	}
	
	/**
	 * The two values are bound in order to the two placeholders, code first and then version as
	 * text.
	 */
	public Cursor queryByCodeVersion( String code, int version ){
		GrapeHelper.pritLog(TAG + " queryByCodeVersion" + " code:" + code + "  ; version: " + version );
		SQLiteDatabase db  = getReadableDatabase();
		String[] selectionArgs =  new String[]{ code, String.valueOf(version) };
		Cursor cor =  db.query( 
				GrapeDBMetadata.DATABASE_TABLE_NAME, 
				null, 
				GrapeDBMetadata.COLUMN_CODE + " =? and " + GrapeDBMetadata.COLUMN_VERSION + " =? ", 
				selectionArgs, 
				null, 
				null, 
				null );
		GrapeHelper.pritLog(TAG+ " queryByCodeVersion end" + " code:" + code + "  ; version: " + version );
		return cor;
	}	
	
	
	/**
	 * Works like query but with !=. Example: download_status with {"9"} returns rows in any other
	 * state. Under SQL rules, rows whose value is NULL are not returned either.
	 */
	public Cursor queryNotEqual( String columns, String[] selectionArgs ){
		GrapeHelper.pritLog(TAG+ " query columns :" + columns.toString() + "  selectionArgs: " + selectionArgs.toString()  );
		SQLiteDatabase db  = getReadableDatabase();
		Cursor cor =  db.query( 
				GrapeDBMetadata.DATABASE_TABLE_NAME, 
				null, 
				columns + " !=? ", 
				selectionArgs, 
				null, 
				null, 
				null );
		GrapeHelper.pritLog(TAG+ " query  end" );
		return cor;
	}
		
	public long insert( ContentValues values ){
		GrapeHelper.pritLog(TAG+ " insert" );
		SQLiteDatabase db;
		db = getWritableDatabase();
		// Returns the new row id, or -1 when SQLiteDatabase.insert fails.
		long rowid = db.insert(GrapeDBMetadata.DATABASE_TABLE_NAME, null, values);
		GrapeHelper.pritLog(TAG + " insert end rowid = " + rowid );
		return rowid;
	}
	
	/**
	 * Returns the number of rows deleted, which is 0 when none match.
	 */
	public int remove( String columns, String[] selectionArgs ){
		GrapeHelper.pritLog(TAG+ " remove" );
		SQLiteDatabase db;
		db = getWritableDatabase();
		int removeid = db.delete(GrapeDBMetadata.DATABASE_TABLE_NAME,
				columns + " =?", 
				selectionArgs);
		GrapeHelper.pritLog(TAG + " remove end removeid:" + removeid );
		return removeid;
	}	
	
    /**
     * Returns the number of rows changed. Only the columns present in values are overwritten.
     */
    public  synchronized  int update( ContentValues values,String columns, String[] selectionArgs ){
		SQLiteDatabase db;
		 db = getWritableDatabase();
		return db.update(GrapeDBMetadata.DATABASE_TABLE_NAME, 
				values,
				 columns + " =? " ,
		         selectionArgs);
	}
    
		
}
