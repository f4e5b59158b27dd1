/*
 * Presents a form dialog for adding a material line to a work order or editing an existing one,
 * and hands the entered values to a MaterialsDialogListener instead of writing them itself. The
 * edit constructor reads one ESvcOrderTrans row into fields, onCreate copies those fields into
 * views and fills the unit, warehouse and technician spinners from active lookup rows, and onClick
 * reads the views back, validates them and calls the listener. Description, quantity and warehouse
 * changes re-run validateData through buttonEnable to toggle the Save button. Pricing fields
 * appear only in edit mode, and invoiced parts or parts created by another user without the needed
 * right are flagged in onCreate and refused on save.
 */
package com.jalriza.controller.workorder;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.DBUtil;
import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.customfields.CustomField;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import com.jalriza.widget.HorizontalNumberPicker;
import com.jalriza.widget.NumberPickerFormat;
import com.jalriza.widget.customfield.DateTimeField;
import com.jalriza.widget.customfield.TextField;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Materials Dialog. A popup dialog to add or edit a material of a work order.
 * 
 */
public class MaterialsDialog extends Dialog implements View.OnClickListener, TextWatcher, DatePicker.OnDateChangedListener, AdapterView.OnItemSelectedListener {

	/**
	 * statement to query a single material row by its id
	 */

	private static final String MATERIAL_BY_ID_QUERY = "SELECT * FROM ESvcOrderTrans WHERE ESvcOrderTrans._id = ?";
	/**
	 * The US locale keeps the amount fields using '.' as decimal separator, so the text written
	 * into them can be read back by Float.parseFloat on save.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.US;	
	private Button btnSave, btnCancel;
	private String description = "";
	/**
	 * Default for a new material; onCreate splits 1.0 into a picker value of 1 and a decimal text
	 * of "0".
	 */
	private float quantity = (float) 1.0;
	/**
	 * Read from the Quantity column and shown read-only when the part is serialized; the editable
	 * quantity comes from TempQty instead.
	 */
	private float serializedQuantity = (float)0.0;
	private int unitMeasureID = 0;
	/**
	 * Zero means no technician; onCreate selects a spinner entry only when this is greater than
	 * zero.
	 */
	private int techID = 0;
	/**
	 * Stays 0 in add mode unless setWarehouseID is called, in which case isActiveWarehouse is true
	 * only if an active warehouse has _id 0.
	 */
	private int warehouseID = 0;
	private HorizontalNumberPicker npIntegerQty;
	private EditText etDecimalQty, etDescription, etDiscountAmt, etDiscountPct, etUnitSaleAmt,etUnitCost;
	private Spinner spUnitMeasure, spTechnician, spWarehouse;
	private DatePicker datePicker;
	private CheckBox chbxTaxable, chbxPrintable;
	private Calendar calendar;
    private String partSerialized;


	/** Custom field values (CF1..CF5) of the edited material **/
	private HashMap <String, String> customFieldData;
	/**
	 * Null in add mode; a positive value means the line is invoiced and onClick refuses to save
	 * it.
	 */
	private Integer invoiceID = null;
	private TextView partNumber;
	/**
	 * Only read when the DimensionsType feature is present; any non-zero value locks quantity and
	 * unit of measure.
	 */
	private Integer dimensionsType = null;
	/**
	 * Set in onCreate when the user lacks the right to modify parts created by someone else;
	 * onClick then refuses to save.
	 */
	private boolean modifyPartsFromOtherUsersRestricted = false;

	/** Listener for saving the data. */
	protected MaterialsDialogListener listener;
	/** Key vals for the unit measure spinner. */
	private KeyVal[] unitMeasureKeyVals;
	/** Key vals for the unit counts, in the same order as the unit measure spinner. */
	private KeyVal[] unitCountKeyVals;
	/** Key vals for the tech spinner. */
	private KeyVal[] techKeyVals;
	/** Key vals for the warehouse spinner. */
	private KeyVal[] warehouseKeyVals;
	/** System SimpleDateFormat to parse creation/modification dates from the database */
	static final SimpleDateFormat sdf_system = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/** Local DB*/
	private SQLiteDatabase db;
	/** Material's cursor*/
	Cursor mcurs;
	/** Dialog mode, "ADD" or "EDIT" */
	private String mode;
	/**
	 * Loaded from the row in edit mode and overwritten from the pricing fields on save;
	 * discountPct is held as a fraction, so 0.25 means 25 percent.
	 */
	private float unitSaleAmt,discountAmt,discountPct,unitCost,unitTaxAmt,lineCostTotal,lineTaxTotal;
	private String taxable;
	private String printable;
	private double lineSaleTotal;
	private String partNumberValue = "";
	private String userCreated;
	private long partId;
	/**
	 * True only through the edit constructor; it decides whether the pricing views are looked up
	 * in onCreate and read in onClick.
	 */
	private boolean isUpdate=false;

