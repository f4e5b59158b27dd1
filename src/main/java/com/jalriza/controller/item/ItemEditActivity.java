/*
 * Provides a form that adds or edits an inventory part, with the mode byte and, in edit mode, an
 * "itemId" taken from the intent extras. onCreate fills the spinners from model lookups and makes
 * the subcategory spinner follow the selected category. It also attaches validators to the part
 * number and both money fields, and builds one widget per visible custom field definition
 * "tblPartsCF1" to "tblPartsCF5". saveForm checks all validators and custom fields, copies the
 * form into the injected EPart and hands it to a ModelSynchronizeTask, which closes the screen on
 * success. The injected partModel is the shared state: onCreate binds it to the edited record and
 * saveForm writes into it.
 */
package com.jalriza.controller.item;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.BaseRoboActivity;
import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.model.EPart;
import com.jalriza.model.INVManufacturer;
import com.jalriza.model.MICCompanyPref;
import com.jalriza.model.ModelObjectException;
import com.jalriza.model.ModelSynchronizeTask;
import com.jalriza.model.PartCategory;
import com.jalriza.model.PartSubCategory;
import com.jalriza.model.UnitMeasure;
import com.jalriza.widget.customfield.CustomField;
import com.jalriza.widget.customfield.DateTimeField;
import com.jalriza.widget.customfield.TextField;
import com.google.inject.Inject;
import com.ruswizards.android.validators.BaseValidator;
import com.ruswizards.android.validators.EditTextValidator;
import com.ruswizards.android.validators.NotEmptyChecker;
import com.ruswizards.android.validators.RegexpChecker;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class ItemEditActivity extends BaseRoboActivity {

	/**
	 * Codes compared with the "mode" byte extra; any value other than EDIT, including 0 when the
	 * extra is missing, gets the add-item title.
	 */
	static byte ADD = 1;
	static byte EDIT = 2;
	
	@InjectView(R.id.btnSave)
	Button saveBtn;
	
	@InjectView(R.id.btnCancel)
	Button cancelBtn;
	
	@InjectView(R.id.tvTitle)
	TextView titleView;
	
	@InjectView(R.id.customFildsView)
	LinearLayout customFieldsView;
	
	/**
	 * Custom field widgets in the order they were added to customFieldsView; saveForm validates
	 * them and saves them in this same order.
	 */
	protected ArrayList<CustomField> customFields;
	
	@InjectView(R.id.editItPartNumber)
	EditText partNumber;
	
	EditTextValidator partNumberValidator;
	
	@InjectView(R.id.editItPartType)
	Spinner partType; 
	
	@InjectView(R.id.editItSalesDescription)
	EditText salesDescription;
	
	@InjectView(R.id.editItPurchaseDesc)
	EditText purchaseDesc;
	
	@InjectView(R.id.editItUnitMeasure)
	Spinner unitMeasure; 
	
	@InjectView(R.id.editItCategoryID)
	Spinner categoryId; 
	
	@InjectView(R.id.editItSubCategoryID)
	Spinner subCategoryId; 
	
	@InjectView(R.id.editItManufacturerID)
	Spinner manufacturerId; 
	
	@InjectView(R.id.editItMfgPartNumber)
	EditText mfgPartNumber;
	
	@InjectView(R.id.editItModelNumber)
	EditText modelNumber;
	
	@InjectView(R.id.editItUPCcode)
	EditText upcCode;
	
	@InjectView(R.id.editItSalesPrice)
	EditText salesPrice;
	
	EditTextValidator salesPriceValidator;
	
	@InjectView(R.id.editItStandardCost)
	EditText standardCost;
	
	EditTextValidator standardCostValidator;
	
	@InjectView(R.id.editItTaxable)
	CheckBox taxable;
	
	private byte mode = 0;
	
	/**
	 * The part being saved. An id of 0 when saveForm runs marks a new part and triggers the
	 * default values.
	 */
	@Inject 
	EPart partModel;
	
	@Inject
	MICCompanyPref companyPreference;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_edit);
                      
        // Initialize fields
        
        UnitMeasure[] unitMeasureList = UnitMeasure.getActiveItems();
        ArrayAdapter<UnitMeasure> adapter = new ArrayAdapter<UnitMeasure>(this, android.R.layout.simple_spinner_item, unitMeasureList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitMeasure.setAdapter(adapter);        
        
        KeyVal[] partTypes = partModel.getPartTypes();
        ArrayAdapter<KeyVal> adapterPart = new ArrayAdapter<KeyVal>(this, android.R.layout.simple_spinner_item, partTypes);
        adapterPart.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        partType.setAdapter(adapterPart);
        
        // A blank PartCategory goes first when categories exist, so the category can be left
        // unset; with no categories the spinner stays empty and disabled.
        ArrayList<PartCategory> partCategories = PartCategory.getAllCategories();
        if(!partCategories.isEmpty()) {
        	partCategories.add(0, new PartCategory());
        }
        ArrayAdapter<PartCategory> adapterCat = new ArrayAdapter<PartCategory>(this, android.R.layout.simple_spinner_item, partCategories);
        adapterCat.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categoryId.setAdapter(adapterCat);
        categoryId.setEnabled(!adapterCat.isEmpty());
        
        // Each category selection builds a new subcategory adapter from that category's
        // subcategories, with a blank first entry when the list is non-empty, and disables the
        // spinner when it is empty.
        categoryId.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> adapter, View spinner,
					int position, long id) {
				PartCategory selectedCategory = (PartCategory)adapter.getSelectedItem();
				ArrayList<PartSubCategory> subCategories = selectedCategory.getSubCategories();
				if(subCategories != null && !subCategories.isEmpty()) {
					subCategories.add(0, new PartSubCategory());
				}
		        ArrayAdapter<PartSubCategory> adapterSub = new ArrayAdapter<PartSubCategory>(ItemEditActivity.this, android.R.layout.simple_spinner_item, subCategories);
		        adapterSub.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        subCategoryId.setAdapter(adapterSub);
		        subCategoryId.setEnabled(!adapterSub.isEmpty());	
			}

			// When nothing is selected, the subcategory spinner loses its adapter and is disabled.
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				subCategoryId.setAdapter(null);
				subCategoryId.setEnabled(false);					
			}
        });
        
        
        // Manufacturers follow the same pattern as categories: a blank first entry when any exist,
        // and the spinner disabled when none do.
        ArrayList<INVManufacturer> manufs = INVManufacturer.getAllActiveManufacturers();
        if(!manufs.isEmpty()) {
        	manufs.add(0, new INVManufacturer());
        }
        ArrayAdapter<INVManufacturer> adapterManuf = new ArrayAdapter<INVManufacturer>(this, android.R.layout.simple_spinner_item, manufs);
        adapterManuf.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        manufacturerId.setAdapter(adapterManuf);        
        manufacturerId.setEnabled(!adapterManuf.isEmpty());
        
        
        // Validators init
                
        partNumberValidator = new EditTextValidator();		
		partNumberValidator.setViewToValidate(partNumber,BaseValidator.ValidationMode.Auto); 
	    partNumberValidator.addConditionChecker(new NotEmptyChecker(getResources().getString(R.string.field_is_required)));
	    // The pattern's character class excludes whitespace, and this checker reuses the
	    // required-field message of the empty check.
	    partNumberValidator.addConditionChecker(new RegexpChecker("[^\\s ]*", getResources().getString(R.string.field_is_required)));
	    
	    // When focus leaves the part number, its text is copied into whichever description fields
	    // are still empty. So "AB-100" fills both blank descriptions but leaves typed ones
	    // unchanged.
	    partNumber.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					if(salesDescription.getText().toString().equalsIgnoreCase("")) {
						salesDescription.setText(((EditText)v).getText().toString());
					}
					if(purchaseDesc.getText().toString().equalsIgnoreCase("")) {
						purchaseDesc.setText(((EditText)v).getText().toString());
					}
				}
			}
	    });
	    
	    salesPriceValidator = new EditTextValidator();		
	    salesPriceValidator.setViewToValidate(salesPrice,BaseValidator.ValidationMode.Auto); 
	    // The pattern allows up to 15 digits and an optional point with at most two decimals,
	    // anchored at both ends. "19.99", "" and "." pass; "19.999" and "-5" fail. The standard
	    // cost uses the same rule.
	    salesPriceValidator.addConditionChecker(new RegexpChecker("^\\d{0,15}(\\.\\d{0,2})?$", getResources().getString(R.string.error_money_format)));
    
	    standardCostValidator = new EditTextValidator();		
	    standardCostValidator.setViewToValidate(standardCost,BaseValidator.ValidationMode.Auto); 
	    standardCostValidator.addConditionChecker(new RegexpChecker("^\\d{0,15}(\\.\\d{0,2})?$", getResources().getString(R.string.error_money_format)));
    
	    // Getting mode from intent
	    
	    mode = getIntent().getExtras().getByte("mode");
	    
	    if(mode == EDIT) {
	    	titleView.setText(getResources().getString(R.string.Edit_item));
	    	// In edit mode the "itemId" extra selects the record. If setPK throws, the stack trace
	    	// is printed and the form carries on with partModel as it was.
	    	Integer id = getIntent().getExtras().getInt("itemId");	    	 
	    	try {
				partModel.setPK(id);
			} catch (ModelObjectException e1) {
				e1.printStackTrace();				
			}	    		    	
	    } else {
	    	titleView.setText(getResources().getString(R.string.Add_new_item));
	    }	    
	    
	    
        saveBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	
            	saveForm();          	
            }
        });
        
        cancelBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
            	// The result is set before finish so the caller receives RESULT_CANCELED.
            	setResult(RESULT_CANCELED);
            	finish();
            }
        });
    
        // Types are compared ignoring case. DateTime, Date and Time get a DateTimeField in the
        // matching mode, and CheckBox gets a checkbox widget. Every other type gets a TextField
        // set to NUMBER, CURRENCY or TEXT. Each widget is named "CF" plus the index, and saveForm
        // uses that name as the model field name.
        customFields = new ArrayList<CustomField>();
        
        for(int i = 1; i <= 5; i++) {
        	// The fully qualified name separates the field definition class from the imported
        	// widget class with the same simple name.
        	com.jalriza.customfields.CustomField cField = com.jalriza.customfields.CustomField.getFieldByName("tblPartsCF" + i);
        	if(cField != null && cField.isVisible()) {
    	        String type = cField.getType();
    	        CustomField field;

    	        if(type.equalsIgnoreCase("DateTime") || type.equalsIgnoreCase("Date") || type.equalsIgnoreCase("Time")) {
    	        	field = new DateTimeField(this);
    	        	
    	        	DateTimeField datetimeField = (DateTimeField)field;
    	        	if(type.equalsIgnoreCase("Date")) {
    	        		datetimeField.setMode(DateTimeField.DATE);
    	        	} else if(type.equalsIgnoreCase("Time")) {
    	        		datetimeField.setMode(DateTimeField.TIME);
    	        	} else {
    	        		datetimeField.setMode(DateTimeField.DATETIME);
    	        	}
    	        } else if(type.equalsIgnoreCase("CheckBox")) {
    	        	field = new com.jalriza.widget.customfield.CheckBox(this);
    	        } else {
    	        	field = new TextField(this);
    	        	if(type.equalsIgnoreCase("Number")) {
    	        		((TextField)field).setType(TextField.NUMBER);
    	        	} else if(type.equalsIgnoreCase("Currency")) {
    	        		((TextField)field).setType(TextField.CURRENCY);
    	        	} else {
    	        		((TextField)field).setType(TextField.TEXT);
    	        	}
    	        }            
    	        field.getCaptionLabel().setTextColor(Color.WHITE);
    	        field.setCaption(cField.getCaption());        
    	        field.setFieldName("CF" + i);
    	        field.setRequired(cField.isRequired());
    	         
    	        customFields.add(field);
    	        customFieldsView.addView(field);
        	}
        }
        
	}
	
	/**
	 * Validates the whole form first. It then copies the values into partModel and starts an
	 * asynchronous save, stopping early with a toast if the part already exists or no unit of
	 * measure is available.
	 */
	protected void saveForm() {
		
		boolean isValid = true;
    	// check all form values
	    if(partNumberValidator.checkConditions() != null) {
	    	partNumberValidator.performCheck();
	    	isValid = false;
	    }
	    if(salesPriceValidator.checkConditions() != null) {
	    	salesPriceValidator.performCheck();
	    	isValid = false;
	    }
	    if(standardCostValidator.checkConditions() != null) {
	    	standardCostValidator.performCheck();
	    	isValid = false;
	    }
	    for(CustomField field : customFields) {
	    	if(!field.isValid()) {
	    		isValid = false;
	    	}
	    }
		    
	    if(isValid)	{
	    	
	    	// startEdit comes before any setter. isExists is called right after the part number is
	    	// set, and when it is true the save stops with nothing else copied.
	    	partModel.startEdit();
	    	
	    	partModel.setPartNumber(partNumber.getText().toString());
	    	if(partModel.isExists()) {
	    		Toast.makeText(this, R.string.error_part_already_exists, Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	partModel.setItemType(((KeyVal)partType.getSelectedItem()).getKey());
	    	// With no active units of measure the adapter is empty, and the save stops because a
	    	// unit of measure is required.
	    	if(unitMeasure.getAdapter().isEmpty()) {
	    		Toast.makeText(this, R.string.error_unit_measure_is_required, Toast.LENGTH_SHORT).show();
	    		return;
	    	}	    	
	    	partModel.setUnitMeasureID(((UnitMeasure)unitMeasure.getSelectedItem()).getId());	    	
	    	partModel.setSalesDesc(salesDescription.getText().toString());
	    	partModel.setPurchaseDesc(purchaseDesc.getText().toString());
	    	
	    	// A category id is written only when the spinner has entries, and a subcategory id
	    	// only inside that branch. If the blank first entry is left selected, its getId()
	    	// value is written.
	    	if(!categoryId.getAdapter().isEmpty()) {
	    		partModel.setCategoryID(((PartCategory)categoryId.getSelectedItem()).getId());
	    	
	    		if(!subCategoryId.getAdapter().isEmpty()) {	    	
	    			partModel.setSubCategoryID(((PartSubCategory)subCategoryId.getSelectedItem()).getId());
	    		}
	    	}
	    	
	    	if(!manufacturerId.getAdapter().isEmpty()) {
	    		partModel.setManufacturerID(((INVManufacturer)manufacturerId.getSelectedItem()).getId());
	    	}
	    	
	    	partModel.setMfgPartNumber(mfgPartNumber.getText().toString());
	    	partModel.setModelNumber(modelNumber.getText().toString());
	    	partModel.setUPCcode(upcCode.getText().toString());
	    	partModel.setSalesPrice(salesPrice.getText().toString());
	    	partModel.setStandardCost(standardCost.getText().toString());
	    	partModel.setTaxable(taxable.isChecked());
	    	
	    	// Custom values are passed under the widget names "CF1" to "CF5", only for the fields
	    	// shown.
	    	for(CustomField field : customFields) {
    			partModel.editField(field.getFieldName(), field.getFieldValue());
    		}	    
	    	
	    	// Defaults are applied only to a new part: not serialized, active, zero cost
	    	// valuation, not a kit, both kit flags true, and the three default GL account ids from
	    	// the company preferences.
	    	if(partModel.getId() == 0) {
	    		partModel.setSerialized(false);
	    		partModel.setIsActive(true);
	    		partModel.setCostValuation(0L);
	    		partModel.setKitOnSales(true);
	    		partModel.setKitOnPurchase(true);
	    		partModel.setQBIncGLAccountID(companyPreference.getInvDefQBIncomeAcctID());
	    		partModel.setQBExpGLAccountID(companyPreference.getInvDefQBExpenseAcctID());
		    	partModel.setQBAssetGLAccountID(companyPreference.getInvDefQBAssetAcctID());
		    	partModel.setIsPartKit(false);
	    	}
	    	
	    	// onSuccess closes the screen only when the result is true, so false keeps the form
	    	// open. onException closes the screen with RESULT_CANCELED and shows the exception
	    	// message inside error_adding_item.
	    	new ModelSynchronizeTask(this, partModel) {

				@Override
				protected void onSuccess(Boolean value) throws Exception {
					if(!value)
						return;						
					ItemEditActivity.this.finish();
				}

				@Override
				protected void onException(Exception e) throws RuntimeException {					
					ItemEditActivity.this.finish();
					ItemEditActivity.this.setResult(RESULT_CANCELED);
					Toast.makeText(ItemEditActivity.this, ItemEditActivity.this.getString(R.string.error_adding_item, e.getMessage()), Toast.LENGTH_SHORT).show();
				}
				
	    	}.execute();
	    }
	}
}
