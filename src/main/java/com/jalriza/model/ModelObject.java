/*
 * Maps Java objects onto SQLite rows by reflection: inflate reads fields tagged with
 * @DatabaseField from a query cursor, and contentValues turns non-null field values into
 * ContentValues for an insert. Subclasses supply the table name and, optionally, a field-to-column
 * map, while the base class adds the shared _id key and the SQLiteDatabase handle, which Guice
 * injects through setDb. Edits are tracked in m_changedValues together with a status code, so
 * getChangedContentValues can build a partial update holding only the changed columns plus the
 * key. The static finders create instances through the application's injector, so each result has
 * its database before it is filled from the cursor.
 */
package com.jalriza.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalriza.FieldOneApplication;
import com.jalriza.serverdata.DataService;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.application.RoboApplication;

public class ModelObject {

	/**
	 * Empty marker interface; classes implement it only as a type tag, as PartCF does.
	 */
	static public interface Synchronized {

	}

	/**
	 * Status codes kept in m_status: the constructor sets NEW, loads and edit resets set
	 * NOT_CHANGED, and updateValueForEdit sets CHANGED.
	 */
	static Integer NOT_IN_DB = 0;
	static Integer NEW = 1;
	static Integer NOT_CHANGED = 2;
	static Integer CHANGED = 3;
	static Integer DELETE = 4;

	/**
	 * Starts at 0, but the constructor replaces it with NEW.
	 */
	protected Integer m_status = 0;
	/**
	 * Recorded edits keyed by the name later used as the column; getChangedContentValues turns
	 * them into the update set, and startEdit and endEdit replace the map with an empty one.
	 */
	protected Map<String, Object> m_changedValues = new HashMap<String, Object>();

	public ModelObject() {
		setEntityStatus(NEW);
	}

	public Integer getEntityStatus() {
		return m_status;
	}

	public void setEntityStatus(Integer m_status) {
		this.m_status = m_status;
	}

	/**
	 * Every query and write on this object goes through this handle, so it must be set by
	 * injection or setDb before setPK, update, insert or findOneByColumn run.
	 */
	protected SQLiteDatabase m_db;

	public SQLiteDatabase getDB() {
		return m_db;
	}

	/**
	 * Guice calls this when the object is built through the injector, as the static finders do.
	 */
	@Inject
	public void setDb(SQLiteDatabase sqlDB) {
		m_db = sqlDB;
	}

	// Common Fields
	@DatabaseField(name = "_id")
	protected long _id;

	/**
	 * Column name used for key lookups, updates and findByID; deleteLocal and the server-id
	 * rewrite in the sync task use the literal _id instead.
	 */
	public String primaryKey() {
		return "_id";
	}

	public String getPK() {
		return String.valueOf(_id);
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}

	public void setPK(long id) throws ModelObjectException {
		setPK(String.valueOf(id));
	}

	/**
	 * Loads the row whose key column equals pk into this object and marks it NOT_CHANGED; with no
	 * match the object, status included, is left as it was, and the cursor is closed either way.
	 */
	public void setPK(String pk) throws ModelObjectException {
		Cursor cr = m_db.query(getTableName(), null, primaryKey() + " = ?",
				new String[] { pk }, null, null, null);
		if (cr.getCount() > 0) {
			cr.moveToFirst();
			inflate(cr);
			this.setEntityStatus(NOT_CHANGED);
		}
		cr.close();
	}

	/**
	 * Empty by default; each persisted subclass overrides it, as PartCF and PartCategory do.
	 */
	protected String getTableName() {
		return "";
	}

	/**
	 * Builds a bare ModelObject outside the injector, so the database is assigned by hand from
	 * DataService.
	 */
	public static ModelObject createInstance() {
		ModelObject obj = new ModelObject();
		obj.setDb(DataService.getWritableDatabase());
		return obj;
	}

	/**
	 * Collects the concrete class's own instance fields, skipping those prefixed m_, which hold
	 * bookkeeping rather than columns. Fields of an intermediate superclass are not included, and
	 * called on a bare ModelObject the result already contains _id.
	 */
	protected List<Field> getColumnFieldsWithoutID() {
		Field[] fields = getClass().getDeclaredFields();
		List<Field> columns = new ArrayList<Field>();
		for (Field field : fields) {
			if (!Modifier.isStatic(field.getModifiers())
					&& !field.getName().startsWith("m_")) {
				columns.add(field);
			}
		}
		return columns;
	}

