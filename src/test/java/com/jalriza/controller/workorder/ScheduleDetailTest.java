/*
 * Robolectric tests that drive the schedule detail screen the way a user does: sign in, open
 * Dispatch, tap a board row, then edit the expandable groups and leave with Back. The helpers find
 * a row view through the screen's own adapter, tap or pick through its dialogs, and read the
 * results back from the in-memory server tables and the local SQLite copy. Most tests end with
 * Back, because that step sends the edits. The board field is set by openDetail and read by back,
 * so back only works after openDetail in the same test.
 */
package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalriza.AppDriver;
import com.jalriza.CustomerDirectoryDetailActivity;
import com.jalriza.HomeActivity;
import com.jalriza.JobSiteDirectoryDetailActivity;
import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.controller.item.ItemDirectoryActivity;
import com.jalriza.serverdata.DataService;
import com.jalriza.widget.HorizontalNumberPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDetailTest extends AppDriver {

    /**
     * Board activity that opened the current detail; back() delivers the detail's result to it.
     */
    private DispatchActivity board;

    /** Home → Dispatch → taps the board row of the schedule; returns the detail once its groups are loaded. */
    private DispatchDetailActivity openDetail(long scheduleId) {
        HomeActivity home = signedIn();
        tile(home, 0);
        board = next(home, DispatchActivity.class);
        ListView list = board.findViewById(R.id.listView);
        // The board fills asynchronously, so this waits until a row with the schedule id appears
        // before clicking it.
        idleUntil("board row " + scheduleId, () -> position(list, scheduleId) >= 0);
        list.performItemClick(null, position(list, scheduleId), scheduleId);
        DispatchDetailActivity d = next(board, DispatchDetailActivity.class);
        // Groups 3 and 4 start with a single child whose action is "loading", and group 6 starts
        // empty. The detail is only handed back once both placeholders are replaced and group 6
        // has at least one child.
        idleUntil("detail groups", () -> !loading(d, 3) && !loading(d, 4) && d.listGroupChildren.get(6).size() > 0);
        return d;
    }

    private static int position(ListView list, long id) {
        // Checks the adapter for null on every pass, so a list that has no adapter yet yields -1
        // instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                return i;
            }
        }
        // -1 means the id is not listed yet; openDetail keeps waiting until the result is 0 or
        // more.
        return -1;
    }

    private static boolean loading(DispatchDetailActivity d, int group) {
        // Reads child 0, so the group must have at least one child.
        return d.listGroupChildren.get(group).get(0).action.equals("loading");
    }

    /** The row view the list shows for a child (the adapter caches and reuses them). */
    private static View row(DispatchDetailActivity d, int group, int child) {
        ExpandableListView elv = d.getExpandableListView();
        // Passing null as convertView asks the adapter for a row view without offering one to
        // recycle.
        return d.getExpandableListAdapter().getChildView(group, child, false, null, elv);
    }

    private static String value(DispatchDetailActivity d, int group, int child) {
        return ((TextView) row(d, group, child).findViewById(R.id.tvValue)).getText().toString();
    }

    /** Taps a row of the expanded list, as the user does. */
    private static void tap(DispatchDetailActivity d, int group, int child) {
        ExpandableListView elv = d.getExpandableListView();
        // The group is expanded first because getFlatListPosition only finds a child that is
        // visible in the flat list.
        elv.expandGroup(group);
        elv.performItemClick(row(d, group, child), elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
    }

    /** Opens a spinner row's choice dialog and picks the choice with the given key. */
    @SuppressWarnings("unchecked")
    private static void pick(DispatchDetailActivity d, int group, int child, int key) {
        // Clicking btValue opens the choice dialog. Its items are matched to the row's own
        // ArrayAdapter by index, so the dialog must list choices in the same order as that
        // adapter.
        row(d, group, child).findViewById(R.id.btValue).performClick();
        ArrayAdapter<KeyVal> choices = (ArrayAdapter<KeyVal>) d.listGroupChildren.get(group).get(child).adapter;
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getItem(i).getKey() == key) {
                shadowOf(latestDialog()).clickOnItem(i);
                return;
            }
        }
        // Fails the test when no choice has the requested key, rather than silently picking
        // nothing.
        throw new AssertionError("no choice " + key);
    }

    /** Taps TECH LIST, toggles the given rows of the technician dialog and saves it. */
    private static void techs(DispatchDetailActivity d, int... rows) {
        // Group 1, child 4 is the technician row; its value shows the comma-separated names.
        tap(d, 1, 4);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(android.R.id.list);
        for (int r : rows) {
            // Each row click toggles that technician, so passing row 0 to an assigned technician
            // unassigns them.
            list.performItemClick(null, r, r);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted main-looper work so the labels and statuses updated by the dialog are in
        // place before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Leaves the detail with Back and hands its result to the board, as Android does. */
    private void back(DispatchDetailActivity d) {
        d.onBackPressed();
        // Robolectric does not deliver activity results on its own. The detail's request intent,
        // result code and result intent are replayed into the board, which is what triggers the
        // save.
        shadowOf(board).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
    }

    private Map<String, Object> serverRow(String table, String key, long id) {
        for (Map<String, Object> r : server.rows(table)) {
            // Compares both sides as strings, so an id stored as Integer, Long or String still
            // matches.
            if (String.valueOf(r.get(key)).equals(String.valueOf(id))) {
                return r;
            }
        }
        // Returns null when no row has that id.
        return null;
    }

    private static int count(String sql, String... args) {
        // Expects a single-row, single-column query such as COUNT(*) and returns that first value.
        Cursor c = DataService.getWritableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void openScheduleFillsGroupsFromLocalCopyAndServer() {
        // Group 0 shows customer, job site and problem text; group 1 has 11 slot children and
        // group 2 has 7 labor children. Group 3 lists 2 materials from ESvcOrderTrans plus one
        // button row, giving 3 children. Group 6 lists the 2 RSvcOrderProblems rows.
        DispatchDetailActivity d = openDetail(101);
        ExpandableListAdapter a = d.getExpandableListAdapter();
        assertEquals(7, a.getGroupCount());
        assertEquals("Schedule # 101", a.getGroup(0));
        assertTrue(value(d, 0, 0).contains("Acme Properties"));
        assertTrue(value(d, 0, 0).contains("\nAcme Properties LLC\n100 Main St\n"));
        assertTrue(value(d, 0, 1).contains("Acme HQ"));
        assertEquals("No heat on 2nd floor", value(d, 0, 3));
        assertEquals("Adam 11 7", value(d, 1, 4) + " " + a.getChildrenCount(1) + " " + a.getChildrenCount(2));
        assertEquals(3, a.getChildrenCount(3));
        assertTrue(value(d, 3, 0).contains("FLT-1620"));
        assertEquals(2, count("SELECT COUNT(*) FROM ESvcOrderTrans WHERE ScheduleID = 101"));
        assertEquals(2, a.getChildrenCount(4));
        assertTrue(((TextView) row(d, 4, 0).findViewById(R.id.details)).getText().toString().startsWith("rtu-notes.txt"));
        assertEquals(3, a.getChildrenCount(5));
        assertTrue(value(d, 5, 0).startsWith("I confirm"));
        assertEquals(2, count("SELECT COUNT(*) FROM RSvcOrderProblems WHERE SvcOrderID = 1001"));
        assertEquals(2, a.getChildrenCount(6));
        assertTrue(value(d, 6, 0).startsWith("NO-HEAT"));
        assertTrue(value(d, 6, 1).startsWith("TSTAT"));
    }

    @Test
    public void editSlotAndLaborFieldsSavesOnBack() throws Exception {
        DispatchDetailActivity d = openDetail(101);
        // Group 1, child 3 opens a time dialog, and btnSet applies 12:30.
        tap(d, 1, 3);
        Dialog time = ShadowDialog.getLatestDialog();
        TimePicker tp = time.findViewById(R.id.timePicker);
        tp.setHour(12);
        tp.setMinute(30);
        time.findViewById(R.id.btnSet).performClick();
        // The two pickers are linked. Choosing 3 in child 0 (Status) moves child 1 to 4, and
        // choosing 3 in child 1 (SchedSubStatusID) moves child 0 back to 2. The server row later
        // expects Status 2 and SchedSubStatusID 3.
        pick(d, 1, 0, 3);
        assertEquals("4", d.listGroupChildren.get(1).get(1).value);
        pick(d, 1, 1, 3);
        assertEquals("2", d.listGroupChildren.get(1).get(0).value);
        pick(d, 1, 5, 3);
        tap(d, 1, 7);
        // Child 7 opens an hours and minutes dialog. 1 hour 15 minutes is stored as
        // TotalTravelTime 1.25.
        AlertDialog duration = latestDialog();
        ((NumberPicker) duration.findViewById(R.id.hour)).setValue(1);
        ((NumberPicker) duration.findViewById(R.id.minute)).setValue(15);
        duration.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) row(d, 1, 8).findViewById(R.id.timepicker_input)).setText("20.5");
        ((EditText) row(d, 1, 9).findViewById(R.id.etValue)).setText("Bring the ladder");
        // Group 2 holds labor: repair code 2, repair text, the follow-up check box
        // (FollowUpRequired 1) and follow-up code 1.
        pick(d, 2, 0, 2);
        ((EditText) row(d, 2, 2).findViewById(R.id.etValue)).setText("Belt replaced");
        row(d, 2, 3).findViewById(R.id.checkBox1).performClick();
        pick(d, 2, 4, 1);
        back(d);
        // Priority 3 comes from the pick on group 1, child 5. Once it reaches the server, the rest
        // of the row is expected to be saved as well.
        idleUntil("schedule saved on the server", () -> "3".equals(String.valueOf(serverRow("ESchedBoard", "ScheduleID", 101).get("Priority"))));
        Map<String, Object> r = serverRow("ESchedBoard", "ScheduleID", 101);
        assertEquals("2 3 2 1 1", r.get("Status") + " " + r.get("SchedSubStatusID") + " " + r.get("RepairCodeID") + " "
                + r.get("FollowUpRepairCodeID") + " " + r.get("FollowUpRequired"));
        assertEquals("Bring the ladder|Belt replaced|1.25|20.5", r.get("SlotMessage") + "|" + r.get("RepairDesc") + "|"
                + r.get("TotalTravelTime") + "|" + r.get("TotalTravelDistance"));
        assertTrue(String.valueOf(r.get("InvoiceDesc")).contains("Adjusted and tested"));
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // 210 * 60000 ms is 210 minutes, so EndTime must fall 3 h 30 min after StartTime.
        assertEquals(210 * 60000L, f.parse(String.valueOf(r.get("EndTime"))).getTime() - f.parse(String.valueOf(r.get("StartTime"))).getTime());
        idleUntil("slot saved locally", () -> "3|Bring the ladder".equals(local("SELECT Priority || '|' || SlotMessage FROM ESchedBoard WHERE _id = 101")));
    }

    @Test
    public void assignTechniciansMovesStatusAndSavesOnBack() {
        DispatchDetailActivity d = openDetail(101);
        // Row 0 is the one technician already assigned, so this toggle leaves the list empty. The
        // label's length becomes 0 and Status and SchedSubStatusID both drop to 1.
        techs(d, 0);
        assertEquals("0 1 1", value(d, 1, 4).length() + " " + d.listGroupChildren.get(1).get(0).value + " "
                + d.listGroupChildren.get(1).get(1).value);
        // Status 2 with no technicians: Back must refuse, show the assign-technician toast and
        // keep the activity open.
        pick(d, 1, 0, 2);
        d.onBackPressed();
        assertEquals(app.getString(R.string.schedule_assign_tech), ShadowToast.getTextOfLatestToast());
        assertTrue(!d.isFinishing());
        pick(d, 1, 0, 1);
        // Status is reset to 1 before adding technicians 0 and 1. Assigning them moves Status to
        // 2, and TechList becomes "2,3".
        techs(d, 0, 1);
        assertEquals("Adam, Bob 2", value(d, 1, 4) + " " + d.listGroupChildren.get(1).get(0).value);
        back(d);
        // The server TechList starts as "2", so any other value means the save has arrived.
        idleUntil("techs saved on the server", () -> !"2".equals(String.valueOf(serverRow("ESchedBoard", "ScheduleID", 101).get("TechList"))));
        Map<String, Object> r = serverRow("ESchedBoard", "ScheduleID", 101);
        assertEquals("2,3 2 2", r.get("TechList") + " " + r.get("Status") + " " + r.get("SchedSubStatusID"));
        idleUntil("techs saved locally", () -> "2,3".equals(local("SELECT TechList FROM ESchedBoard WHERE _id = 101")));
    }

    @Test
    public void leadTechnicianIsStarred() {
        // A negative id in TechList marks that technician with a star in the label, here "Bob*".
        serverRow("ESchedBoard", "ScheduleID", 101).put("TechList", "2,-3");
        DispatchDetailActivity d = openDetail(101);
        assertEquals("Adam, Bob*", value(d, 1, 4));
    }

    @Test
    public void customerAndJobSiteOpenFromTheDetail() {
        DispatchDetailActivity d = openDetail(101);
        // Tapping the customer row, then the job-site row, starts the matching directory detail
        // for the same record.
        tap(d, 0, 0);
        assertEquals("Acme Properties", next(d, CustomerDirectoryDetailActivity.class).getExpandableListAdapter().getGroup(0));
        tap(d, 0, 1);
        assertEquals("Acme HQ", next(d, JobSiteDirectoryDetailActivity.class).getExpandableListAdapter().getGroup(0));
    }

    private static View materialButton(DispatchDetailActivity d, int id) {
        // The last child of group 3 is the row that holds the add and remove buttons, after all
        // material rows.
        return row(d, 3, d.listGroupChildren.get(3).size() - 1).findViewById(id);
    }

    /** Adds the second part of the item search to the materials, with the dialog's defaults. */
    static void addMaterial(DispatchDetailActivity d) {
        materialButton(d, R.id.btnAdd).performClick();
        ItemDirectoryActivity items = next(d, ItemDirectoryActivity.class);
        // Queries with an empty search field; the test data then returns exactly 2 items.
        click(items, R.id.btnQuery);
        ListView list = items.findViewById(R.id.listView);
        idleUntil("item search", () -> list.getAdapter().getCount() == 2);
        // Picks the second result. Its form is saved with default values, and the item directory's
        // result is replayed into the detail.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSave).performClick();
        shadowOf(d).receiveResult(items.getIntent(), shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());
    }

    private static void idleUntilSaved(DispatchDetailActivity d) {
        idleUntil("materials saved", () -> {
            Dialog p = ShadowDialog.getLatestDialog();
            // Done when the latest dialog is not a ProgressDialog or has been dismissed. This
            // holds at once if no progress dialog was ever shown.
            return !(p instanceof ProgressDialog) || !p.isShowing();
        });
    }

    private List<Map<String, Object>> serverMaterials(long scheduleId) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Keeps server order, so tests expect a newly added material at the end of the list.
        for (Map<String, Object> r : server.rows("ESvcOrderTrans")) {
            if (String.valueOf(r.get("ScheduleID")).equals(String.valueOf(scheduleId))) {
                out.add(r);
            }
        }
        return out;
    }

    @Test
    public void addMaterialThroughTheItemPicker() {
        DispatchDetailActivity d = openDetail(101);
        materialButton(d, R.id.btnAdd).performClick();
        ItemDirectoryActivity items = next(d, ItemDirectoryActivity.class);
        type(items, R.id.editQuery, "FLT");
        click(items, R.id.btnQuery);
        ListView list = items.findViewById(R.id.listView);
        idleUntil("item search", () -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        Dialog form = ShadowDialog.getLatestDialog();
        HorizontalNumberPicker qty = form.findViewById(R.id.Picker1);
        // Two increments from the default give TempQty 3.
        qty.findViewById(R.id.increment).performClick();
        qty.findViewById(R.id.increment).performClick();
        ((Spinner) form.findViewById(R.id.spUnitMeasure)).setSelection(2);
        form.findViewById(R.id.btnSave).performClick();
        // Saving the form finishes the item directory; its result is then replayed into the detail
        // by hand.
        assertTrue(items.isFinishing());
        shadowOf(d).receiveResult(items.getIntent(), shadowOf(items).getResultCode(), shadowOf(items).getResultIntent());
        idleUntilSaved(d);
        List<Map<String, Object>> rows = serverMaterials(101);
        assertEquals(3, rows.size());
        Map<String, Object> r = rows.get(2);
        assertEquals("1 3.0 2 Air filter 16x20", r.get("PartID") + " " + r.get("TempQty") + " " + r.get("WarehouseID") + " " + r.get("InvoiceDesc"));
        assertEquals("3 36.0", r.get("UnitMeasureID") + " " + r.get("Quantity"));
        // The server's SvcDetailID must match the local _id, so the local row is keyed by the
        // server's id.
        assertEquals(1, count("SELECT COUNT(*) FROM ESvcOrderTrans WHERE _id = ? AND TempQty = 3 AND ScheduleID = 101", String.valueOf(r.get("SvcDetailID"))));
        // 2 original materials, the new one and the button row make 4 children.
        assertEquals(4, d.listGroupChildren.get(3).size());
    }

    @Test
    public void editMaterialSavesLocallyAndOnTheServer() {
        DispatchDetailActivity d = openDetail(101);
        // Clears IsTech for every employee. The saved TechID is still expected to be 2.
        DataService.getWritableDatabase().execSQL("UPDATE EMPEmployeeCF SET IsTech = 0");
        tap(d, 3, 0);
        Dialog form = ShadowDialog.getLatestDialog();
        form.findViewById(R.id.Picker1).findViewById(R.id.increment).performClick();
        ((EditText) form.findViewById(R.id.etInvoiceDescriptioni)).setText("Air filter 16x20, pleated");
        ViewGroup fields = form.findViewById(R.id.customFildsView);
        // The fourth custom-field view holds the EditText inside its second child; its value is
        // saved as CF4.
        EditText hours = (EditText) ((ViewGroup) ((ViewGroup) fields.getChildAt(3)).getChildAt(1)).getChildAt(0);
        hours.setText("1.2.3");
        form.findViewById(R.id.btnSave).performClick();
        // "1.2.3" is not a number, so Save is rejected with a toast and the form stays open for
        // another try.
        assertEquals(app.getString(R.string.error_invalide_custom_fields), ShadowToast.getTextOfLatestToast());
        hours.setText("12");
        form.findViewById(R.id.btnSave).performClick();
        idleUntilSaved(d);
        Map<String, Object> r = serverRow("ESvcOrderTrans", "SvcDetailID", 201);
        assertEquals("3.0 Air filter 16x20, pleated 2", r.get("TempQty") + " " + r.get("InvoiceDesc") + " " + r.get("TechID"));
        assertTrue(String.valueOf(r.get("CF3")).startsWith("2024-05-06"));
        assertEquals("12", r.get("CF4"));
        assertEquals(1, count("SELECT COUNT(*) FROM ESvcOrderTrans WHERE _id = 201 AND TempQty = 3 AND InvoiceDesc LIKE '%pleated'"));
        assertTrue(value(d, 3, 0).startsWith("3.0 Each of FLT-1620"));
    }

    @Test
    public void removeMaterialsLocallyAndOnTheServer() {
        DispatchDetailActivity d = openDetail(101);
        materialButton(d, R.id.btnRemove).performClick();
        AlertDialog pickList = latestDialog();
        // The remove dialog lists the 2 materials only, not the button row.
        assertEquals(2, pickList.getListView().getCount());
        shadowOf(pickList).clickOnItem(0);
        shadowOf(pickList).clickOnItem(1);
        pickList.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        idleUntilSaved(d);
        assertEquals(0, serverMaterials(101).size());
        assertEquals(0, count("SELECT COUNT(*) FROM ESvcOrderTrans WHERE ScheduleID = 101"));
        // With both materials removed, only the button row is left.
        assertEquals(1, d.listGroupChildren.get(3).size());
    }

    @Test
    public void materialAddedOfflineIsQueuedAndSentOnReturn() {
        DispatchDetailActivity d = openDetail(101);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        ShadowConnectivityManager cm = shadowOf(manager);
        // No active network: the add is kept locally and queued instead of being sent.
        cm.setActiveNetworkInfo(null);
        addMaterial(d);
        idleUntilSaved(d);
        // The queued insert and the local row both use the temporary id -1, and the server still
        // has only its 2 rows.
        assertEquals(1, count("SELECT COUNT(*) FROM db_changes WHERE table_name = 'ESvcOrderTrans' AND change_type = 'insert' AND record_id = -1"));
        assertEquals(1, count("SELECT COUNT(*) FROM ESvcOrderTrans WHERE _id = -1 AND PartID = 4"));
        assertEquals(2, serverMaterials(101).size());
        cm.setActiveNetworkInfo(network);
        int child = 0;
        // Finds the queued material's row by its -1 id; the loop assumes such a child exists.
        while (d.listGroupChildren.get(3).get(child).id != -1) {
            child++;
        }
        tap(d, 3, child);
        Dialog edit = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.Picker1).findViewById(R.id.increment).performClick();
        edit.findViewById(R.id.btnSave).performClick();
        idleUntilSaved(d);
        // One increment from 1 gives TempQty 2. The edit updates the queued local row, and the
        // later send carries the new quantity.
        assertEquals(1, count("SELECT COUNT(*) FROM ESvcOrderTrans WHERE _id = -1 AND TempQty = 2"));
        back(d);
        // Back delivers the result with the network restored. The queued insert reaches the server
        // as its third row, with PartID 4 and TempQty 2, and the db_changes queue is emptied.
        idleUntil("queued material sent", () -> serverMaterials(101).size() == 3);
        assertEquals("4 2.0", serverMaterials(101).get(2).get("PartID") + " " + serverMaterials(101).get(2).get("TempQty"));
        idleUntil("queue emptied", () -> count("SELECT COUNT(*) FROM db_changes WHERE table_name = 'ESvcOrderTrans'") == 0);
    }
}
