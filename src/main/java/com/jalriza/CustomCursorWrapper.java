/*
 * Wraps a query cursor and records a type code for each column of one table, read from that
 * table's CREATE statement stored in sqlite_master. The constructor fills that list once, before
 * any caller can use the wrapper, so getType answers from it without touching the database again.
 */
package com.jalriza;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomCursorWrapper extends CursorWrapper {
	private SQLiteDatabase db;
	private String tableName;
	private ArrayList<Integer> columnTypeMap = new ArrayList<Integer>();
	
	public final static int FIELD_TYPE_STRING = 1;
	public final static int FIELD_TYPE_INTEGER = 2;
	public final static int FIELD_TYPE_FLOAT = 3;
	public final static int FIELD_TYPE_BLOB = 4;
	public final static int FIELD_TYPE_BOOLEAN = 5;
	public final static int FIELD_TYPE_NULL = 6;
	
	public CustomCursorWrapper(SQLiteDatabase db, Cursor cursor, String tablename) {
		super(cursor);
		this.db = db;
		tableName = tablename;
		defineColumnTypes();
	}
	
	/**
	 * Takes the text between the first opening parenthesis and the next closing one, splits it on
	 * commas, and maps each definition's second word to a type code; for example "_id INTEGER,
	 * Name TEXT, Paid BOOLEAN" gives INTEGER, STRING, BOOLEAN. A declared type not in the list
	 * becomes FIELD_TYPE_NULL, and nothing is added when no table row matches.
	 */
	private void defineColumnTypes() {
		Cursor cursor = db.query("sqlite_master", 
								new String[] {"sql"},
								" tbl_name = ? ",
								new String[] {tableName},
								null,
								null,
								null);
		if (cursor.moveToFirst()) {
			String create_sql = cursor.getString(0);
			Pattern pattern = Pattern.compile("\\((.*?)\\)");
			 Matcher matcher = pattern.matcher(create_sql);
			 if (matcher.find()) {
				 StringTokenizer tokenizer = new StringTokenizer(matcher.group(1), ",");
				 while (tokenizer.hasMoreTokens()) {
					 String result = tokenizer.nextToken().trim();
					 String[] words = result.split("\\s+");
					 int type = FIELD_TYPE_NULL;
					 if ("INTEGER".equals(words[1].trim()))
						 type = FIELD_TYPE_INTEGER;
					 else if ("TEXT".equals(words[1].trim()))
						 type = FIELD_TYPE_STRING;
					 else if ("REAL".equals(words[1].trim()))
						 type = FIELD_TYPE_FLOAT;
					 else if ("BLOB".equals(words[1].trim()))
						 type = FIELD_TYPE_BLOB;
					 else if ("BOOLEAN".equals(words[1].trim()))
						 type = FIELD_TYPE_BOOLEAN;
					 
					 columnTypeMap.add(type);
				 }
			 }
		}
		cursor.close(); 
	}
	
	public String getTableName() {
		return tableName;
	}
	
	/**
	 * Positions follow the order of definitions in the CREATE statement, and an index past the
	 * parsed count makes ArrayList.get throw.
	 */
	public int getType(Integer columnIndex) {
		return columnTypeMap.get(columnIndex);
	}
}
