package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriza.AppDriver;
import com.jalriza.HomeActivity;
import com.jalriza.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DispatchBoardTest extends AppDriver {

    private ActivityController<DispatchActivity> controller;

    private DispatchActivity board(HomeActivity home) {
        GridView grid = home.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        controller = Robolectric.buildActivity(DispatchActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        return settled(controller.get());
    }

    private DispatchActivity reopen(HomeActivity home) {
        controller.pause().stop().destroy();
        return board(home);
    }

    private static AlertDialog filter(DispatchActivity board, int button, int... items) {
        click(board, button);
        AlertDialog d = latestDialog();
        for (int i : items) {
            shadowOf(d).clickOnItem(i);
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settled(board);
        return d;
    }

    private static DispatchActivity settled(DispatchActivity board) {
        idleUntil("board refresh", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
                || !ShadowDialog.getLatestDialog().isShowing());
        return board;
    }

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

    @Test
    public void j24StatusFilterSavedAndRestored() {
        HomeActivity home = signedIn();
        DispatchActivity board = board(home);
        assertEquals("Assigned, In-Progress", text(board, R.id.tvStatusFilters));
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
        DispatchActivity board = board(home);
        assertEquals("Adam", text(board, R.id.tvTechFilters));
        filter(board, R.id.techFilterButton, 1);
        assertEquals("Adam,Bob", text(board, R.id.tvTechFilters));
        assertEquals(2, rows(board));
        assertTrue(row(board, 0).contains("SLOT:\t101|Adam|"));
        assertTrue(row(board, 1).contains("SLOT:\t102|Bob|Baker Dental"));
        board = reopen(home);
        assertEquals("Adam,Bob", text(board, R.id.tvTechFilters));
        assertEquals(2, rows(board));
        assertTrue(row(board, 1).contains("SLOT:\t102|Bob|"));
    }

    @Test
    public void j23BoardOfADayWithDayArrowsAndDatePicker() {
        DispatchActivity board = board(signedIn());
        String today = text(board, R.id.tvDate);
        assertEquals(1, rows(board));
        assertEquals("9:00 AM|Assigned|WO:\t1001|SLOT:\t101||Acme Properties   tel.217-555-0100|100 Main St, Springfield, IL 62701|", row(board, 0));
        server.rows("ESchedBoard").stream().filter(r -> r.get("ScheduleID").equals(105L)).findFirst().get().put("TechList", "3,2");
        click(board, R.id.btnRight);
        settled(board);
        assertEquals(1, rows(board));
        assertTrue(row(board, 0), row(board, 0).startsWith("9:00 AM|Assigned|WO:\t1002|SLOT:\t105||Baker Dental"));
        click(board, R.id.btnLeft);
        settled(board);
        click(board, R.id.btnLeft);
        settled(board);
        assertEquals(0, rows(board));
        click(board, R.id.tvDate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settled(board);
        assertEquals(today, text(board, R.id.tvDate));
        assertEquals(1, rows(board));
        assertTrue(row(board, 0).contains("SLOT:\t101|"));
    }
}
