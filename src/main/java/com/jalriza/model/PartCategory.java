/*
 * Maps rows of the INVPartCatagory table with a description and an active flag; toString returns
 * the description, so a list of categories shows their names.
 */
package com.jalriza.model;

import java.util.ArrayList;

public class PartCategory extends ModelObject {

	@Override
	protected String getTableName() {
		return "INVPartCatagory";
	}

	@DatabaseField(name = "Description")	
	protected String description;
	
	@DatabaseField(name = "IsActive")
	protected boolean isActive;

	@Override
	public String toString() {
		return description;
	}
	
	public static ArrayList<PartCategory> getAllCategories() {
		
		// Only rows whose IsActive is 1, sorted by Description; null if the injector fails.
		ArrayList<PartCategory> list = (ArrayList<PartCategory>) PartCategory.find(PartCategory.class, "IsActive = '1'", null, null, null, "Description");
		
		return list;
	}
	
	public ArrayList<PartSubCategory> getSubCategories(){
		return PartSubCategory.getSubCategoriesOfCategory(this);
	}
}
