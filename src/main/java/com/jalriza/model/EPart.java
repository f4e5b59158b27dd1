/*
 * Models a part row of the "EParts" table. Each @DatabaseField column is mirrored by a field with
 * a getter and a setter, and every setter passes the column name and new value to
 * updateValueForEdit before assigning the field. The standard cost and sales price setters also
 * accept text, which they parse and drop when it is not a number. isExists looks the part number
 * up in both INVPartsCF and EParts, and it needs a database set on the instance and open.
 */
package com.jalriza.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalriza.KeyVal;

/**
 * Unlike EFileLink it has no factory that attaches a database, so setDb must be called before
 * isExists can run.
 */
public class EPart extends ModelObject {

	/**
	 * Field named like its column; the setter assigns it without "this" because the parameter
	 * differs only in case.
	 */
	@DatabaseField(name = "QBID")
	protected String QBID;

	@DatabaseField(name = "PartNumber")
	protected String partNumber;

	@DatabaseField(name = "QBPartName")
	protected String qBPartName;

	/**
	 * Item type is stored as a numeric code.
	 */
	@DatabaseField(name = "ItemType")
	protected long itemType;

	@DatabaseField(name = "PurchaseDesc")
	protected String purchaseDesc;

	@DatabaseField(name = "SalesDesc")
	protected String salesDesc;

	/**
	 * Category, GL account, manufacturer and unit IDs are held as plain longs; nothing here checks
	 * that the referenced rows exist.
	 */
	@DatabaseField(name = "CategoryID")
	protected long categoryId;
	
	@DatabaseField(name = "SubCategoryID")
	protected long subCategoryId;

	@DatabaseField(name = "QBIncGLAccountID")
	protected long qBIncGLAccountId;

	@DatabaseField(name = "QBExpGLAccountID")
	protected long qBExpGLAccountId;

	@DatabaseField(name = "QBAssetGLAccountID")
	protected long qBAssetGLAccountId;

	@DatabaseField(name = "ManufacturerID")
	protected long manufacturerId;

	@DatabaseField(name = "UnitMeasureID")
	protected long unitMeasureId;

	@DatabaseField(name = "MfgPartNumber")
	protected String mfgPartNumber;

	@DatabaseField(name = "ModelNumber")
	protected String modelNumber;

	@DatabaseField(name = "UPCcode")
	protected String uPCcode;

	@DatabaseField(name = "Warranty")
	protected long warranty;

	@DatabaseField(name = "PartsWarranty")
	protected long partsWarranty;

	/**
	 * Assembled is stored as text, while the other yes/no columns are booleans.
	 */
	@DatabaseField(name = "Assembled")
	protected String assembled;

	@DatabaseField(name = "Serialized")
	protected boolean serialized;

	@DatabaseField(name = "CostValuation")
	protected long costValuation;

	@DatabaseField(name = "PartMarkupIDEst")
	protected long partMarkupIDEst;

	@DatabaseField(name = "PartMarkupID")
	protected long partMarkupId;

	/**
	 * The column name is spelled "StanderdCost", and setStandardCost must pass exactly that
	 * spelling to updateValueForEdit.
	 */
	@DatabaseField(name = "StanderdCost")
	protected double standerdCost;

	@DatabaseField(name = "SalesPrice")
	protected double salesPrice;

	/**
	 * The cost and quantity fields below are float, while standard cost and sales price are
	 * double; a float keeps about seven digits, so 1234567.89 is stored as 1234567.875.
	 */
	@DatabaseField(name = "AverageCost")
	protected float averageCost;

	@DatabaseField(name = "CurrentCost")
	protected float currentCost;

	@DatabaseField(name = "HighestCost")
	protected float highestCost;

	/**
	 * Quantities are float, so fractional amounts are allowed.
	 */
	@DatabaseField(name = "QtyInStock")
	protected float qtyInStock;

	@DatabaseField(name = "QtyOnOrder")
	protected float qtyOnOrder;

	@DatabaseField(name = "QtyAllocated")
	protected float qtyAllocated;

	@DatabaseField(name = "DefaultVendorID")
	protected long defaultVendorId;

	@DatabaseField(name = "Taxable")
	protected boolean taxable;

