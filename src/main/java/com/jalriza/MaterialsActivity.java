/*
 * Opens the materials form and fills its unit-of-measure and warehouse spinners from the active
 * rows of INVUnitMeasure and INVWarehouse, each sorted by _id. Each cursor is turned into a KeyVal
 * array by Util.makeKeyValsFromCursor using the _id and Description columns, then closed before
 * the next query runs. The spinner adapters display each KeyVal through its toString.
 */
package com.jalriza;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalriza.serverdata.DataService;

public class MaterialsActivity extends Activity
{
	private SQLiteDatabase db;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.materials_form);
	db = DataService.getReadableDatabase();
	
	
	EditText descriptionText = (EditText)findViewById(R.id.etInvoiceDescriptioni);
	Spinner spUnitMeasure = (Spinner)findViewById(R.id.spUnitMeasure);
	Spinner spWarehouse = (Spinner)findViewById(R.id.spWarehouse);
	Button btnSave = (Button)findViewById(R.id.btnSave);
	
	Cursor cursor = db.query("INVUnitMeasure", new String[] {"_id", "Description", "UnitCount"}, 
    		"IsActive = ?", new String[] {"1"}, null, null, "_id");
    // The array is built before the cursor is closed, so closing it does not empty the spinner.
    KeyVal[] keyVals = Util.makeKeyValsFromCursor(cursor, "_id", "Description");
    cursor.close();
    
   
    ArrayAdapter<KeyVal> unitAdapter = new ArrayAdapter<KeyVal>(this,android.R.layout.simple_spinner_item, keyVals);
	spUnitMeasure.setAdapter(unitAdapter);
    
    cursor = db.query("INVWarehouse", new String[] {"_id", "Description"}, 
    		"IsActive = ?", new String[] {"1"}, null, null, "_id");
    keyVals = Util.makeKeyValsFromCursor(cursor, "_id", "Description");
    cursor.close();
    
	ArrayAdapter<KeyVal> warehouseAdapter = new ArrayAdapter<KeyVal>(this,android.R.layout.simple_spinner_item, keyVals);
	spWarehouse.setAdapter(warehouseAdapter);
	}
	
}