	/**
	 * Create a new dialog for adding a material.
	 * 
	 * @param context
	 *            Context in which this dialog should be created.
	 */
	public MaterialsDialog(SQLiteDatabase db, Context context,
			MaterialsDialogListener listener) {
		// Add mode: the technician defaults to the logged-in employee and the entry date to now,
		// while quantity, description and warehouse keep their field defaults unless setters run
		// before the dialog is shown.
		super(context);
		this.listener = listener;
		this.techID = Config.getEmployeeId();
		this.calendar = Calendar.getInstance(); 
		this.db = db;
		this.mode = "ADD";
	}
	
	public MaterialsDialog(SQLiteDatabase db, Context context,
			MaterialsDialogListener listener,int id) {
		super(context);

		this.listener = listener;
		this.calendar = Calendar.getInstance();
		this.db = db;
		this.isUpdate=true;
		
		// The row is read with the database passed in, before onCreate later replaces db with the
		// shared readable database.
		mcurs = db.rawQuery(MATERIAL_BY_ID_QUERY, new String[] { "" + id });

		mcurs.moveToFirst();

		this.warehouseID = mcurs.getInt(mcurs.getColumnIndexOrThrow("WarehouseID"));
		// Every read in initFieldValues needs mcurs positioned on the row, so it has to run after
		// moveToFirst and before the cursor is closed below.
		initFieldValues();
		
		mcurs.close();

		// The mode is fixed here; validateData uses it to decide whether a warehouse selection is
		// required.
		this.mode = "EDIT";	
	}

    /**
     * Scans every active warehouse id and returns true on the first match with whId, false when
     * none matches.
     */
    private boolean isActiveWarehouse(int whId) {
        boolean result = false;
        // -1 is treated as no warehouse and skips the query.
        if (whId == -1) return result;

        Cursor allWarehouses = db.query("INVWarehouse",
                                        new String[] {"_id"},
                                        "IsActive = ?", new String[] {"1"},
                                        null, null, "_id");
        allWarehouses.moveToFirst();
        while(!allWarehouses.isAfterLast()) {
            int curWhId = allWarehouses.getInt(allWarehouses.getColumnIndexOrThrow("_id"));
            if (curWhId == whId) {
                result = true;
                break;
            }
            allWarehouses.moveToNext();
        }

        return result;
    }
	
