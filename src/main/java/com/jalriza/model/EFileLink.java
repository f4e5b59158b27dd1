/*
 * Models a row of the "EFileLink" table, which ties a file path and subject to a transaction by
 * type and ID and carries an attached flag. Each setter passes the column name and new value to
 * updateValueForEdit before assigning the field. The in-memory File has no @DatabaseField and its
 * setter records no edit. Instances made through createFileLink or createInstance are bound to the
 * writable database from DataService.
 */
package com.jalriza.model;

import com.jalriza.serverdata.DataService;

import java.io.File;

public class EFileLink extends ModelObject implements ModelObject.Synchronized {

	/**
	 * Returned by getTableName, so every row this class reads or writes belongs to this table.
	 */
	private static final String TABLE_NAME = "EFileLink";

	@DatabaseField(name = "TransType")
	protected String transType;

	@DatabaseField(name = "FilePath")
	protected String filePath;

	@DatabaseField(name = "IsAttached")
	protected boolean isAttached;

	@DatabaseField(name = "TransID")
	protected long transId;

	@DatabaseField(name = "Subject")
	protected String subject;

	protected File file = null;

	/**
	 * Returns the same database-bound instance as createFileLink.
	 */
	public static ModelObject createInstance() {
		return EFileLink.createFileLink();
	}
	
	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * The database is attached before the object is returned, so callers can edit it at once.
	 */
	public static EFileLink createFileLink() {
		EFileLink file = new EFileLink();
		file.setDb(DataService.getWritableDatabase());
		return file;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		// Each string here must equal the column name in the matching annotation; renaming a
		// column means changing both places.
		this.updateValueForEdit("TransType", transType);
		this.transType = transType;
	}

	public long getTransID() {
		return transId;
	}

	public void setTransID(long transID) {
		// The long ID is passed on unchanged as the new value for TransID.
		this.updateValueForEdit("TransID", transID);
		this.transId = transID;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filepath) {
		this.updateValueForEdit("FilePath", filepath);
		this.filePath = filepath;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.updateValueForEdit("Subject", subject);
		this.subject = subject;
	}

	public boolean isAttached() {
		return isAttached;
	}

	public void setIsAttached(boolean isAttached) {
		// The flag is recorded as a boolean value, not as text.
		this.updateValueForEdit("IsAttached", isAttached);
		this.isAttached = isAttached;
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	public File getFile() {
		return this.file;
	}
	
}
