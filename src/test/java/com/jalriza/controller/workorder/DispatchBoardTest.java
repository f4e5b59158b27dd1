/*
 * Drives the dispatch board, which lists one day's schedules with status and technician filters,
 * against the test server's ESchedBoard rows. The board is built through an ActivityController, so
 * a test can destroy it and open a new one to show that filters persist. Long-press menus on rows
 * open a quick-edit dialog or start NewScheduleActivity, and menu items start new schedules or
 * work orders. Those forms are finished and their results are handed back to the board by hand,
 * after which the board reloads. Assertions read each row as a '|'-joined string of its text views
 * and inspect the rows posted to the server.
 */
package com.jalriza.controller.workorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalriza.AppDriver;
import com.jalriza.CustomerDirectoryActivity;
import com.jalriza.EquipmentDirectoryActivity;
import com.jalriza.HomeActivity;
import com.jalriza.JobSiteDirectoryActivity;
import com.jalriza.R;
import com.jalriza.ResidentDirectoryActivity;
import com.jalriza.widget.DateTimePickerDialog;
import com.jalriza.widget.customfield.DateTimeField;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DispatchBoardTest extends AppDriver {

    /**
     * Held so reopen() can take this exact board instance through pause, stop and destroy.
     */
    private ActivityController<DispatchActivity> controller;

    /**
     * The intent that opened the current form, kept so saved() can deliver a result for that
     * request back to the board.
     */
    private Intent started;

    /**
     * Home tile 0 starts the board. It is built from the started intent through a controller
     * instead of next(), so its lifecycle stays under the test's control.
     */
    private DispatchActivity board(HomeActivity home) {
        tile(home, 0);
        controller = Robolectric.buildActivity(DispatchActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        return settled(controller.get());
    }

    /**
     * A full teardown and a fresh start make the filters pass through the app's saved state rather
     * than fields of the old instance.
     */
    private DispatchActivity reopen(HomeActivity home) {
        controller.pause().stop().destroy();
        return board(home);
    }

    /**
     * Each index is clicked once and clicks toggle, so passing an item that is already checked
     * unchecks it. The positive button applies the choice and the board reload is awaited.
     */
    private static void filter(DispatchActivity board, int button, int... items) {
        click(board, button);
        AlertDialog d = latestDialog();
        for (int i : items) {
            shadowOf(d).clickOnItem(i);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settled(board);
    }

    private static DispatchActivity settled(DispatchActivity board) {
        // Only a showing ProgressDialog counts as busy. Any other latest dialog, or none, counts
        // as settled.
        idleUntil("board refresh", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
        return board;
    }

    /**
     * Renders row i and joins seven text views, each followed by '|', giving for example "9:00
     * AM|Assigned|WO:\t1001|SLOT:\t101|...". The trailing '|' is why tests can match suffixes.
     */
    private static String row(DispatchActivity board, int i) {
        ListView list = board.findViewById(R.id.listView);
        View v = list.getAdapter().getView(i, null, list);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.tvTime, R.id.tvStatus, R.id.tvWorkOrder, R.id.tvSlot, R.id.tvTechNames, R.id.tvLine2, R.id.tvLine3}) {
            sb.append(((TextView) v.findViewById(id)).getText()).append('|');
        }
        return sb.toString();
    }

    private static int rows(DispatchActivity board) {
        return ((ListView) board.findViewById(R.id.listView)).getAdapter().getCount();
    }

    /**
     * populateItems creates the child views, so `row` is a child position. `item` is the
     * context-menu position. Callers whose menu item starts an activity ignore the returned
     * dialog.
     */
    private static <T extends Dialog> T longPress(DispatchActivity board, int row, int item) {
        ListView list = board.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        list.getChildAt(row).performLongClick();
        shadowOf(latestDialog()).clickOnItem(item);
        idle();
        return (T) ShadowDialog.getLatestDialog();
    }

    /**
     * Calendar months and DatePicker months are both zero-based, so the month passes through
     * unchanged.
     */
    private static void pick(DateTimeField field, Calendar day, int hour, int minute) {
        field.findViewById(11).performClick();
        DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(hour);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The id is boxed to a Long, so only rows whose ScheduleID is a Long can match. The method
     * returns null when none does.
     */
    private Map<String, Object> sched(long id) {
        return server.rows("ESchedBoard").stream().filter(r -> r.get("ScheduleID").equals(id)).findFirst().orElse(null);
    }

    /**
     * Clicks the first item whose text starts with the prefix, and fails the test when none does.
     */
    private static void choose(AlertDialog d, String text) {
        ListAdapter a = d.getListView().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i).toString().startsWith(text)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(text + " not offered");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The started intent is peeked before next() takes that activity, so saved() can answer the
     * same request.
     */
    private NewScheduleActivity newSchedule(DispatchActivity board, int row, int item) {
        longPress(board, row, item);
        started = shadowOf(board).peekNextStartedActivity();
        return next(board, NewScheduleActivity.class);
    }

    /**
     * After the form finishes, the board receives a canceled result for the recorded intent, as it
     * would on return, and then reloads.
     */
    private void saved(DispatchActivity board, Activity form) {
        idleUntil("schedule saved", form::isFinishing);
        shadowOf(board).receiveResult(started, Activity.RESULT_CANCELED, null);
        settled(board);
    }

    /**
     * populateItems creates the dialog's list children, which item clicks need.
     */
    private static void techs(Activity form, int... items) {
        click(form, R.id.techListValue);
        AlertDialog d = latestDialog();
        shadowOf(d.getListView()).populateItems();
        for (int i : items) {
            shadowOf(d).clickOnItem(i);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Sets the hour with minute 0 and confirms with the dialog's own Set button.
     */
    private static void time(Activity form, int id, int hour) {
        click(form, id);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TimePicker) d.findViewById(R.id.timePicker)).setHour(hour);
        ((TimePicker) d.findViewById(R.id.timePicker)).setMinute(0);
        d.findViewById(R.id.btnSet).performClick();
    }

    /**
     * Opens the picker directory, runs its query and waits until row `row` exists. It then clicks
     * that row and forwards the directory's result code and intent to the form.
     */
    private static void pick(Activity form, int field, Class<? extends Activity> picker, int row) {
        click(form, field);
        Intent started = shadowOf(form).peekNextStartedActivity();
        Activity dir = next(form, picker);
        click(dir, R.id.btnQuery);
        ListView list = dir.findViewById(R.id.listView);
        idleUntil("picker list", () -> list.getAdapter() != null && list.getAdapter().getCount() > row);
        idle();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        shadowOf(form).receiveResult(started, shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
    }

    /**
     * Pressing Save must show the given message as the latest toast.
     */
    private static void refused(Activity form, int message) {
        press(form, "Save");
        assertEquals(form.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j23BoardOfADayWithDayArrowsAndDatePicker() {
        // The remembered date text is compared again after the picker returns to today.
        DispatchActivity board = board(signedIn());
        String today = text(board, R.id.tvDate);
        assertEquals(1, rows(board));
        assertTrue(row(board, 0).startsWith("9:00 AM|Assigned|WO:\t1001|SLOT:\t101|"));
        assertTrue(row(board, 0).endsWith("|Acme Properties   tel.217-555-0100|100 Main St, Springfield, IL 62701|"));
        // Adding technician 2, the signed-in employee, to slot 105's list lets the default
        // technician filter show it on the next day.
        sched(105).put("TechList", "3,2");
        click(board, R.id.btnRight);
        settled(board);
        assertEquals(1, rows(board));
        assertTrue(row(board, 0), row(board, 0).startsWith("9:00 AM|Assigned|WO:\t1002|SLOT:\t105|"));
        // Two steps back from the next day is the previous day, which has no schedules.
        click(board, R.id.btnLeft);
        settled(board);
        click(board, R.id.btnLeft);
        settled(board);
        assertEquals(0, rows(board));
        click(board, R.id.tvDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Picking today's date in the dialog must restore both the date text and today's single
        // row.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settled(board);
        assertEquals(today, text(board, R.id.tvDate));
        assertEquals(1, rows(board));
        assertTrue(row(board, 0).contains("SLOT:\t101|"));
    }

    @Test
    public void j24StatusFilterSavedAndRestored() {
        HomeActivity home = signedIn();
        DispatchActivity board = board(home);
        assertEquals("Assigned, In-Progress", text(board, R.id.tvStatusFilters));
        // Toggling an item and pressing Cancel must leave the filter as it was.
        click(board, R.id.statusFilterButton);
        shadowOf(latestDialog()).clickOnItem(0);
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Items 0 and 3 add Unassigned and Completed to the two default statuses. Three rows then
        // appear, in time order.
        filter(board, R.id.statusFilterButton, 0, 3);
        assertEquals("Unassigned, Assigned, In-Progress, Completed", text(board, R.id.tvStatusFilters));
        assertEquals(3, rows(board));
        assertTrue(row(board, 1).startsWith("1:00 PM|Unassigned|WO:\t1003|SLOT:\t103|"));
        assertTrue(row(board, 2).startsWith("2:00 PM|Completed|WO:\t1004|SLOT:\t104|"));
        board = reopen(home);
        assertEquals("Unassigned, Assigned, In-Progress, Completed", text(board, R.id.tvStatusFilters));
        assertEquals(3, rows(board));
    }

    @Test
    public void j25TechFilterSavedAndRestored() {
        HomeActivity home = signedIn();
        // Giving slot 101 both technicians makes its row list two names.
        sched(101).put("TechList", "2,3");
        DispatchActivity board = board(home);
        assertEquals("Adam", text(board, R.id.tvTechFilters));
        assertTrue(row(board, 0), row(board, 0).contains("SLOT:\t101|Adam, Bob|"));
        // Item 1 adds the second technician, so that technician's slot 102 joins the list.
        filter(board, R.id.techFilterButton, 1);
        assertEquals("Adam,Bob", text(board, R.id.tvTechFilters));
        assertEquals(2, rows(board));
        assertTrue(row(board, 0).contains("SLOT:\t101|Adam, Bob|"));
        assertTrue(row(board, 1).contains("SLOT:\t102|Bob|Baker Dental"));
        board = reopen(home);
        assertEquals("Adam,Bob", text(board, R.id.tvTechFilters));
        assertEquals(2, rows(board));
        assertTrue(row(board, 1).contains("SLOT:\t102|Bob|"));
    }

    @Test
    public void j26RefreshFromMenuPushesChangesQueuedOffline() {
        DispatchActivity board = board(signedIn());
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = net.getActiveNetworkInfo();
        // The edit is made offline, so it is stored locally and queued as an update while the
        // server keeps sub-status 2.
        shadowOf(net).setActiveNetworkInfo(null);
        WorkOrderChangeStatusDialog edit = longPress(board, 0, 0);
        edit.sbStatusBtn.performClick();
        choose(latestDialog(), "Waiting for parts");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settled(board);
        assertEquals("3", local("SELECT SchedSubStatusID FROM ESchedBoard WHERE _id = 101"));
        assertEquals("update", local("SELECT change_type FROM db_changes WHERE table_name = 'ESchedBoard' AND record_id = 101"));
        assertEquals(2L, sched(101).get("SchedSubStatusID"));
        // A refresh without network only shows the check-connection toast.
        menu(board, R.id.refresh);
        assertEquals(app.getString(R.string.Please_check_your_network_connection), ShadowToast.getTextOfLatestToast());
        shadowOf(net).setActiveNetworkInfo(online);
        // Putting technician 2 on slot 102 lets it appear after the refresh, giving two rows.
        sched(102).put("TechList", "3,2");
        menu(board, R.id.refresh);
        settled(board);
        assertEquals(3L, sched(101).get("SchedSubStatusID"));
        // No queued change is left once the online refresh has pushed the update.
        assertEquals(null, local("SELECT change_type FROM db_changes"));
        assertEquals(2, rows(board));
    }

    @Test
    public void j27QuickEditOfStatusAndTimesSentToServer() {
        // Slot 105 starts with sub-status 3, so the second edit can show that it is kept.
        sched(105).put("SchedSubStatusID", 3L);
        DispatchActivity board = board(signedIn());
        WorkOrderChangeStatusDialog edit = longPress(board, 0, 0);
        // Changing the status spinner resets the sub-status button to "On site".
        edit.statusSp.setSelection(2);
        idle();
        assertEquals("On site", edit.sbStatusBtn.getText().toString());
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DATE, 1);
        // The end is set before the start, to the next day at 12:30.
        pick(edit.endTime, end, 12, 30);
        pick(edit.startTime, Calendar.getInstance(), 10, 15);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String start = f.format(edit.startTime.getFieldDate()), endText = f.format(edit.endTime.getFieldDate());
        // substring(0, 11) keeps "yyyy-MM-ddT", so the end must fall on the next day at 12:30.
        // Seconds are not set, so they are not compared.
        assertTrue(endText, endText.startsWith(f.format(end.getTime()).substring(0, 11) + "12:30:"));
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settled(board);
        Map<String, Object> sched = sched(101);
        assertEquals(3L, sched.get("Status"));
        assertEquals(4L, sched.get("SchedSubStatusID"));
        assertEquals(start, sched.get("StartTime"));
        assertEquals(endText, sched.get("EndTime"));
        // The row now shows the new start time and the status posted with it.
        assertTrue(row(board, 0).startsWith("10:15 AM|In-Progress|WO:\t1001"));
        sched(105).put("TechList", "3,2");
        click(board, R.id.btnRight);
        settled(board);
        edit = longPress(board, 0, 0);
        // Spinner index 3 is posted as status 2, and the sub-status 3 set earlier stays.
        edit.statusSp.setSelection(3);
        idle();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settled(board);
        assertEquals(2L, sched(105).get("Status"));
        assertEquals(3L, sched(105).get("SchedSubStatusID"));
    }

    @Test
    public void j28CopyOfUnassignedSlotWithoutTechsRefusedToATech() {
        // Slot 103 gets no technicians before the board is opened as the "tech" user.
        sched(103).put("TechList", null);
        DispatchActivity board = board(signIn(addConnection("Office"), "tech", "tech"));
        // Item 0 adds Unassigned to the status filter, so slot 103 shows as row 1.
        filter(board, R.id.statusFilterButton, 0);
        assertTrue(row(board, 1), row(board, 1).startsWith("1:00 PM|Unassigned|WO:\t1003|SLOT:\t103|"));
        // Menu item 1 is the copy action, refused here with the no-write-access toast.
        longPress(board, 1, 1);
        assertEquals(app.getString(R.string.schedule_no_write_access), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j28CopyScheduleKeepsJobSiteAndChosenSubStatus() {
        DispatchActivity board = board(signedIn());
        // The second technician's slot 102 becomes row 1, the row copied below.
        filter(board, R.id.techFilterButton, 1);
        NewScheduleActivity copy = newSchedule(board, 1, 1);
        idle();
        assertEquals("Bob", text(copy, R.id.techListValue));
        click(copy, R.id.subStatusValue);
        choose(latestDialog(), "Waiting for parts");
        idle();
        assertEquals("Assigned", ((Spinner) copy.findViewById(R.id.statusValue)).getSelectedItem().toString());
        press(copy, "Save");
        saved(board, copy);
        // The copy is posted as a new schedule 107 that keeps the order, job site and start time
        // of slot 102 and takes the chosen sub-status.
        Map<String, Object> posted = sched(107);
        assertEquals(1002L, posted.get("SvcOrderID"));
        assertEquals(3L, posted.get("CustSiteID"));
        assertEquals(3L, posted.get("SchedSubStatusID"));
        assertEquals(2L, posted.get("Status"));
        assertEquals("3", posted.get("TechList"));
        assertEquals(sched(102).get("StartTime"), posted.get("StartTime"));
        assertEquals(3, rows(board));
        assertTrue(row(board, 2), row(board, 2).startsWith("10:00 AM|Assigned|WO:\t1002|SLOT:\t107|Bob|"));
    }

    @Test
    public void j29FollowUpScheduleSplitPerTechnician() {
        DispatchActivity board = board(signedIn());
        // Menu item 2 starts a follow-up of slot 101.
        NewScheduleActivity followUp = newSchedule(board, 0, 2);
        idle();
        ((Spinner) followUp.findViewById(R.id.slotTimeValue)).setSelection(1);
        techs(followUp, 0);
        press(followUp, "Save");
        // After toggling item 0, saving is refused with the assign-technician message.
        assertEquals(app.getString(R.string.schedule_assign_tech), ShadowToast.getTextOfLatestToast());
        techs(followUp, 0, 1);
        // With two technicians ticked and split on, one follow-up schedule is posted per
        // technician, as 107 and 108.
        click(followUp, R.id.splitValue);
        press(followUp, "Save");
        saved(board, followUp);
        String tomorrow = LocalDate.now().plusDays(1).toString();
        for (long id : new long[] {107, 108}) {
            Map<String, Object> posted = sched(id);
            assertEquals(101L, posted.get("FollowUpSchedID"));
            assertEquals(1L, posted.get("CustSiteID"));
            assertEquals(2L, posted.get("SchedSubStatusID"));
            // Both carry the same start and end on the next day.
            assertEquals(tomorrow + "T09:00:00", posted.get("StartTime"));
            assertEquals(tomorrow + "T11:00:00", posted.get("EndTime"));
        }
        // Each split schedule lists exactly one of the two technicians.
        assertEquals(Set.of("2", "3"), Set.of(sched(107).get("TechList"), sched(108).get("TechList")));
    }

    @Test
    public void j30NewScheduleForExistingWorkOrderValidatedOnServer() {
        DispatchActivity board = board(signedIn());
        menu(board, R.id.newSchedule);
        started = shadowOf(board).peekNextStartedActivity();
        NewScheduleActivity form = next(board, NewScheduleActivity.class);
        time(form, R.id.startTimeValue, 15);
        time(form, R.id.endTimeValue, 16);
        techs(form, 0);
        // A work order number the server does not know is refused, and no schedule is added to the
        // six on the server.
        type(form, R.id.workOrderValue, "9999");
        press(form, "Save");
        assertEquals(app.getString(R.string.schedule_work_order_not_exits), ShadowToast.getTextOfLatestToast());
        assertEquals(6, server.rows("ESchedBoard").size());
        type(form, R.id.workOrderValue, "1003");
        press(form, "Save");
        saved(board, form);
        Map<String, Object> posted = sched(107);
        assertEquals(1003L, posted.get("SvcOrderID"));
        // The job site is taken from order 1003 rather than entered.
        assertEquals(2L, posted.get("CustSiteID"));
        assertEquals(2L, posted.get("SchedSubStatusID"));
        assertEquals("2", posted.get("TechList"));
        assertEquals(LocalDate.now() + "T15:00:00", posted.get("StartTime"));
        assertTrue(row(board, 1), row(board, 1).startsWith("3:00 PM|Assigned|WO:\t1003|SLOT:\t107|"));
        assertTrue(row(board, 1), row(board, 1).endsWith("|Acme Properties   tel.217-555-0100|9 Depot Rd, Springfield, IL 62703|"));
    }

    @Test
    public void j31NewWorkOrderWithFirstScheduleCreatedOnServer() {
        DispatchActivity board = board(signedIn());
        menu(board, R.id.newWorkOrder);
        // The form starts only after the board has loaded the order types, so the test waits for
        // the started intent.
        idleUntil("order types", () -> shadowOf(board).peekNextStartedActivity().getComponent().getClassName().endsWith("NewWorkOrderActivity"));
        started = shadowOf(board).peekNextStartedActivity();
        NewWorkOrderActivity form = next(board, NewWorkOrderActivity.class);
        assertEquals("Service call", ((Spinner) form.findViewById(R.id.woTypeValue)).getSelectedItem().toString());
        type(form, R.id.callSummaryValue, "Roof drain leaking");
        // Validation runs in a fixed order: customer first, then problem code, then agreement.
        refused(form, R.string.work_order_specify_customer);
        pick(form, R.id.customerValue, CustomerDirectoryActivity.class, 0);
        pick(form, R.id.jobSiteValue, JobSiteDirectoryActivity.class, 0);
        pick(form, R.id.residentValue, ResidentDirectoryActivity.class, 1);
        pick(form, R.id.equipmentValue, EquipmentDirectoryActivity.class, 0);
        refused(form, R.string.work_order_specify_problem_code);
        ((Spinner) form.findViewById(R.id.problemCodeValue)).setSelection(2);
        // Agreement "2" is refused and "1" is accepted.
        type(form, R.id.agreementValue, "2");
        refused(form, R.string.work_order_specify_agreement);
        type(form, R.id.agreementValue, "1");
        // Turning on the first-schedule option makes the technician and time fields part of the
        // save.
        click(form, R.id.createSchedValue);
        techs(form, 0);
        time(form, R.id.startTimeValue, 16);
        time(form, R.id.endTimeValue, 17);
        press(form, "Save");
        saved(board, form);
        assertEquals(String.format(app.getString(R.string.work_order_created), 1006), ShadowToast.getTextOfLatestToast());
        // Index 5 is the sixth SvcOrder row, the one created here as order 1006.
        Map<String, Object> order = server.rows("SvcOrder").get(5);
        assertEquals(List.of(1006L, 1L, 1L, 2L, 1L, 1L, 1L, "Roof drain leaking"), List.of(order.get("SvcOrderID"), order.get("CustID"),
                order.get("CustSiteID"), order.get("ResidentID"), order.get("CustEquipID"), order.get("AgrmntID"), order.get("SvcTypeID"), order.get("ShortDesc")));
        // The chosen problem code is recorded as the last RSvcOrderProblems row.
        assertEquals("NO-HEAT", server.rows("RSvcOrderProblems").get(server.rows("RSvcOrderProblems").size() - 1).get("ProblemCode"));
        Map<String, Object> first = sched(107);
        assertEquals(1006L, first.get("SvcOrderID"));
        assertEquals("2", first.get("TechList"));
        assertEquals(LocalDate.now() + "T16:00:00", first.get("StartTime"));
        assertTrue(row(board, 1), row(board, 1).startsWith("4:00 PM|Assigned|WO:\t1006|SLOT:\t107|"));
        assertTrue(row(board, 1), row(board, 1).contains("|Acme Properties"));
    }
}
