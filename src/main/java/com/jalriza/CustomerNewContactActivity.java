/*
 * Shows a form for a new contact. On Save it inserts the contact as a row in ARCustomer and opens
 * CustomerDirectoryDetailActivity for the new row id. Name, company and bill-address columns are
 * derived from the form fields. Phone, mobile, alt phone, email and website are stored as empty
 * strings.
 */
package com.jalriza;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalriza.serverdata.DataService;

public class CustomerNewContactActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_add_contact);
		
		final EditText editFirstName = (EditText) findViewById(R.id.editFirstName);
		final EditText editLastName = (EditText) findViewById(R.id.editLastName);
		final EditText editCompanyName = (EditText) findViewById(R.id.editCoName);
		final EditText editStreet1 = (EditText) findViewById(R.id.editStreet1);
		final EditText editStreet2 = (EditText) findViewById(R.id.editStreet2);
		final EditText editCity = (EditText) findViewById(R.id.editCity);
		final EditText editState = (EditText) findViewById(R.id.editState);
		final EditText editZip = (EditText) findViewById(R.id.editZip);
		
		Button btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is shown and dismissed within this one click handler, around an
				// insert that runs synchronously.
				ProgressDialog pd = ProgressDialog.show(CustomerNewContactActivity.this,"","Saving Contact ...",true);
				
				// Capture the Contact into the ARCustomer Table
				SQLiteDatabase db = DataService.getReadableDatabase();
				ContentValues initValues = new ContentValues();
				initValues.put("FirstName",editFirstName.getText().toString());
				initValues.put("LastName",editLastName.getText().toString());
				// CustName is stored as "Last, First"; for example, first "Ann" and last "Lee"
				// give "Lee, Ann", and Addr1 becomes "Ann Lee". The two street fields therefore go
				// to Addr2 and Addr3.
				initValues.put("CustName",editLastName.getText().toString() + ", " + editFirstName.getText().toString());
				initValues.put("CompanyName",editCompanyName.getText().toString());
				initValues.put("BillAddress_Addr1",editFirstName.getText().toString() + " " + editLastName.getText().toString());
				initValues.put("BillAddress_Addr2",editStreet1.getText().toString());
				initValues.put("BillAddress_Addr3",editStreet2.getText().toString());
				initValues.put("BillAddress_City",editCity.getText().toString());
				initValues.put("BillAddress_State",editState.getText().toString());
				initValues.put("BillAddress_PostalCode",editZip.getText().toString());
				initValues.put("Phone","");
				initValues.put("Mobile","");
				initValues.put("AltPhone","");
				initValues.put("Email","");
				initValues.put("WebSite","");
				// insert returns the new rowid, or -1 on failure. Even -1 is passed on, and the
				// detail screen then finds no row, shows its error and finishes.
				long newID = db.insert("ARCustomer", null, initValues);
				Log.d("FO","Saved Contact into ARCustomer - ID = " + newID);

				pd.dismiss();
				
	    		// Now that the Contact has been saved, go to the contact detail
	    		Intent i = new Intent(getApplicationContext(),CustomerDirectoryDetailActivity.class);
	        	// Passed as a long to match getLong("id") in the detail screen.
	        	i.putExtra("id", newID);
	        	startActivityForResult(i,0);
			}
		});
	}
}
