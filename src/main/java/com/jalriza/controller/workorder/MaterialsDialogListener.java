/*
 * The callback contract of the materials dialog: one save for a new material, an overload that
 * adds the pricing fields for an edited one, and a cancel.
 */
package com.jalriza.controller.workorder;

import java.util.Calendar;
import java.util.HashMap;

/**
 * Receives the values saved in MaterialsDialog. discountPct is a fraction (15% is 0.15);
 * taxable and printable are 0 or 1.
 */
public interface MaterialsDialogListener {

    /**
     * Save of a new material.
     */
    void onSaveClickMaterials(String description, float quantity, int unitMeasureId, int unitCount, int warehouseId,
            int techId, Calendar entryDate, HashMap<String, String> customFields);

    /**
     * Save of an edited material, with its amounts.
     */
    void onSaveClickMaterials(String description, float quantity, int unitMeasureId, int unitCount, int warehouseId,
            int techId, Calendar entryDate, HashMap<String, String> customFields, float unitSaleAmt,
            float discountAmt, float discountPct, float unitCost, int taxable, int printable);

    /**
     * Called for a cancel instead of either save.
     */
    void onCancelClick();
}
