/*
 * Holds the company's default asset, income and expense account IDs, read from the first row of
 * the MICCompanyPref table. Guice creates it as a singleton and passes in the writable database.
 * The constructor loads the row straight away, so the getters return the values loaded at
 * construction time.
 */
package com.jalriza.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class MICCompanyPref extends ModelObject {

	@DatabaseField(name = "InvDefQBAssetAcctID")
	protected long invDefQBAssetAcctId;

	@DatabaseField(name = "InvDefQBIncomeAcctID")
	protected long invDefQBIncomeAcctId;

	@DatabaseField(name = "InvDefQBExpenseAcctID")
	protected long invDefQBExpenseAcctId;

	@Override
	protected String getTableName() {
		return "MICCompanyPref";
	}

	@Inject
	public MICCompanyPref(SQLiteDatabase writableDatabase) {
		setDb(writableDatabase);
		// A ModelObjectException during loading is swallowed, so construction still succeeds. An
		// empty table likewise leaves the IDs at 0.
		try {
			loadFirstRecord();
		} catch (ModelObjectException e) {
		}
	}
	
    public long getInvDefQBAssetAcctID(){
    	return invDefQBAssetAcctId;
    }
    
    public long getInvDefQBIncomeAcctID(){
    	return invDefQBIncomeAcctId;
    }
    
    public long getInvDefQBExpenseAcctID(){
    	return invDefQBExpenseAcctId;
    }

	protected void loadFirstRecord() throws ModelObjectException {
		// The query has no filter and no ordering, so the row used is whichever one the database
		// returns first.
		Cursor cr = this.m_db.query(getTableName(), null, null, null, null,
				null, null);
		try {
			if (cr.getCount() > 0) {
				cr.moveToFirst();
				this.inflate(cr);
				setEntityStatus(ModelObject.NOT_CHANGED);
			}
		} finally {
			cr.close();
		}
	}
}
