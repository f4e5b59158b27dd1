/*
 * Maps unit-of-measure rows through annotated fields and offers two lookups, all rows or only
 * active ones, each returned as an array.
 */
package com.jalriza.model;

import java.util.ArrayList;

public class UnitMeasure extends ModelObject {
	@DatabaseField(name = "Description")
	protected String description;

	@DatabaseField(name = "UnitCount")
	protected int unitCount;

	@DatabaseField(name = "RecordID")
	protected int recordId;

	@DatabaseField(name = "IsActive")
	protected boolean isActive;

	@Override
	protected String getTableName() {
		return "INVUnitMeasure";
	}

	public String getDescription() {
		return this.description;
	}

	@Override
	public String toString() {
		// Delegates to getDescription, so it yields null when no description was loaded.
		return getDescription();
	}

	public static UnitMeasure[] getAllItems() {

		ArrayList<UnitMeasure> list = (ArrayList<UnitMeasure>) findAll(UnitMeasure.class);

		return list.toArray(new UnitMeasure[list.size()]);

	}

	public static UnitMeasure[] getActiveItems() {

		// IsActive is compared with the string "1", so only rows storing 1 there are returned.
		ArrayList<UnitMeasure> list = (ArrayList<UnitMeasure>) find(UnitMeasure.class, "IsActive = ?", new String[] { "1" });

		return list.toArray(new UnitMeasure[list.size()]);

	}
}