	@DatabaseField(name = "TaxCodeID")
	protected long taxCodeId;

	@DatabaseField(name = "IsPartKit")
	protected boolean isPartKit;

	/**
	 * Kit pricing is a numeric code, kept next to the boolean kit flags.
	 */
	@DatabaseField(name = "KitPriceType")
	protected long kitPriceType;

	@DatabaseField(name = "KitOnSales")
	protected boolean kitOnSales;
	@DatabaseField(name = "KitOnPurchase")
	protected boolean kitOnPurchase;

	@DatabaseField(name = "ConvertPartToEquip")
	protected String convertPartToEquip;

	@DatabaseField(name = "IsActive")
	protected boolean isActive;

	@DatabaseField(name = "UserCreated")
	protected String userCreated;

	@DatabaseField(name = "TimeCreated")
	protected String timeCreated;

	@DatabaseField(name = "UserModified")
	protected String userModified;

	@DatabaseField(name = "TimeModified")
	protected String timeModified;

	/**
	 * Five generic text columns, each with a plain setter like the others.
	 */
	@DatabaseField(name = "CF1")
	protected String CF1;

	@DatabaseField(name = "CF2")
	protected String CF2;

	@DatabaseField(name = "CF3")
	protected String CF3;

	@DatabaseField(name = "CF4")
	protected String CF4;

	@DatabaseField(name = "CF5")
	protected String CF5;
	
	/**
	 * Builds a new two-entry array on every call, so callers can change it without affecting later
	 * calls.
	 */
	public KeyVal[] getPartTypes() {
		KeyVal[] types = new KeyVal[] { 
				new KeyVal(1, "Stock"),
				new KeyVal(2, "Non-Stock")
			};
			
		
		return types;
	}

	/**
	 * The same table name is queried directly in isExists; both must change together.
	 */
	@Override
	protected String getTableName() {
		return "EParts";
	}

	public String getQBID() {
		return QBID;
	}

	/**
	 * Every setter follows this order: first record the column name and value for the pending
	 * edit, then assign the field.
	 */
	public void setQBID(String qBID) {
		this.updateValueForEdit("QBID", qBID);
		QBID = qBID;
	}

	public String getQBPartName() {
		return qBPartName;
	}

	public void setQBPartName(String qBPartName) {
		this.updateValueForEdit("QBPartName", qBPartName);
		this.qBPartName = qBPartName;
	}

	public long getItemType() {
		return itemType;
	}

	public void setItemType(long itemType) {
		this.updateValueForEdit("ItemType", itemType);
		this.itemType = itemType;
	}

	public String getPartNumber() {
		return partNumber;
	}

	/**
	 * This is the value isExists searches for, so it must be set before that check.
	 */
	public void setPartNumber(String partNumber) {
		this.updateValueForEdit("PartNumber", partNumber);
		this.partNumber = partNumber;
	}

	public String getPurchaseDesc() {
		return purchaseDesc;
	}

	public void setPurchaseDesc(String purchaseDesc) {
		this.updateValueForEdit("PurchaseDesc", purchaseDesc);
		this.purchaseDesc = purchaseDesc;
	}

	public String getSalesDesc() {
		return salesDesc;
	}

	public void setSalesDesc(String salesDesc) {
		this.updateValueForEdit("SalesDesc", salesDesc);
		this.salesDesc = salesDesc;
	}

	public long getCategoryID() {
		return categoryId;
	}

	/**
	 * The parameter is named categoryID but is stored in categoryId; the recorded column is
	 * "CategoryID".
	 */
	public void setCategoryID(long categoryID) {
		this.updateValueForEdit("CategoryID", categoryID);
		this.categoryId = categoryID;
	}

	public long getSubCategoryID() {
		return subCategoryId;
	}

	public void setSubCategoryID(long subCategoryID) {
		this.updateValueForEdit("SubCategoryID", subCategoryID);
		this.subCategoryId = subCategoryID;
	}

	public long getQBIncGLAccountID() {
		return qBIncGLAccountId;
	}

	public void setQBIncGLAccountID(long qBIncGLAccountID) {
		this.updateValueForEdit("QBIncGLAccountID", qBIncGLAccountID);
		this.qBIncGLAccountId = qBIncGLAccountID;
	}

