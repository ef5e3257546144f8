/*
 * Base for rows kept in SQLite. Subclasses supply Create, Delete and Update against a database. A
 * row built from a Cursor takes its id from the _id column when that column is present.
 */
package se.obvonia.android.helpers.DB.Models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;

public abstract class DBItem implements Serializable {
	
	public static final String COLUMN_ROW_ID 	    = "_id";
	
	/**
	 * -1 marks an item not yet stored, or one read without an _id column.
	 */
	public long id 		                    = -1;

	
	
	public DBItem() {
		this.id = -1;
	}
	
	public DBItem(Cursor c) {
		int index;
		
        if((index = c.getColumnIndex(COLUMN_ROW_ID)) != -1)
        	this.id = c.getLong(index);
	}
	
	
	
	public long getTime() {
		return System.currentTimeMillis();
	}
	
	
	public long CreateSingleTable(SQLiteDatabase db) {
		return -1;
	}
		
	public void Create(ContentValues values) {}
	
	public abstract long Create(SQLiteDatabase db);
	
	public int DeleteSingleTable(SQLiteDatabase db) {
		return 0;
	}
	
	public abstract int Delete(SQLiteDatabase db);
	
	public abstract int Update(SQLiteDatabase db);
	
}