	protected List<Field> getColumnFields() {

		List<Field> columns = getColumnFieldsWithoutID();

		// For a subclass, appends the base class's column fields; only _id passes the filter,
		// since the status constants are static and the rest start with m_. A bare ModelObject
		// skips this step, so _id is not listed twice.
		if (!getClass().equals(ModelObject.class)) {
			Field[] fields = ModelObject.class.getDeclaredFields();

			for (Field field : fields) {
				if (!Modifier.isStatic(field.getModifiers())
						&& !field.getName().startsWith("m_")) {
					columns.add(field);
				}
			}
			return columns;
		} else {
			return columns;
		}
	}

	/**
	 * Null makes contentValues use each Java field name as the column name; a subclass may return
	 * a field-to-column map instead.
	 */
	protected HashMap<String, String> mappingMapForClass() {
		return null;
	}

	protected void inflate(Cursor cursor) {
		String typeString;
		Long currentIdValue;
		HashMap<Field, Long> entities = new HashMap<Field, Long>();

		for (Field field : getColumnFields()) {
			typeString = field.getType().getName();
			DatabaseField databaseField = field
					.getAnnotation(DatabaseField.class);
			if (databaseField != null) {
				String colName = databaseField.name();

				try {

					// A NULL column leaves the field at its current value rather than resetting
					// it.
					if (!(cursor.isNull(cursor.getColumnIndex(colName)))) {

						if (typeString.equals("long")) {

							field.setLong(
									this,
									cursor.getLong(cursor
											.getColumnIndex(colName)));

						} else if (typeString.equals("java.lang.String")) {
							String val = cursor.getString(cursor
									.getColumnIndex(colName));
							// The literal text null is treated the same as a missing value.
							if (val == null || val.equals("null")) {
								val = null;
							}
							field.set(this, val);

						} else if (typeString.equals("double")) {
							field.setDouble(this,
									cursor.getDouble(cursor.getColumnIndex(colName)));

						} else if (typeString.equals("boolean")) {

							// Booleans are stored as text, so getBoolFromString decides what
							// counts as true.
							field.setBoolean(
									this,
									getBoolFromString(cursor.getString(cursor
											.getColumnIndex(colName))));

						} else if (typeString.equals("[B")) {
							field.set(
									this,
									cursor.getBlob(cursor
											.getColumnIndex(colName)));

						} else if (typeString.equals("int")) {
							field.setInt(this,
									cursor.getInt(cursor.getColumnIndex(colName)));

						} else if (typeString.equals("java.lang.Integer")) {
							field.set(this,
									cursor.getInt(cursor.getColumnIndex(colName)));

						} else if (typeString.equals("float")) {
							field.setFloat(this,
									cursor.getFloat(cursor.getColumnIndex(colName)));

						} else if (typeString.equals("short")) {
							field.setShort(this,
									cursor.getShort(cursor.getColumnIndex(colName)));

						} else if (typeString.equals("java.sql.Timestamp")) {
							
							// The column holds the text that contentValues writes, e.g. "2024-03-01 09:30:00.0".
							field.set(this, Timestamp.valueOf(cursor.getString(cursor.getColumnIndex(colName))));
							
						} else if (field.getType().getSuperclass() == ModelObject.class) {
							// A field whose type directly extends ModelObject holds a reference,
							// and the column carries the referenced row's id: 12 is queued and
							// loaded below, while 0 or a negative id sets the field to null.
							currentIdValue = cursor.getLong(cursor.getColumnIndex(colName));
						
							if (currentIdValue > 0){
								entities.put(field, currentIdValue);
							} else {
								field.set(this, null);
							}
							
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Referenced entities are loaded after all plain columns are set
		for (Field f : entities.keySet()) {
			try {
				// findByID queries the field type's table with this object's primaryKey() column;
				// if no row matches, the field still gets a new, unfilled instance rather than
				// null.
				f.set(this, findByID((Class<? extends ModelObject>) f.getType(), entities.get(f)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * True only for 1 or true in any letter case; null, 0, yes or any other text give false.
	 */
	protected boolean getBoolFromString(String value) {
		return (value != null && (value.equalsIgnoreCase("1") || value
				.equalsIgnoreCase("true")));
	}	

	/**
	 * Builds the full column set from non-null field values, as used for inserts. Most values are
	 * written as text, booleans become 1 or 0, byte arrays stay blobs and reference fields are
	 * left out; a field that fails to read is printed and skipped.
	 */
	public ContentValues contentValues() {
		
		ContentValues cv = new ContentValues();
		
		String colName;
		String typeString;
		Object fValue;

		HashMap<String, String> mapping = mappingMapForClass();

		for (Field field : getColumnFields()) {

			try {

				fValue = field.get(this);

				if (fValue != null) {

					typeString = field.getType().getName();

					// The column name comes from mappingMapForClass when it lists the field,
					// otherwise from the Java field name, not from the @DatabaseField name that
					// inflate reads.
					if (mapping != null && mapping.containsKey(field.getName())) {
						colName = mapping.get(field.getName());
					} else {
						colName = field.getName();
					}

					if (typeString.equals("long")) {
						// Zero long and double values are omitted, so a new object with _id 0 and
						// itemType 2 yields only itemType = 2, with no _id entry.
						if (((Long)fValue) != 0) {
							cv.put(colName, String.valueOf((Long) fValue));
						}

					} else if (typeString.equals("java.lang.String")) {

						cv.put(colName, (String) fValue);

					} else if (typeString.equals("double")) {
						
						if (((Double)fValue) != 0) {
							cv.put(colName, String.valueOf((Double) fValue));
						}

					} else if (typeString.equals("boolean")) {
						if ((Boolean) fValue) {
							cv.put(colName, "1");
						} else {
							cv.put(colName, "0");
						}

					} else if (typeString.equals("[B")) {
						cv.put(colName, (byte[]) fValue);

					} else if (typeString.equals("int") || typeString.equals("java.lang.Integer")) {
						cv.put(colName, ((Integer)fValue).toString());

					} else if (typeString.equals("float")) {
						cv.put(colName, String.valueOf((Float) fValue));

					} else if (typeString.equals("short")) {
						cv.put(colName, String.valueOf((Short) fValue));

					} else if (typeString.equals("java.sql.Timestamp")) {
						
						cv.put(colName, ((Timestamp)fValue).toString());
						
					} else if (field.getType().getSuperclass() == ModelObject.class) {

					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return cv;
	}

	protected String convertFieldToString() {
		return "";
	}

	/**
	 * Begins tracking by clearing recorded changes and marking the object NOT_CHANGED; it always
	 * returns true.
	 */
	public boolean startEdit() {
		m_changedValues = new HashMap<String, Object>();
		setEntityStatus(NOT_CHANGED);
		return true;
	}

	/**
	 * Marks the object CHANGED and stores the value under the given key, which
	 * getChangedContentValues uses as the column name, so setters pass column names.
	 */
	protected void updateValueForEdit(String field, Object value) {
		setEntityStatus(CHANGED);
		m_changedValues.put(field, value);
	}

	/**
	 * Same reset as startEdit: the recorded changes are dropped, not written.
	 */
	public void endEdit() {
		m_changedValues = new HashMap<String, Object>();
		setEntityStatus(NOT_CHANGED);
	}

	/**
	 * Sets a field declared on the concrete class by its Java name and records the change under
	 * that same name. A missing or inaccessible field, or a value of the wrong type, returns false
	 * and records nothing.
	 */
	public boolean editField(String field, Object value) {
		try {
			Field f = this.getClass().getDeclaredField(field);
			f.set(this, value);
		} catch (Exception ex) {
			return false;
		}
		updateValueForEdit(field, value);
		return true;
	}

	/**
	 * Returns null unless the object is CHANGED with at least one recorded value. Otherwise it
	 * holds the primary key plus each value as text or SQL NULL; for example _id 7 after
	 * setPartNumber with A1 gives _id = 7 and PartNumber = A1.
	 */
	public ContentValues getChangedContentValues() {
		ContentValues cv = null;

		if (getEntityStatus() == CHANGED && !m_changedValues.isEmpty()) {
			cv = new ContentValues();

			cv.put(primaryKey(), getPK());

			Object valueField;

			for (String key : m_changedValues.keySet()) {
				valueField = m_changedValues.get(key);
				if (valueField != null) {
					// Booleans as "1"/"0", as contentValues writes them
					cv.put(key, valueField instanceof Boolean ? ((Boolean) valueField ? "1" : "0") : valueField.toString());
				} else {
					cv.putNull(key);
				}
			}
		}

		return cv;
	}

	/**
	 * Writes cv to the row matching this object's key; true when at least one row was changed.
	 */
	public boolean update(ContentValues cv) {
		int count = m_db.update(getTableName(), cv, primaryKey() + " = ?",
				new String[] { getPK() });
		return (count > 0);
	}

	/**
	 * Adopts the returned row id as _id; SQLiteDatabase.insert returns -1 on failure, and that
	 * value is stored as well.
	 */
	public long insert(ContentValues cv) {
		long newId = m_db.insert(getTableName(), null, cv);
		setId(newId);
		return newId;
	}

	/**
	 * Deletes by the _id column directly rather than through primaryKey(); true when a row was
	 * removed.
	 */
	public boolean deleteLocal() {
		int count = m_db.delete(getTableName(), "_id = ?",
				new String[] { String.valueOf(_id) });
		return (count > 0);
	}
	
	/**
	 * Returns null while the id is 0, otherwise an open cursor over this object's row, which the
	 * caller must close.
	 */
	public Cursor getCursorToCurrentObject() {
		
		Cursor cursor = null;
		
		if (getId() != 0) {
			
			cursor = m_db.query(getTableName(), null,
							primaryKey() + " = ?", new String[] { getPK() },
							null, null, null);
		}
		
		return cursor;
		
	}

	/**
	 * An instance method, so the query uses this object's database handle and primaryKey() column
	 * name, applied to the table of type.
	 */
	public <T extends ModelObject> T findByID(Class<T> type, long id)
			throws ModelObjectException {
		return findOneByColumn(type, primaryKey(), String.valueOf(id));
	}

	/**
	 * Builds a type instance through the injector and fills it from the first row where column
	 * equals value, marking it NOT_CHANGED. If the injector fails the result is null; if no row
	 * matches, the new instance comes back unfilled with status NEW. The query runs on this
	 * object's database, not the new instance's.
	 */
	public <T extends ModelObject> T findOneByColumn(Class<T> type, String column, String value) {
		T entity = null;

		try {
			entity = ModelObject.getInjector().getInstance(type);
		} catch (Exception ex) {

		}

		if (entity != null) {
			Cursor cr = m_db.query(entity.getTableName(), null, column + " = ?", new String[] { value }, null, null, null);
							
			if (cr.getCount() > 0) {
				cr.moveToFirst();
				entity.inflate(cr);
				entity.setEntityStatus(NOT_CHANGED);
			}
			cr.close();
		}
		
		return entity;
	}

	/**
	 * Fills an injected instance from the first matching row. Unlike findOneByColumn it leaves the
	 * status at NEW, and with no rows the unfilled instance is still returned; only a failed
	 * injection gives null.
	 */
	public static <T extends ModelObject> T findOne(Class<T> type,
			String whereClause, String[] whereArgs, String groupBy,
			String having, String orderBy) {

		T entity;

		try {
			entity = ModelObject.getInjector().getInstance(type);
		} catch (Exception ex) {
			return null;
		}

		Cursor c = entity.getDB().query(entity.getTableName(), null,
				whereClause, whereArgs, groupBy, having, orderBy);

		try {
			c.moveToFirst();
			entity.inflate(c);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		c.close();

		return entity;
	}

	/**
	 * Returns null only when the injector cannot build type; otherwise a list, possibly empty,
	 * with one injected and filled instance per row, each left at NEW. The first instance only
	 * supplies the table name and database, and an exception while reading stops the loop and
	 * returns the rows collected so far.
	 */
	public static <T extends ModelObject> List<T> find(Class<T> type,
			String whereClause, String[] whereArgs, String groupBy,
			String having, String orderBy) {

		T entity;
		List<T> toRet = null;

		try {
			entity = ModelObject.getInjector().getInstance(type);
		} catch (Exception ex) {
			return toRet;
		}

		toRet = new ArrayList<T>();

		Cursor c = entity.getDB().query(entity.getTableName(), null,
				whereClause, whereArgs, groupBy, having, orderBy);

		try {
			while (c.moveToNext()) {
				entity = ModelObject.getInjector().getInstance(type);
				entity.inflate(c);
				toRet.add(entity);
			}
		} catch (Exception e) {

		}
		
		c.close();

		return toRet;
	}

	public static <T extends ModelObject> List<T> find(Class<T> type,
			String whereClause, String[] whereArgs) {
		return find(type, whereClause, whereArgs, null, null, null);
	}

	public static <T extends ModelObject> List<T> findByColumn(Class<T> type,
			String column, String value) {
		// The column name is formatted into the SQL, while value is bound as a parameter.
		return find(type, String.format("%s = ?", column), new String[] { value });
	}

	public static <T extends ModelObject> List<T> findAll(Class<T> type) {
		return find(type, null, null);
	}

	/**
	 * The application context must be a RoboApplication, or every injector-based finder fails.
	 */
	public static Injector getInjector() {
		return ((RoboApplication) FieldOneApplication.getContext())
				.getInjector();
	}

}