	public long getQBExpGLAccountID() {
		return qBExpGLAccountId;
	}

	public void setQBExpGLAccountID(long qBExpGLAccountID) {
		this.updateValueForEdit("QBExpGLAccountID", qBExpGLAccountID);
		this.qBExpGLAccountId = qBExpGLAccountID;
	}

	public long getQBAssetGLAccountID() {
		return qBAssetGLAccountId;
	}

	public void setQBAssetGLAccountID(long qBAssetGLAccountID) {
		this.updateValueForEdit("QBAssetGLAccountID", qBAssetGLAccountID);
		this.qBAssetGLAccountId = qBAssetGLAccountID;
	}

	public long getManufacturerID() {
		return manufacturerId;
	}

	public void setManufacturerID(long manufacturerID) {
		this.updateValueForEdit("ManufacturerID", manufacturerID);
		this.manufacturerId = manufacturerID;
	}

	public long getUnitMeasureID() {
		return unitMeasureId;
	}

	public void setUnitMeasureID(long unitMeasureID) {
		this.updateValueForEdit("UnitMeasureID", unitMeasureID);
		this.unitMeasureId = unitMeasureID;
	}

	public String getMfgPartNumber() {
		return mfgPartNumber;
	}

	public void setMfgPartNumber(String mfgPartNumber) {
		this.updateValueForEdit("MfgPartNumber", mfgPartNumber);
		this.mfgPartNumber = mfgPartNumber;
	}

	public String getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(String modelNumber) {
		this.updateValueForEdit("ModelNumber", modelNumber);
		this.modelNumber = modelNumber;
	}

	public String getUPCcode() {
		return uPCcode;
	}

	/**
	 * The column string keeps the annotation's exact case, "UPCcode".
	 */
	public void setUPCcode(String uPCcode) {
		this.updateValueForEdit("UPCcode", uPCcode);
		this.uPCcode = uPCcode;
	}

	public long getWarranty() {
		return warranty;
	}

	public void setWarranty(long warranty) {
		this.updateValueForEdit("Warranty", warranty);
		this.warranty = warranty;
	}

	public long getPartsWarranty() {
		return partsWarranty;
	}

	public void setPartsWarranty(long partsWarranty) {
		this.updateValueForEdit("PartsWarranty", partsWarranty);
		this.partsWarranty = partsWarranty;
	}

	public String getAssembled() {
		return assembled;
	}

	public void setAssembled(String assembled) {
		this.updateValueForEdit("Assembled", assembled);
		this.assembled = assembled;
	}

	public boolean getSerialized() {
		return serialized;
	}

	/**
	 * Boolean flags are passed as booleans, not as "1"/"0" text.
	 */
	public void setSerialized(boolean serialized) {
		this.updateValueForEdit("Serialized", serialized);
		this.serialized = serialized;
	}

	public long getCostValuation() {
		return costValuation;
	}

	public void setCostValuation(long costValuation) {
		this.updateValueForEdit("CostValuation", costValuation);
		this.costValuation = costValuation;
	}

	public long getPartMarkupID() {
		return partMarkupId;
	}

	/**
	 * PartMarkupID and PartMarkupIDEst are separate columns with separate edits; setting one
	 * leaves the other unchanged.
	 */
	public void setPartMarkupID(long partMarkupID) {
		this.updateValueForEdit("PartMarkupID", partMarkupID);
		this.partMarkupId = partMarkupID;
	}

	public long getPartMarkupIDEst() {
		return partMarkupIDEst;
	}

	public void setPartMarkupIDEst(long partMarkupIDEst) {
		this.updateValueForEdit("PartMarkupIDEst", partMarkupIDEst);
		this.partMarkupIDEst = partMarkupIDEst;
	}

	/**
	 * The getter name is spelled correctly but returns the standerdCost field.
	 */
	public double getStandardCost() {
		return standerdCost;
	}
	
	/**
	 * Parses the text and hands it to the double overload, so "12.50" records 12.5. Text such as
	 * "abc" or "" throws NumberFormatException, which is swallowed, so the old value and the edit
	 * record stay unchanged. Null throws NullPointerException, which is not caught.
	 */
	public void setStandardCost(String standardCost){
		try {
			double newValue = Double.parseDouble(standardCost);
			setStandardCost(newValue);
		} catch (NumberFormatException ex) {
			// TODO: allert the user
		}
	}

