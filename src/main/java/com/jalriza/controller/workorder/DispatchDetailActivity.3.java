package com.jalriza.controller.workorder;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalriza.BaseExpandableListActivity;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DispatchDetailActivity extends BaseExpandableListActivity
        implements DateTimeDialogListener, DispatchTechListDialogListener,
        MaterialsDialogListener{
    static final SimpleDateFormat sdf_system = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    private long _id;
    private int statusId;
    private String techList;
    private float saleTotalAmount; //  Total sale amount for materials

	private int svcOrderID;
    private long custID;
    private long custSiteID;

    protected SQLiteDatabase db;
    private int currentGroupPosition;
    private int currentChildPosition;


    /**
     * The status list depends on whether the user holds full access to CompleteOrCancelSlot.
     * onSaveClickTechList relies on its first two entries.
     */
    private KeyVal statusCodeArray[] = com.jalriza.model.Status.getStatuses(ACL.canOpenRight("CompleteOrCancelSlot",
            ACL.ACLAccessRight.ACLFullAccess));
    protected CharSequence[] materialsOptions;
    protected int[] materialsOptionsArray;

    protected Map <String, Object> scheduleChangeMap;
    private boolean hasWriteAccess = false;
    private boolean canReactivate = true;
    private boolean isActivityFinished = false;
    private boolean hasSignature = false;

    protected List<ArrayList<DispatchDetailAction>> listGroupChildren;
    protected MyExpandableListAdapter mAdapter;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set only when the activity is really closing, not on a plain pause.
        if(this.isFinishing()){
            this.isActivityFinished = true;
        }
    }

    @Override
    public void onBackPressed(){
        if(this.hasWriteAccess){
            //  Block leaving without an assigned tech unless the status is 0 or 1
            if(statusId != 1 && statusId != 0){
                if(techList.equals("0")){
                    Toast.makeText(this, R.string.schedule_assign_tech, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            Intent intent = getIntent();
            Bundle changeBundle = new Bundle();
            for(String key : scheduleChangeMap.keySet()){
                // CustSignature is copied as raw bytes only when SignatureService is absent. Every
                // other value in scheduleChangeMap must be a String, or the cast fails.
                if(!CompatibilityManager.isFeaturePresent("SignatureService")
                        && "CustSignature".equals(key)) {
                    changeBundle.putByteArray(key, (byte[])scheduleChangeMap.get(key));
                } else {
                    changeBundle.putString(key, (String)scheduleChangeMap.get(key));
                }
            }
            intent.putExtra("ScheduleChangeBundle", changeBundle);
            // The caller gets the edited fields in "ScheduleChangeBundle" only with write access.
            // Read-only users always return RESULT_CANCELED.
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
    }




    private ArrayList<DispatchDetailAction> fetchDispatchMaterials(){
        ArrayList<DispatchDetailAction> children = new ArrayList<DispatchDetailAction>();
        this.saleTotalAmount = 0;  //  Resets total amount to 0
        //  Load existing materials
        final String materialsSQL = "SELECT ESvcOrderTrans._id, ESvcOrderTrans.InvoiceID," +
                " ESvcOrderTrans.PartID, ESvcOrderTrans.InvoiceDesc, ESvcOrderTrans.TempQty, " +
                "ESvcOrderTrans.UnitMeasureID, ESvcOrderTrans.EntryDate, "  +
                "ESvcOrderTrans.TechID, ESvcOrderTrans.WarehouseID, " +
                "ESvcOrderTrans.UnitSaleAmt, ESvcOrderTrans.LineSaleTotal, " +
                "INVPartsCF.PartNumber, INVUnitMeasure.Description AS unitDescription, " +
                "INVWarehouse.Description AS warehouseDescription FROM ESvcOrderTrans " +
                "LEFT OUTER JOIN INVPartsCF ON INVPartsCF._id = ESvcOrderTrans.PartID " +
                "LEFT OUTER JOIN INVUnitMeasure ON INVUnitMeasure._id = ESvcOrderTrans.UnitMeasureID " +
                "LEFT OUTER JOIN INVWarehouse ON INVWarehouse._id = ESvcOrderTrans.WarehouseID " +
                "WHERE ESvcOrderTrans.ScheduleID = ?";
        Cursor mcurs = db.rawQuery(materialsSQL, new String[]{"" + this._id});
        Map<Integer, String> materialsHoldMap  = new HashMap<Integer, String>();
        if(mcurs.moveToFirst()){
            for(int i = 0; i < mcurs.getCount(); i++){
                Log.d("FO", "PartNumber is " + Util.getCleanedStringFromCursor(mcurs, "PartNumber", "", ""));
                DispatchDetailAction action = new DispatchDetailAction();
                action.label = "";
                action.value = mcurs.getFloat(mcurs.getColumnIndex("TempQty")) + " "
                        + Util.getCleanedStringFromCursor(mcurs, "unitDescription")
                        + " of " + Util.getCleanedStringFromCursor(mcurs, "PartNumber")
                        + " from " + Util.getCleanedStringFromCursor(mcurs, "warehouseDescription")
                        + ". \nDESCRIPTION: " + Util.getCleanedStringFromCursor(mcurs, "InvoiceDesc");
                action.action = "materials";
                action.onclick = 10;
                action.id = mcurs.getInt(mcurs.getColumnIndex("_id"));
                action.lineSaleTotal = mcurs.getFloat(mcurs.getColumnIndex("LineSaleTotal"));
                children.add(action);
                // A material counts as not yet invoiced when InvoiceID is SQL NULL or the text
                // "null". Only those lines become choices in the materials dialog.
                if(mcurs.isNull(mcurs.getColumnIndex("InvoiceID")) ||
                        "null".equals(Util.getCleanedStringFromCursor(mcurs, "InvoiceID"))){
                    //  materials not yet invoiced
                    Log.d("FO", "HERE - branch to add material to the HoldMap");
                    materialsHoldMap.put(mcurs.getInt(mcurs.getColumnIndex("_id")),
                                            Util.getCleanedStringFromCursor(mcurs, "PartNumber"));
                }
                // The total adds up every line of the schedule, invoiced or not.
                this.saleTotalAmount += action.lineSaleTotal;
                mcurs.moveToNext();
            }
        }
        mcurs.close();

        Log.d("FO", "HERE - HoldMap size = " + materialsHoldMap.size());
        //  Builds the part numbers shown to the user and their matching PK's
        this.materialsOptions = new CharSequence[materialsHoldMap.size()];
        this.materialsOptionsArray = new int[materialsHoldMap.size()];
        int j = 0;
        for(int key : materialsHoldMap.keySet()){
            this.materialsOptions[j] = materialsHoldMap.get(key);
            this.materialsOptionsArray[j] = key;
            j++;
        }

        // The buttons row is always appended last, even when the schedule has no materials.
        DispatchDetailAction action = new DispatchDetailAction();
        action.label = "";
        action.action = "materials_buttons";
        children.add(action);

        return children;
    }



    private ArrayList<DispatchDetailAction> fetchDispatchProblems(){
        ArrayList<DispatchDetailAction> children = new ArrayList<DispatchDetailAction>();
        // Each problem becomes one text row, built as "code: description", then priority, resident
        // and "Equipment Name: part" on new lines. Parts that are empty are skipped along with
        // their separator.
        final String problemsSQL = "SELECT " +
                "RSvcOrderProblems._id, " +
                " RSvcOrderProblems.ProblemCode, " +
                " RSvcOrderProblems.ProblemDesc, " +
                " ARCustEquip.PartID, " +
                " RSvcOrderProblems.Priority, " +
                " RSvcOrderProblems.ResidentName " +
                "FROM RSvcOrderProblems LEFT OUTER JOIN ARCustEquip ON ARCustEquip._id = RSvcOrderProblems.CustEquipID " +
                "WHERE RSvcOrderProblems.SvcOrderID = ?";
        Cursor pcurs = db.rawQuery(problemsSQL, new String[]{"" + this.svcOrderID});

        if(pcurs.moveToFirst()){
            for(int i = 0; i < pcurs.getCount(); i++){
                DispatchDetailAction action = new DispatchDetailAction();
                action.label = "";
                action.id = pcurs.getInt(pcurs.getColumnIndex("_id"));
                String lineSeparator = System.getProperty("line.separator");
                action.value = Util.getCleanedStringFromCursor(pcurs,"ProblemCode");
                String prbDesc = Util.getCleanedStringFromCursor(pcurs,"ProblemDesc");
                if(!prbDesc.equals("")){
                    String value = action.value;
                    action.value = value + ": " + prbDesc;
                }
                String prbPrior = Util.getCleanedStringFromCursor(pcurs,"Priority");
                if(!prbPrior.equals("")){
                    String value = action.value;
                    action.value = value + lineSeparator + prbPrior;
                }
                String prbResident = Util.getCleanedStringFromCursor(pcurs,"ResidentName");
                if(!prbResident.equals("")){
                    String value = action.value;
                    action.value = value + lineSeparator + prbResident;
                }
                String equipName = Util.getCleanedStringFromCursor(pcurs,"PartID");
                if(!equipName.equals("")){
                    String value = action.value;
                    action.value = value + lineSeparator + "Equipment Name: " + equipName;
                }
                action.action = "textview";

                children.add(action);
                pcurs.moveToNext();
            }
        }
        pcurs.close();
        return children;
    }

    /**
     * Builds one text row per history record of the service order.
     */
    private ArrayList<DispatchDetailAction> fetchDispatchHistory(){
        ArrayList<DispatchDetailAction> children = new ArrayList<DispatchDetailAction>();
        Cursor hcurs = db.query("RSvcOrderHistory", new String[]{"CustEquipID", "CustSiteID",
                        "ResidentID", "ShortDesc", "TransType"},
                " SvcOrderID = ? ",
                new String[]{"" + this.svcOrderID},
                null, null, null);
        if(hcurs.moveToFirst()){
            for(int i = 0; i < hcurs.getCount(); i++){
                Log.d("FO", "PartNumber is " + Util.getCleanedStringFromCursor(hcurs, "PartNumber", "", ""));
                DispatchDetailAction action = new DispatchDetailAction();
                action.label = "";
                action.value = hcurs.getFloat(hcurs.getColumnIndex("CustEquipID")) + " "
                        + Util.getCleanedStringFromCursor(hcurs, "CustSiteID")
                        + Util.getCleanedStringFromCursor(hcurs, "ResidentID")
                        + Util.getCleanedStringFromCursor(hcurs, "ShortDesc")
                        + Util.getCleanedStringFromCursor(hcurs, "TransType");
                action.action = "textview";
                action.id = hcurs.getInt(hcurs.getColumnIndex("_id"));
                children.add(action);
                hcurs.moveToNext();
            }
        }
        hcurs.close();
        return children;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.dispatch_detail, menu);
        if(!CompatibilityManager.isFeaturePresent("SendSignedWorkOrder"))
            menu.findItem(R.id.sendWorkOrder).setVisible(false);
        return true;
    }

    /**
     * With write access, the pending changes go to SaveChangeMapToDB along with the intent for the
     * send screen. Read-only users open that screen directly.
     */
    private void saveChangeMapToDb() {
        Intent i = new Intent(this, SendWorkOrderActivity.class);
        i.putExtra("customerId", custID);
        i.putExtra("jobSiteId", custSiteID);
        // Cast so that woId is stored as a long extra, like the other ids.
        i.putExtra("woId", (long)svcOrderID);
        i.putExtra("schedId", _id);
        if (hasWriteAccess) {
            new SaveChangeMapToDB(false, i).execute();
        } else {
            startActivity(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Intent i;
        // With SignatureService present, the signature flag is refreshed from ESchedBoard each
        // time a menu item is chosen. If no row matches, the previous value is kept.
        if (CompatibilityManager.isFeaturePresent("SignatureService")) {
            Cursor myCursor = null;
            SQLiteDatabase db = DataService.getWritableDatabase();

            try {
                myCursor = db.rawQuery("SELECT HasSignature FROM ESchedBoard WHERE ESchedBoard._id = ?",
                        new String[]{"" + this._id});
                if (myCursor.moveToFirst()) {
                    hasSignature = myCursor.getInt(myCursor.getColumnIndex("HasSignature")) == 1;
                }
            }
            finally {
                myCursor.close();
            }
        }
        boolean checkSignature = false;
        File tempFile = new File(Config.getSignaturesTempFilePath(this._id, this.svcOrderID));
        File emptyFile = new File(Config.getSignaturesEmptyFilePath(this._id, this.svcOrderID));
        File imagePath = new File(Config.getSignaturesFilePath(this._id, this.svcOrderID));
        // A stored signature counts only when neither the temp file nor the empty-signature file
        // exists for this schedule. Without SignatureService, checkSignature stays false and
        // sending relies on hasSignature alone.
        if (CompatibilityManager.isFeaturePresent("SignatureService")) {
            if (hasSignature)
                checkSignature = (hasSignature && !tempFile.exists() && !emptyFile.exists());
            else
                checkSignature = false;
        }
        switch (item.getItemId()){
            case R.id.copySchedule:
                if(this.hasWriteAccess && this.canReactivate){
                    i = new Intent(this, NewScheduleActivity.class);
                    // Mode 1 copies this schedule and mode 2 in the follow-up case creates a
                    // follow-up. Both are allowed only with write access on a schedule that can be
                    // reactivated.
                    i.putExtra("mode", 1);
                    i.putExtra("schedule_id", this._id);
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.schedule_no_write_access,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.followUpSchedule:
                if(this.hasWriteAccess && this.canReactivate){
                    Intent j = new Intent(this, NewScheduleActivity.class);
                    j.putExtra("mode", 2);
                    j.putExtra("schedule_id", this._id);
                    startActivity(j);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.schedule_no_write_access,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.sendWorkOrder:
                // Sending a work order needs a network connection. Offline it only shows a
                // warning.
                if (Util.checkInternetConnection(this)) {
                    if (CompatibilityManager.isFeaturePresent("SignatureService")) {
                        Log.d("FO", new StringBuilder(String.valueOf(this.hasSignature)).toString());
                        if (checkSignature)
                            saveChangeMapToDb();
                        else
                            Toast.makeText(this, R.string.warning_not_signed, Toast.LENGTH_LONG).show();

                    }
                    else if (hasSignature)
                        saveChangeMapToDb();
                    else
                        Toast.makeText(this, R.string.warning_not_signed, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this, R.string.warning_online_only, Toast.LENGTH_LONG).show();
                }
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item){
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onDateTimeSet(Calendar calendar) {
        Log.d("FO", "Back in listern hourOfDay = " + calendar.getTime().getHours());
        // Stores the picked time as local time in the sdf_system pattern, with no zone, then
        // records it as a pending change.
        this.listGroupChildren.get(currentGroupPosition).get(currentChildPosition).value =
                sdf_system.format(calendar.getTime());
        saveChangesToMap(currentGroupPosition, currentChildPosition);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveClickTechList(HashMap<Integer, String> techList) {
        String techIds = "";
        if(!techList.isEmpty()) {
            int i = 0;
            for (int id : techList.keySet()) {
                // Joins the chosen ids with commas and no trailing comma; for example ids 3 and 7
                // give "3,7". The order follows the HashMap's key iteration, not the order of
                // selection.
                techIds = techIds + Integer.toString(id) + ((techList.size() - 1) > i ? "," : "");
                i++;
            }
            // The status row is read four rows above the tech row in the same group, so those two
            // rows must keep that distance.
            DispatchDetailAction statusAction
                    = this.listGroupChildren.get(currentGroupPosition).get(currentChildPosition-4);
            // Index 0 of statusCodeArray is treated as the unassigned status and index 1 as the
            // assigned status. Picking techs only moves an unassigned order to assigned and leaves
            // any other status alone.
            String unassignedStatus = String.valueOf(statusCodeArray[0].key);
            String assignedStatus = String.valueOf(statusCodeArray[1].key);
            if(statusAction.value.equals(unassignedStatus)){
                statusAction.value = assignedStatus;
                updatedStatus(statusCodeArray[1].key, this.currentGroupPosition, this.currentChildPosition-4);
            }
        } else {
            // "0" stands for no tech assigned. onBackPressed checks for this exact string before
            // it lets the user leave.
            techIds = "0";
            DispatchDetailAction statusAction
                    = this.listGroupChildren.get(currentGroupPosition).get(currentChildPosition-4);
            String unassignedStatus = String.valueOf(statusCodeArray[0].key);
            // Clearing every tech forces the status back to unassigned unless it is already there.
            if(!statusAction.value.equals(unassignedStatus)){
                statusAction.value = unassignedStatus;
                updatedStatus(statusCodeArray[0].key, this.currentGroupPosition, this.currentChildPosition-4);
            }
        }
        this.techList = techIds;
        Log.d("FO", "In onSaveClick and the techIds = " + techIds);
        this.listGroupChildren.get(currentGroupPosition).get(currentChildPosition).value =
                techIds;
        saveChangesToMap(currentGroupPosition, currentChildPosition);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCancelClick() {
        //  Do nothing
    }

    /**
     * Pending changes are keyed by the row's dbfield, so a later edit of the same field replaces
     * the earlier value.
     */
    private void saveChangesToMap(int groupPosition, int childPosition) {
        Log.d("FO", "DispatchDetailActivity:  saveChangesToMap(" + groupPosition + ", "
                + childPosition + ") called.");
        DispatchDetailAction dda = this.listGroupChildren.get(groupPosition).get(childPosition);
        this.scheduleChangeMap.put(dda.dbfield, dda.value);
    }
}