	/**
	 * Copies the current mcurs row into the dialog fields so onCreate can fill the views later,
	 * after the cursor is already closed.
	 */
	private void initFieldValues(){
		this.description = Util.getCleanedStringFromCursor(mcurs,"InvoiceDesc");
		this.serializedQuantity = mcurs.getFloat(mcurs.getColumnIndexOrThrow("Quantity"));
		// TempQty is the editable quantity split between the number picker and the decimal field;
		// Quantity is only displayed for serialized parts.
		this.quantity = mcurs.getFloat(mcurs.getColumnIndexOrThrow("TempQty"));
		this.unitMeasureID = mcurs.getInt(mcurs.getColumnIndexOrThrow("UnitMeasureID"));
		this.techID = mcurs.getInt(mcurs.getColumnIndexOrThrow("TechID"));
		this.invoiceID = mcurs.getInt(mcurs.getColumnIndexOrThrow("InvoiceID"));
		this.unitSaleAmt = mcurs.getFloat(mcurs.getColumnIndexOrThrow("UnitSaleAmt"));
		this.discountAmt = mcurs.getFloat(mcurs.getColumnIndexOrThrow("DiscountAmt"));
		this.discountPct = mcurs.getFloat(mcurs.getColumnIndexOrThrow("DiscountPct"));
		this.unitCost = mcurs.getFloat(mcurs.getColumnIndexOrThrow("UnitCost"));
		this.unitTaxAmt = mcurs.getFloat(mcurs.getColumnIndexOrThrow("UnitTaxAmt"));
		this.taxable = mcurs.getString(mcurs.getColumnIndexOrThrow("Taxable"));
		this.lineCostTotal = mcurs.getFloat(mcurs.getColumnIndexOrThrow("LineCostTotal"));
		this.lineTaxTotal = mcurs.getFloat(mcurs.getColumnIndexOrThrow("LineTaxTotal"));
		this.lineSaleTotal = mcurs.getFloat(mcurs.getColumnIndexOrThrow("LineSaleTotal"));
		this.printable = mcurs.getString(mcurs.getColumnIndexOrThrow("Printable"));
		this.partSerialized = mcurs.getString(mcurs.getColumnIndexOrThrow("PartSerialized"));
		this.userCreated = mcurs.getString(mcurs.getColumnIndexOrThrow("UserCreated"));
		Cursor partCursor = null;
		try {
			// Looks up the part number in INVPartsCF by PartID; if no row matches, partNumberValue
			// keeps its previous value, "" by default.
			partId = mcurs.getLong(mcurs.getColumnIndex("PartID"));
			partCursor = db.query("INVPartsCF",
					new String[] { "PartNumber" },
					"_id = ?",
					new String[] { String.valueOf(partId) }, null, null, null);
			if (partCursor.moveToFirst()) {
				partNumberValue = partCursor.getString(partCursor.getColumnIndex("PartNumber"));
			}
		} finally {
			DBUtil.safeCloseCursor(partCursor);
		}
		// The DimensionsType column is read only when the compatibility check reports the feature,
		// so getColumnIndexOrThrow is not called for a column that may be absent.
		if(CompatibilityManager.isFeaturePresent("DimensionsType")){
            int dimTypeColIndex  = mcurs.getColumnIndexOrThrow("DimensionsType");
            this.dimensionsType = mcurs.getInt(dimTypeColIndex);
        }
		this.customFieldData = new HashMap<String, String>();
		String key,value;
		// Keys CF1 to CF5 match the field names onCreate gives the custom field widgets and the
		// keys of the map built on save.
		for (int i=1; i<=5; i++) {
			key = "CF"+i;
			value = mcurs.getString(mcurs.getColumnIndex(key));
		    customFieldData.put(key,value);
		}
		// EntryDate must follow the yyyy-MM-dd'T'HH:mm:ss pattern of sdf_system; if parsing fails,
		// the stack trace is printed and the calendar keeps the current time.
		try {
			Date d = sdf_system.parse(Util.getCleanedStringFromCursor(mcurs, "EntryDate"));
			this.calendar.setTime(d);
		} catch (ParseException pe) {
			pe.printStackTrace();
		}		
	}


    /**
     * Fills the warehouse spinner from active warehouses; when the current warehouse is active it
     * is preselected, otherwise the list is built with the extra "" argument and the selection is
     * left at the spinner's default.
     */
    private void populateWarehouseSpinner(boolean isActive) {
        Cursor c1 = db.query("INVWarehouse", new String[] { "_id",
                        "Description" }, "IsActive = ?",
                        new String[] { "1" }, null, null, "_id");
        if (isActive) {
            warehouseKeyVals = Util.makeKeyValsFromCursor(c1, "_id",
                            "Description");
        } else {
            // Current warehouse is not active: offer an empty entry
            warehouseKeyVals = Util.makeKeyValsFromCursor(c1, "_id",
                            "Description", "");
        }
        ArrayAdapter<KeyVal> warehouseAdapter = new ArrayAdapter<KeyVal>(getContext(),
                        android.R.layout.simple_spinner_item, warehouseKeyVals);
        warehouseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWarehouse.setAdapter(warehouseAdapter);
        // Without this selection in the inactive case, validateData in add mode sees whatever
        // entry is first, and onClick keeps warehouseID whenever the chosen entry's value is "".
        if (isActive) {
            spWarehouse.setSelection(getPositionFromArray(warehouseKeyVals, this.warehouseID));
        }
        c1.close();
    }
	
	/**
	 * These setters only take effect if called before the dialog is first shown, because onCreate
	 * copies the fields into the views.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	public void setUnitOfMeasure(int unitID) {
		this.unitMeasureID = unitID;
	}

	public void setWarehouseID(int warehouseID) {
		this.warehouseID = warehouseID;
	}
	
	/**
	 * Zero and null both count as not invoiced.
	 */
	public boolean hasInvoiceID() {
		return (invoiceID != null && invoiceID > 0);
	}
	