	/**
	 * Records the edit under the column spelling "StanderdCost", matching the annotation.
	 */
	public void setStandardCost(double standardCost) {
		this.updateValueForEdit("StanderdCost", standardCost);
		this.standerdCost = standardCost;
	}

	public double getSalesPrice() {
		return salesPrice;
	}
	
	/**
	 * Behaves like the standard cost parser: "9.99" stores 9.99, text that is not a number is
	 * ignored, and null is not caught.
	 */
	public void setSalesPrice(String salesPrice) {
		try {
			double newValue = Double.parseDouble(salesPrice);
			setSalesPrice(newValue);
		} catch (NumberFormatException ex) {
			// TODO: allert the user
		}
	}

	/**
	 * The double overload does the actual edit recording; the String overload only adds parsing.
	 */
	public void setSalesPrice(double salesPrice) {
		this.updateValueForEdit("SalesPrice", salesPrice);
		this.salesPrice = salesPrice;
	}

	public float getAverageCost() {
		return averageCost;
	}

	/**
	 * The float value is recorded as given, with the precision limit of float noted at the fields.
	 */
	public void setAverageCost(float averageCost) {
		this.updateValueForEdit("AverageCost", averageCost);
		this.averageCost = averageCost;
	}

	public float getCurrentCost() {
		return currentCost;
	}

	public void setCurrentCost(float currentCost) {
		this.updateValueForEdit("CurrentCost", currentCost);
		this.currentCost = currentCost;
	}

	public float getHighestCost() {
		return highestCost;
	}

	public void setHighestCost(float highestCost) {
		this.updateValueForEdit("HighestCost", highestCost);
		this.highestCost = highestCost;
	}

	public float getQtyInStock() {
		return qtyInStock;
	}

	/**
	 * Stock, on-order and allocated quantities are set independently; nothing keeps them
	 * consistent with each other.
	 */
	public void setQtyInStock(float qtyInStock) {
		this.updateValueForEdit("QtyInStock", qtyInStock);
		this.qtyInStock = qtyInStock;
	}

	public float getQtyOnOrder() {
		return qtyOnOrder;
	}

	public void setQtyOnOrder(float qtyOnOrder) {
		this.updateValueForEdit("QtyOnOrder", qtyOnOrder);
		this.qtyOnOrder = qtyOnOrder;
	}

	public float getQtyAllocated() {
		return qtyAllocated;
	}

	public void setQtyAllocated(float qtyAllocated) {
		this.updateValueForEdit("QtyAllocated", qtyAllocated);
		this.qtyAllocated = qtyAllocated;
	}

	public long getDefaultVendorID() {
		return defaultVendorId;
	}

	/**
	 * The vendor ID is recorded as given, with no lookup of the vendor.
	 */
	public void setDefaultVendorID(long defaultVendorID) {
		this.updateValueForEdit("DefaultVendorID", defaultVendorID);
		this.defaultVendorId = defaultVendorID;
	}

	public boolean getTaxable() {
		return taxable;
	}

	public void setTaxable(boolean taxable) {
		this.updateValueForEdit("Taxable", taxable);
		this.taxable = taxable;
	}

	public long getTaxCodeID() {
		return taxCodeId;
	}

	public void setTaxCodeID(long taxCodeID) {
		this.updateValueForEdit("TaxCodeID", taxCodeID);
		this.taxCodeId = taxCodeID;
	}

	public boolean getIsPartKit() {
		return isPartKit;
	}

	public void setIsPartKit(boolean isPartKit) {
		this.updateValueForEdit("IsPartKit", isPartKit);
		this.isPartKit = isPartKit;
	}

	public long getKitPriceType() {
		return kitPriceType;
	}

	/**
	 * The kit price code is not checked against any list of allowed values.
	 */
	public void setKitPriceType(long kitPriceType) {
		this.updateValueForEdit("KitPriceType", kitPriceType);
		this.kitPriceType = kitPriceType;
	}

	public boolean getKitOnSales() {
		return kitOnSales;
	}

