package com.jalriza.controller.workorder;

import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriza.AppDriver;
import com.jalriza.HomeActivity;
import com.jalriza.R;
import com.jalriza.serverdata.DataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDetailTest extends AppDriver {

    private DispatchActivity board;

    /** Home → Dispatch → taps the board row of the schedule; returns the detail once its groups are loaded. */
    private DispatchDetailActivity openDetail(long scheduleId) {
        HomeActivity home = signedIn();
        GridView grid = home.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        board = next(home, DispatchActivity.class);
        ListView list = board.findViewById(R.id.listView);
        idleUntil("board row " + scheduleId, () -> position(list, scheduleId) >= 0);
        list.performItemClick(null, position(list, scheduleId), scheduleId);
        DispatchDetailActivity d = next(board, DispatchDetailActivity.class);
        idleUntil("detail groups", () -> !loading(d, 3) && !loading(d, 4) && d.listGroupChildren.get(6).size() > 0);
        return d;
    }

    private static int position(ListView list, long id) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                return i;
            }
        }
        return -1;
    }

    private static boolean loading(DispatchDetailActivity d, int group) {
        return d.listGroupChildren.get(group).get(0).action.equals("loading");
    }

    /** The row view the list shows for a child (the adapter caches and reuses them). */
    private static View row(DispatchDetailActivity d, int group, int child) {
        ExpandableListView elv = d.getExpandableListView();
        return d.getExpandableListAdapter().getChildView(group, child, false, null, elv);
    }

    private static String value(DispatchDetailActivity d, int group, int child) {
        return ((TextView) row(d, group, child).findViewById(R.id.tvValue)).getText().toString();
    }

    private static int count(String sql, String... args) {
        Cursor c = DataService.getWritableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void openScheduleFillsGroupsFromLocalCopyAndServer() {
        DispatchDetailActivity d = openDetail(101);
        ExpandableListAdapter a = d.getExpandableListAdapter();
        assertEquals(7, a.getGroupCount());
        assertEquals("Schedule # 101", a.getGroup(0));
        assertTrue(value(d, 0, 0).contains("Acme Properties"));
        assertTrue(value(d, 0, 1).contains("Acme HQ"));
        assertEquals("No heat on 2nd floor", value(d, 0, 3));
        assertEquals("Adam", value(d, 1, 4));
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
}