	public void setPartNumber(String partNumber) {
		partNumberValue = partNumber;
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.materials_form);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		// Users without full access to the cost right do not see the unit cost; the values are
		// still read on save since the views exist, only hidden.
		if (!ACL.canOpenRight("ViewCostAmount", ACL.ACLAccessRight.ACLFullAccess)) {
			findViewById(R.id.txUnitCost).setVisibility(View.GONE);
			findViewById(R.id.etUnitCost).setVisibility(View.GONE);
			findViewById(R.id.lnUnitCost).setVisibility(View.GONE);
		}

		if (!ACL.canOpenRight("ViewSaleAmount", ACL.ACLAccessRight.ACLFullAccess)) {
			findViewById(R.id.txDiscountAmt).setVisibility(View.GONE);
			findViewById(R.id.etDiscountAmt).setVisibility(View.GONE);
			findViewById(R.id.txDiscountPct).setVisibility(View.GONE);
			findViewById(R.id.lnDiscountPct).setVisibility(View.GONE);
			findViewById(R.id.txUnitSaleAmt).setVisibility(View.GONE);
			findViewById(R.id.etUnitSaleAmt).setVisibility(View.GONE);
			findViewById(R.id.lnUnitSaleAmt).setVisibility(View.GONE);
			findViewById(R.id.lnLineTaxTotal).setVisibility(View.GONE);
			findViewById(R.id.lnUnitTaxAmount).setVisibility(View.GONE);
		}		
		
		partNumber = (TextView) findViewById(R.id.partNumber);
		partNumber.setText(partNumberValue);
		
		etDescription = (EditText) findViewById(R.id.etInvoiceDescriptioni);
		etDescription.setText(description);
		Log.d("FO","Quantity = " + quantity);
		// The float is split on its decimal point: 3.25 becomes "3.25", so the picker gets 3 and
		// the decimal field gets "25"; onClick later joins them back as "3.25".
		StringTokenizer st = new StringTokenizer(quantity + "", ".");
		String intVal = st.nextToken();
		String decVal = st.nextToken();
		
		npIntegerQty = (HorizontalNumberPicker) findViewById(R.id.Picker1);
		npIntegerQty.setFormat(NumberPickerFormat.NUMERIC);
		Integer wholeQuantity = Integer.parseInt(intVal);
		npIntegerQty.setValue(wholeQuantity.doubleValue());
		
		etDecimalQty = (EditText) findViewById(R.id.etQuantity);
		etDecimalQty.setText(decVal);

		spUnitMeasure = (Spinner) findViewById(R.id.spUnitMeasure);
		// A non-zero dimensions type disables quantity and unit editing; the values are still read
		// on save.
		if ((dimensionsType != null) && (dimensionsType != 0)) {
		    npIntegerQty.setEnabled(false);
		    etDecimalQty.setEnabled(false);
		    spUnitMeasure.setEnabled(false);
		}
		spWarehouse = (Spinner) findViewById(R.id.spWarehouse);
		spWarehouse.setOnItemSelectedListener(this);
		spTechnician = (Spinner) findViewById(R.id.spTechnician);
		
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
		// Pricing views are only looked up in edit mode, so etUnitSaleAmt and the other pricing
		// fields stay null in add mode and onClick reads them only when isUpdate is true.
		if (isUpdate){
			NumberFormat nf =  new DecimalFormat();
			nf.setMaximumFractionDigits(2);
			etDiscountPct = (EditText) findViewById(R.id.etDiscountPct);
			// The stored fraction is shown as a percent, for example 0.25 shows as 25.0; onClick
			// divides by 100 again.
			etDiscountPct.setText(""+discountPct*100);
			
			etUnitSaleAmt = (EditText)findViewById(R.id.etUnitSaleAmt);
			etUnitSaleAmt.setText(String.format(DEFAULT_LOCALE, "%.2f", this.unitSaleAmt));
			
			etDiscountAmt = (EditText)findViewById(R.id.etDiscountAmt);
			etDiscountAmt.setText(String.format(DEFAULT_LOCALE,"%.2f", this.discountAmt));		

			etUnitCost = (EditText)findViewById(R.id.etUnitCost);
			etUnitCost.setText(String.format(DEFAULT_LOCALE,"%.2f", this.unitCost));				
					
			chbxTaxable = (CheckBox)findViewById(R.id.chbxTaxable);
			// Taxable and Printable are stored as strings where only "1" means checked; null or
			// any other value leaves the box unchecked.
			if ("1".equals(taxable)){
				chbxTaxable.setChecked(true);
			} else {
				chbxTaxable.setChecked(false);
			}
			
			chbxPrintable = (CheckBox)findViewById(R.id.chbxPrintable);
			if ("1".equals(printable)){
				chbxPrintable.setChecked(true);
			} else {
				chbxPrintable.setChecked(false);
			}
			// The totals are display-only text in US currency format and are not read back on
			// save.
			nf = NumberFormat.getCurrencyInstance(DEFAULT_LOCALE);			
			TextView tvUnitTaxAmt = (TextView)findViewById(R.id.tvUnitTaxAmt);
			tvUnitTaxAmt.setText(nf.format(this.unitTaxAmt));			
			
			TextView tvLineCostTotal = (TextView)findViewById(R.id.tvLineCostTotal);
			tvLineCostTotal.setText(nf.format(this.lineCostTotal));

			TextView tvLineTaxTotal = (TextView)findViewById(R.id.tvLineTaxTotal);
			tvLineTaxTotal.setText(nf.format(this.lineTaxTotal));
			
			TextView tvLineSaleTotal = (TextView)findViewById(R.id.tvLineSaleTotal);
			tvLineSaleTotal.setText(nf.format(this.lineSaleTotal));
			
		} else {
			// In add mode the whole pricing block is hidden and the listener gets the shorter save
			// call without pricing values.
			LinearLayout linearLayoutPricing = (LinearLayout) findViewById(R.id.LinearLayoutPricing);
			linearLayoutPricing.setVisibility(android.view.View.GONE);
		}

