/*
 * Maps a row of the INVPartsCF table onto fields tagged with their column names and marks itself
 * with the Synchronized interface. Each setter records the new value through updateValueForEdit
 * under the column name before assigning the field, writing numbers as decimal text and booleans
 * as 1 or 0, so the partial update matches what contentValues produces. contentValues writes the
 * Java field names instead; these differ from the column names only in letter case, and SQLite
 * matches column names case-insensitively.
 */
package com.jalriza.model;

import com.jalriza.KeyVal;

public class PartCF extends ModelObject implements ModelObject.Synchronized {

	@Override
	protected String getTableName() {
		return "INVPartsCF";
	}
	
	/**
	 * Returns a new two-entry array on each call, pairing the item type codes 1 and 2 with their
	 * labels.
	 */
	public KeyVal[] getPartTypes(){
		
		KeyVal[] types = {
				new KeyVal(1,"Stock"),
				new KeyVal(2,"Non-Stock")};
		return types;
	}
	
	@DatabaseField(name = "ItemType")
	protected long itemType;

	@DatabaseField(name = "PartNumber")
	protected String partNumber;

	@DatabaseField(name = "UnitMeasureID")
	protected long unitMeasureId;

	@DatabaseField(name = "SalesDesc")
	protected String salesDesc;

	@DatabaseField(name = "PurchaseDesc")
	protected String purchaseDesc;

	@DatabaseField(name = "CategoryID")
	protected long categoryId;
	
	@DatabaseField(name = "SubCategoryID")
	protected long subCategoryId;
	
	@DatabaseField(name = "IsActive")
	protected boolean isActive;
	
	/**
	 * An int, so inflate reads it with getInt and contentValues writes it through
	 * Integer.toString.
	 */
	@DatabaseField(name = "RecordID")
	protected int recordId;
	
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
	
	@DatabaseField(name = "Serialized")
	protected boolean serialized;
	
	public long getItemType() {
		return itemType;
	}

	/**
	 * For example, setItemType(2) records ItemType as the text 2 and marks the part CHANGED.
	 */
	public void setItemType(long itemType) {
		updateValueForEdit("ItemType", String.valueOf(itemType));
		this.itemType = itemType;
	}

	public String getPartNumber() {
		return partNumber;
	}

	public void setPartNumber(String partNumber) {
		updateValueForEdit("PartNumber", partNumber);
		this.partNumber = partNumber;
	}

	public long getUnitMeasureID() {
		return unitMeasureId;
	}

	public void setUnitMeasureID(long unitMeasureID) {
		updateValueForEdit("UnitMeasureID", String.valueOf(unitMeasureID));
		this.unitMeasureId = unitMeasureID;
	}

	public String getSalesDesc() {
		return salesDesc;
	}

	public void setSalesDesc(String salesDesc) {
		updateValueForEdit("SalesDesc", salesDesc);
		this.salesDesc = salesDesc;
	}

	public String getPurchaseDesc() {
		return purchaseDesc;
	}

	public void setPurchaseDesc(String purchaseDesc) {
		updateValueForEdit("PurchaseDesc", purchaseDesc);
		this.purchaseDesc = purchaseDesc;
	}

	public long getCategoryID() {
		return categoryId;
	}

	public void setCategoryID(long categoryID) {
		updateValueForEdit("CategoryID", String.valueOf(categoryID));
		this.categoryId = categoryID;
	}

	public long getSubCategoryID() {
		return subCategoryId;
	}

	public void setSubCategoryID(long subCategoryID) {
		updateValueForEdit("SubCategoryID", String.valueOf(subCategoryID));
		this.subCategoryId = subCategoryID;
	}

	public boolean getSerialized() {
		return serialized;
	}

	public void setSerialized(boolean serialized) {
		updateValueForEdit("Serialized", serialized ? "1" : "0");
		this.serialized = serialized;
	}

	public boolean isIsActive() {
		return isActive;
	}

	public void setIsActive(boolean isActive) {
		updateValueForEdit("IsActive", isActive ? "1" : "0");
		this.isActive = isActive;
	}

	
}
