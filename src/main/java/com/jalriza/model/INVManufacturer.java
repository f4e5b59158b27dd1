package com.jalriza.model;

import java.util.ArrayList;

/**
 * Model class for INV Manufacturer.
 */
public class INVManufacturer extends ModelObject {
	
	@DatabaseField(name="ManufactureName")
	protected String manufacturerName;
	
	@DatabaseField(name="IsActive")
	protected boolean isActive;
	

	@Override
	protected String getTableName() {
		return "INVManufacturer";
	}

	/**
	 * This is used wherever a manufacturer is shown as text. It returns the stored name unchanged.
	 */
	@Override	
	public String toString() {
		return this.manufacturerName;
	}
	
	/**
	 * Gets all active Inventory Manufacturers in DB
	 * 
	 * @return
	 * ArrayList of active manufacturers
	 */
	public static ArrayList<INVManufacturer> getAllActiveManufacturers() {
		// SQLite stores booleans as integers, so active rows match 1. The raw cast relies on find
		// returning an ArrayList.
		return (ArrayList) ModelObject.find(INVManufacturer.class, "IsActive = 1", null);
	}
		
}