		btnSave = (Button) findViewById(R.id.btnSave);
		btnCancel = (Button) findViewById(R.id.btnCancel);

		// Get shared database
		db = DataService.getReadableDatabase();

		// Set up the unit measure adapter.
		Cursor c1 = db.query("INVUnitMeasure",
				new String[] { "_id", "Description", "UnitCount" },
				"IsActive = ?", new String[] { "1" }, null, null, "_id");

		// Both arrays come from the same cursor, so index i of each refers to the same unit;
		// onClick uses the spinner position to read both.
		unitMeasureKeyVals = Util.makeKeyValsFromCursor(c1, "_id", "Description");
		unitCountKeyVals = Util.makeKeyValsFromCursor(c1, "_id", "UnitCount");
		ArrayAdapter<KeyVal> unitMeasureAdapter = new ArrayAdapter<KeyVal>(getContext(),
				android.R.layout.simple_spinner_item, unitMeasureKeyVals);
		unitMeasureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spUnitMeasure.setAdapter(unitMeasureAdapter);
		// With no active units the spinner is disabled and onClick shows a warning instead of
		// saving.
		if (unitMeasureKeyVals.length == 0) {
			spUnitMeasure.setEnabled(false);
		} else if (unitMeasureID > 0) {
		    // getPositionFromArray falls back to position 0 when the id is not in the active list,
		    // so an inactive unit shows as the first unit.
		    spUnitMeasure.setSelection(getPositionFromArray(unitMeasureKeyVals, unitMeasureID));
		}
		c1.close();

        // The warehouse spinner must be populated before buttonEnable runs, because validateData
        // reads its selected item in add mode.
        boolean isActive = isActiveWarehouse(warehouseID);
        populateWarehouseSpinner(isActive);
		// Set up the tech adapter.
		c1 = db.query("EMPEmployeeCF", new String[] { "_id",
				"EmpName", "EmpCallName" }, "IsActive = ? AND IsTech = ?",
				new String[] { "1", "1" }, null, null, "EmpCallName");
		// Technicians are limited to active employees flagged as tech and sorted by call name, so
		// positions follow that order.
		techKeyVals = Util.makeKeyValsFromCursor(c1, "_id", "EmpCallName");
		ArrayAdapter<KeyVal> techAdapter = new ArrayAdapter<KeyVal>(getContext(), android.R.layout.simple_spinner_item,
				techKeyVals);
		techAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spTechnician.setAdapter(techAdapter);
		// An empty list disables the spinner; onClick then leaves techID as loaded or defaulted.
		if (techKeyVals.length == 0) {
			spTechnician.setEnabled(false);
		} else if (techID > 0) {
			Log.d("FO", "techID = " + techID + " getPositionFromArray " + getPositionFromArray(techKeyVals, techID));
			spTechnician.setSelection(getPositionFromArray(techKeyVals, techID));
		}
		c1.close();

