/*
 * Maps rows of the part sub-category table to objects through annotated fields, and looks up the
 * active sub-categories that belong to one part category.
 */
package com.jalriza.model;

import java.util.ArrayList;

public class PartSubCategory extends ModelObject {
	
	@DatabaseField(name="Description")
	protected String description;
	
	@DatabaseField(name="CategoryID")
	protected int categoryId;
	
	@DatabaseField(name="IsActive")
	protected boolean isActive;
	
	@Override
	protected String getTableName() {
		return "INVPartSubCatagory";
	}
	
	@Override
	public String toString() {
		return description;
	}
	
	/**
	 * Only rows with IsActive = '1' whose CategoryID equals the category's key are returned; the
	 * key is bound to the placeholder. The result is cast to ArrayList, so find must return that
	 * type.
	 */
	public static ArrayList<PartSubCategory> getSubCategoriesOfCategory(PartCategory category) {

		return (ArrayList<PartSubCategory>)find(
				PartSubCategory.class, 
				"IsActive = '1' AND CategoryID = ?",
				new String[] {category.getPK()},
				null, null, "Description"
			);
	}

}