	public void setKitOnSales(boolean kitOnSales) {
		this.updateValueForEdit("KitOnSales", kitOnSales);
		this.kitOnSales = kitOnSales;
	}

	public boolean getKitOnPurchase() {
		return kitOnPurchase;
	}

	public void setKitOnPurchase(boolean kitOnPurchase) {
		this.updateValueForEdit("KitOnPurchase", kitOnPurchase);
		this.kitOnPurchase = kitOnPurchase;
	}

	public String getConvertPartToEquip() {
		return convertPartToEquip;
	}

	public void setConvertPartToEquip(String convertPartToEquip) {
		this.updateValueForEdit("ConvertPartToEquip", convertPartToEquip);
		this.convertPartToEquip = convertPartToEquip;
	}

	public boolean isIsActive() {
		return isActive;
	}

	/**
	 * The getter for this flag is named isIsActive.
	 */
	public void setIsActive(boolean isActive) {
		this.updateValueForEdit("IsActive", isActive);
		this.isActive = isActive;
	}

	public String getUserCreated() {
		return userCreated;
	}

	public void setUserCreated(String userCreated) {
		this.updateValueForEdit("UserCreated", userCreated);
		this.userCreated = userCreated;
	}

	public String getTimeCreated() {
		return timeCreated;
	}

	/**
	 * Created and modified times are stored as strings exactly as passed; no format is checked.
	 */
	public void setTimeCreated(String timeCreated) {
		this.updateValueForEdit("TimeCreated", timeCreated);
		this.timeCreated = timeCreated;
	}

	public String getUserModified() {
		return userModified;
	}

	public void setUserModified(String userModified) {
		this.updateValueForEdit("UserModified", userModified);
		this.userModified = userModified;
	}

	public String getTimeModified() {
		return timeModified;
	}

	public void setTimeModified(String timeModified) {
		this.updateValueForEdit("TimeModified", timeModified);
		this.timeModified = timeModified;
	}

	public String getCF1() {
		return CF1;
	}

	/**
	 * CF setters assign the capitalised field without "this", since the parameter differs only in
	 * case.
	 */
	public void setCF1(String cF1) {
		this.updateValueForEdit("CF1", cF1);
		CF1 = cF1;
	}

	public String getCF2() {
		return CF2;
	}

	public void setCF2(String cF2) {
		this.updateValueForEdit("CF2", cF2);
		CF2 = cF2;
	}

	public String getCF3() {
		return CF3;
	}

	public void setCF3(String cF3) {
		this.updateValueForEdit("CF3", cF3);
		CF3 = cF3;
	}

	public String getCF4() {
		return CF4;
	}

	public void setCF4(String cF4) {
		this.updateValueForEdit("CF4", cF4);
		CF4 = cF4;
	}

	public String getCF5() {
		return CF5;
	}

	public void setCF5(String cF5) {
		// Same pattern as CF1 to CF4: the edit is recorded under "CF5" before the field changes.
		this.updateValueForEdit("CF5", cF5);
		CF5 = cF5;
	}

	/**
	 * Returns true when the current part number appears in either INVPartsCF or EParts. It throws
	 * IllegalStateException when no database is set or the one set is closed.
	 */
	public boolean isExists() {
		
		SQLiteDatabase db = this.getDB();
		if (db == null || !db.isOpen()) {
			throw new IllegalStateException("The database is not set");
		}

		// The part number is passed as a bound argument rather than joined into the SQL; Android
		// rejects a null bind value, so partNumber must be set.
		Cursor partsCFCursor = db.query("INVPartsCF",
				new String[] { "PartNumber" }, "PartNumber = ?",
				new String[] { this.partNumber }, null, null, null);
		
		Cursor ePartsCursor = db.query("EParts",
				new String[] { "PartNumber" }, "PartNumber = ?",
				new String[] { this.partNumber }, null, null, null);
		
		// Short-circuit: when INVPartsCF has a match, the EParts cursor is never moved, but it is
		// still closed below.
		boolean exists = partsCFCursor.moveToFirst() || ePartsCursor.moveToFirst();
		// Both cursors are closed after the result is computed, so the boolean survives their
		// release.
		partsCFCursor.close();
		ePartsCursor.close();
		return exists;
	}

}