		etDescription.addTextChangedListener(this);

		// The restriction applies only when the right is missing and the creator name, trimmed and
		// compared case-insensitively, differs from the current user; in add mode userCreated is
		// null, so it never applies.
		if (!ACL.canOpenRight("SvcModifyPartsFromOtherUsers",
				ACL.ACLAccessRight.ACLFullAccess) && userCreated != null
				&& !userCreated.trim().equalsIgnoreCase(Config.getUserName())) {
			Toast.makeText(getContext(), "You do not have permissions to modify a part created by another user. Your changes will not be saved", Toast.LENGTH_SHORT).show();
			modifyPartsFromOtherUsersRestricted = true;
		}

		// Invoiced lines only get a warning here; the save itself is refused in onClick, and the
		// quantity watcher is not attached.
		if (hasInvoiceID()) {
			Toast.makeText(getContext(), "This material has already been invoiced and may not be edited.  Your changes will not be saved.", Toast.LENGTH_LONG).show();
		} else if ("1".equals(partSerialized)) {
		    // Disable Quantity & Unit of Measure
			etDecimalQty.setKeyListener(null);
			spUnitMeasure.setEnabled(false);
			
			LinearLayout linearLayoutQuantity = (LinearLayout) findViewById(R.id.LinearLayoutQuantity);
			linearLayoutQuantity.setVisibility(android.view.View.GONE);
			TextView tvSerializedQty = (TextView)findViewById(R.id.tvSerializedQuantity);
			tvSerializedQty.setVisibility(android.view.View.VISIBLE);
			// The locked quantity block is replaced by a read-only label showing the Quantity
			// column value.
			tvSerializedQty.setText("" + serializedQuantity);
			
			Log.d("FO", "This is a serialized part.");
			Toast.makeText(getContext(), "This part is serialized.  The Quantity and Unit of Measure can not be changed", Toast.LENGTH_LONG).show();
		} else if (!modifyPartsFromOtherUsersRestricted){
			etDecimalQty.addTextChangedListener(this);
		}
		
		btnCancel.setOnClickListener(this);
		btnSave.setOnClickListener(this);
		// Called once after all views and spinners are set up, so Save starts disabled when
		// required fields are empty.
		buttonEnable();
		LinearLayout customCont = (LinearLayout)findViewById(R.id.customFildsView);
		// Clears the container first because onClick casts every child of this layout to the
		// custom field widget type, so it may only hold widgets added below.
		customCont.removeAllViews();
		CustomField cField;
		String cfName, cfValue, type;
		boolean required;
		for (int i=1; i<=5; i++) { 
			// Each of the five detail custom field definitions is looked up; undefined or hidden
			// ones get no widget and so are absent from the saved map.
			cField=CustomField.getFieldByName("tblSvcOrderDetailCF"+i);
			if (cField!=null && cField.isVisible()) { 
				type = cField.getType();
				required = cField.isRequired();
				cfName = "CF"+i;
				// A missing value or a null from the row becomes "", giving the widgets an empty
				// starting value.
				if (customFieldData != null && customFieldData.get(cfName) != null) {
					cfValue = customFieldData.get(cfName);	
				} else {
					cfValue = "";
				}
				// Date and time types share one widget; the mode and parse format passed with the
				// value depend on the exact type name.
				if (type.equalsIgnoreCase("DateTime") || type.equalsIgnoreCase("Date") || type.equalsIgnoreCase("Time")) { 
					DateTimeField datetimeField = new DateTimeField(getContext() );
					datetimeField.setCaption(cField.getCaption());
					datetimeField.setFieldName(cfName);
					datetimeField.setRequired(required);
					if (type.equalsIgnoreCase("Date")) {
						datetimeField.setMode(DateTimeField.DATE);
						datetimeField.setFieldValue(cfValue, "MM/dd/yyyy");	
					} else if (type.equalsIgnoreCase("Time")){
						datetimeField.setMode(DateTimeField.TIME);
						datetimeField.setFieldValue(cfValue, "hh:mm:ss aa");
					} else {
						datetimeField.setMode(DateTimeField.DATETIME);
						String format = "MM/dd/yyyy hh:mm:ss aa";
						// A stored value containing 'T' is parsed with a 'T' between date and time
						// instead of a space.
						if (cfValue.contains("T")) {
							format = "MM/dd/yyyy'T'hh:mm:ss aa";
						} 
						datetimeField.setFieldValue(cfValue,format);
					}	
					customCont.addView(datetimeField);
				}  else if (type.equalsIgnoreCase("CheckBox")) {
					com.jalriza.widget.customfield.CheckBox checkBox = new com.jalriza.widget.customfield.CheckBox(getContext());
					checkBox.setCaption(cField.getCaption());
					checkBox.setFieldName(cfName);	
					checkBox.setFieldValue(cfValue);
					customCont.addView(checkBox);					
				} else { 
					TextField textField = new TextField(getContext());
					textField.setCaption(cField.getCaption());
					textField.setFieldName(cfName);
					textField.setRequired(required);
					textField.setFieldValue(cfValue);
					if (type.equalsIgnoreCase("Number")) { 
						textField.setType(TextField.NUMBER);
					} else if (type.equalsIgnoreCase("Currency")) {
						textField.setType(TextField.CURRENCY);
					} else {
						textField.setType(TextField.TEXT);
					}
					customCont.addView(textField);		
				}
			}
		 }

	}

	/**
	 * 
	 * Called when a button is clicked.
	 * 
	 * @param v
	 *            View that was clicked.
	 */
	public void onClick(View v) {
	    LinearLayout customCont;
	    int c ;
		// Save checks permissions, units, quantity, custom fields and discount in that order; each
		// failure shows a message and breaks out of the switch without dismissing, so the user can
		// correct the form.
		switch (v.getId()) {
		case R.id.btnSave:
			// Invoiced lines and other users' parts are refused here even though their fields
			// could be edited.
			if (hasInvoiceID() || modifyPartsFromOtherUsersRestricted) {
				Toast.makeText(getContext(), "You do not have permission to save this material.", Toast.LENGTH_SHORT).show();
			} else if (unitMeasureKeyVals.length == 0) {
			    Toast.makeText(getContext(),
			            getContext().getString(R.string.warning_no_units_of_measure),
			            Toast.LENGTH_SHORT).show();
			} else {
                // The spinner position indexes the key arrays directly, which relies on the
                // adapters being built from these same arrays.
                unitMeasureID = unitMeasureKeyVals[spUnitMeasure.getSelectedItemPosition()].key;
                // An entry whose value is "" keeps the previous warehouseID rather than saving the
                // blank choice.
                if (!warehouseKeyVals[spWarehouse.getSelectedItemPosition()].value.equals("")) {
                    warehouseID = warehouseKeyVals[spWarehouse.getSelectedItemPosition()].key;
                }
                if (techKeyVals.length > 0) {
                    techID = techKeyVals[spTechnician.getSelectedItemPosition()].key;
                }
                // UnitCount is parsed as a float and truncated, so "2" and "2.0" both give 2.
                int unitCount = Float.valueOf(unitCountKeyVals[spUnitMeasure.getSelectedItemPosition()].value).intValue();
                float quantity = (float)0;
                // Serialized parts skip the quantity fields and pass 0 as quantity to the
                // listener.
                if (!"1".equals(partSerialized)) {
                    try {
                        Integer qntVal = Double.valueOf(npIntegerQty.getValue()).intValue();
                        // The picker's whole part and the typed digits are joined as text, so
                        // picker 2 with "5" gives 2.5 and with "05" gives 2.05.
                        quantity = Float.valueOf(qntVal+"."+etDecimalQty.getText().toString());
                    } catch (NumberFormatException nfe) {
                        String msg =  "Quantity must only contain a whole number or decimal numeric value";
                        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if(quantity <= 0){
                        Toast.makeText(getContext(), "ERROR: Quantity can not be zero.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                customCont = (LinearLayout)findViewById(R.id.customFildsView);
                c  = customCont.getChildCount();
                boolean isValid = true;
                HashMap<String,String> customFieldsValue =  new HashMap<String, String>();
                // Collects every custom field value, valid or not, but one invalid field blocks
                // the save.
                for (int i=0; i<c;i++) {
                    com.jalriza.widget.customfield.CustomField field =
                        (com.jalriza.widget.customfield.CustomField)customCont.getChildAt(i);
                    customFieldsValue.put(field.getFieldName(), field.getFieldValue());
                    if (!field.isValid()) {
                        isValid = false;
                    }
                }
                if (!isValid) {
                    Toast.makeText(getContext(), getContext().getString(R.string.error_invalide_custom_fields),
                                   Toast.LENGTH_LONG).show();
                    break;
                }

                // Unparseable pricing text falls back to 0 instead of stopping the save.
                if (isUpdate) {
                    try {
                        this.unitSaleAmt= Float.parseFloat(etUnitSaleAmt.getText().toString());
                    } catch (NumberFormatException e) {
                        this.unitSaleAmt=0;
                    }
                    try {
                        this.discountAmt=Float.parseFloat(etDiscountAmt.getText().toString());
                    } catch (NumberFormatException e) {
                        this.discountAmt=0;
                    }
                    try {
                        // The typed percent is converted back to a fraction, so "15" becomes 0.15.
                        this.discountPct=Float.parseFloat(etDiscountPct.getText().toString())/100;
                    } catch (NumberFormatException e) {
                        this.discountPct=0;
                    }
                    // After conversion a typed value above 100 gives a fraction above 1 and is
                    // rejected here.
                    if (discountPct>1){
                        Toast.makeText(getContext(), "ERROR: Discount Percent can not be greater than 100%.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    try {
                        this.unitCost= Float.parseFloat(etUnitCost.getText().toString());
                    } catch (NumberFormatException e) {
                        this.unitCost = 0;
                    }

                    int taxable = 0;
                    int printable = 0;
                    if (chbxTaxable.isChecked()){
                        taxable=1;
                    }

                    if (chbxPrintable.isChecked()){
                        printable=1;
                    }
                    // This second range check rejects a negative percent.
                    if (discountPct < 0 || discountPct > 100)	{
                        Toast.makeText(getContext(), "ERROR: Discount Percent must not be greater than 100.", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Edit mode passes pricing plus taxable and printable as 0 or 1; the listener
                    // does the actual saving.
                    listener.onSaveClickMaterials( etDescription.getText().toString(),quantity,
                                                   unitMeasureID,unitCount, warehouseID, techID, calendar,customFieldsValue,
                                                   unitSaleAmt, discountAmt, discountPct, unitCost, taxable, printable);
                }else{
                    listener.onSaveClickMaterials(etDescription.getText().toString(), quantity,
                                                  unitMeasureID, unitCount, warehouseID,
                                                  techID,  calendar,customFieldsValue);
                }
                // The dialog closes only after the listener call has returned.
                dismiss();
			}
			break;
		case R.id.btnCancel:
			// The listener is told first, then the dialog is cancelled.
			listener.onCancelClick();
			cancel();
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Every description or quantity edit re-validates so Save tracks the current field
		// contents.
		buttonEnable();
	}

	/**
	 * Save is enabled exactly when validateData returns true.
	 */
	public void buttonEnable() {
		if (validateData()) {
			btnSave.setEnabled(true);
		} else {
			btnSave.setEnabled(false);
		}
	}

	/**
	 * Linear search for key in the array; it returns 0 when no entry matches, so a missing id (for
	 * example 7 in a list without it) selects the first entry.
	 */
	private int getPositionFromArray(KeyVal[] keyVal, Integer key) {
		int i = 0;
		for (KeyVal kv : keyVal) {
			if (key.equals(kv.key)) {
				return i;
			}
			i++;
		}
		return 0;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Only the date changes; hour and minute are kept from the loaded or current time and
		// seconds are left as they were.
		calendar.set(year,monthOfYear,dayOfMonth,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the warehouse spinner registers this listener, so changing unit or technician does
		// not re-validate.
		buttonEnable();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/**
	 * Both modes require a description and some text in the decimal quantity field; add mode also
	 * requires a warehouse whose label is not "". Zero quantity passes here and is rejected in
	 * onClick.
	 */
	private boolean validateData(){
		if (mode.equals("ADD")) {
			// Uses the KeyVal's toString, which is what the spinner displays, to detect the blank
			// warehouse entry.
			String warehouse = spWarehouse.getSelectedItem().toString();
			if (etDescription.length() <= 0 || etDecimalQty.length()<=0 || warehouse.equals("")) {
				return false;
			} 
		}
		if (mode.equals("EDIT")) {
			if (etDescription.length() <= 0 || etDecimalQty.length()<=0) {
				return false;
			} 
		}
		return true;
	}

}
