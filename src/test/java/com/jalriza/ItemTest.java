/*
 * Exercises the item screens end to end against the test server's tables, which each test edits
 * before it opens a screen. The first test checks searching, the category filter and the item
 * detail, including currency custom fields. The other tests fill the add-item form. One saves it
 * online and checks both the row posted to the server and the local SQLite copy. The other saves
 * it with no network and checks that the insert waits in the local change queue.
 */
package com.jalriza;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import com.jalriza.controller.item.ItemDirectoryActivity;
import com.jalriza.controller.item.ItemDirectoryDetailActivity;
import com.jalriza.controller.item.ItemEditActivity;
import com.jalriza.serverdata.DataService;
import com.jalriza.widget.DateTimePickerDialog;
import com.jalriza.widget.customfield.DateTimeField;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.jalriza.DirectoryTest.lines;
import static com.jalriza.DirectoryTest.open;
import static com.jalriza.DirectoryTest.row;
import static com.jalriza.DirectoryTest.search;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemTest extends AppDriver {

    @Test
    public void itemsSearchCategoryFilterAndDetail() {
        // Custom-field definitions sit in the company preference row as a block of INI-style
        // sections. Two currency fields are appended here. Only CF4 gets a value below, so the
        // detail screen should list "List price" and leave out "Core charge".
        Map<String, Object> pref = server.rows("MICCompanyPref").get(0);
        pref.put("CustomFields", pref.get("CustomFields") + "\r\n[tblPartsCF4]\r\nVisible=1\r\nCaption=List price\r\nType=Currency"
                + "\r\n[tblPartsCF5]\r\nVisible=1\r\nCaption=Core charge\r\nType=Currency");
        // "12.5" is expected to come back formatted with two decimals as "$ 12.50".
        server.rows("INVPartsCF").get(0).put("CF4", "12.5");
        ItemDirectoryActivity dir = tile(signedIn(), 6, ItemDirectoryActivity.class);
        // The second argument picks a search mode. Mode 0 and mode 1 each narrow the list to one
        // different part.
        assertEquals(List.of("TSTAT-100"), lines(search(dir, 0, "tstat")));
        assertEquals(List.of("PIPE-050"), lines(search(dir, 1, "copper")));
        // The query is cleared first, so the category filter alone decides which rows the list
        // shows.
        type(dir, R.id.editQuery, "");
        click(dir, R.id.catFilterButton);
        AlertDialog filter = latestDialog();
        // Ticks the first category in the multi-choice dialog. The positive button then applies
        // it.
        shadowOf(filter).clickOnItem(0);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView list = dir.findViewById(R.id.listView);
        // The list reloads off the main thread, so the test waits for the exact two rows, in
        // order, instead of asserting straight away.
        idleUntil("filtered search", () -> lines(list).equals(List.of("FLT-1620", "TSTAT-100")));
        assertEquals("HVAC", text(dir, R.id.tvFilters));

        ItemDirectoryDetailActivity detail = open(list, 0, ItemDirectoryDetailActivity.class);
        assertEquals("FLT-1620", text(detail, R.id.tvTitle));
        assertEquals("Stock", DirectoryTest.text(row(detail, "Item Type"), R.id.tvValue));
        assertEquals("Air filter 16x20", DirectoryTest.text(row(detail, "Sales Description"), R.id.tvValue));
        assertEquals("A-1", DirectoryTest.text(row(detail, "Bin"), R.id.tvValue));
        assertEquals("$ 12.50", DirectoryTest.text(row(detail, "List price"), R.id.tvValue));
        // CF5 is declared visible but the part has no value for it, so its row must be absent.
        assertFalse(DirectoryTest.labels(detail).contains("Core charge"));
    }

    /**
     * Signs in fresh, opens the directory from home tile 6 and starts the add-item form from its
     * menu.
     */
    private ItemEditActivity addItemForm() {
        ItemDirectoryActivity dir = tile(signedIn(), 6, ItemDirectoryActivity.class);
        menu(dir, R.id.addItem);
        return next(dir, ItemEditActivity.class);
    }

    /**
     * Runs a parameterised query and moves to the first row, so callers can read column 0 at once.
     * Callers own the cursor and must close it.
     */
    private static Cursor query(String sql, String... args) {
        Cursor c = DataService.getWritableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        return c;
    }

    @Test
    public void addItemValidatesSavesLocallyAndPosts() {
        ItemEditActivity form = addItemForm();
        // The count taken before the save locates the new server row afterwards: it will sit at
        // index `before`.
        int before = server.rows("EParts").size();
        // A save with an empty part number must put the required-field error on that field and
        // keep the form open.
        click(form, R.id.btnSave);
        assertEquals(app.getString(R.string.field_is_required), String.valueOf(((EditText) form.findViewById(R.id.editItPartNumber)).getError()));
        assertFalse(form.isFinishing());

        type(form, R.id.editItPartNumber, "VLV-200");
        type(form, R.id.editItSalesPrice, "19.5");
        LinearLayout cfs = form.findViewById(R.id.customFildsView);
        DateTimeField checked = null;
        // Every DateTimeField child overwrites `checked`, so the last one wins. If there is none,
        // `checked` stays null and the caption check below throws.
        for (int i = 0; i < cfs.getChildCount(); i++) {
            if (cfs.getChildAt(i) instanceof DateTimeField) {
                checked = (DateTimeField) cfs.getChildAt(i);
            }
        }
        assertEquals("Last checked", checked.getCaptionLabel().getText().toString());
        checked.findViewById(11).performClick();
        // DatePicker months are zero-based, so month index 4 is stored as 05, and hour 7 with
        // minute 8 become 07:08. Seconds are never set, which is why only the prefix is compared.
        DateTimePickerDialog picker = (DateTimePickerDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(2024, 4, 6);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setCurrentHour(7);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setCurrentMinute(8);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(checked.getFieldValue().startsWith("2024-05-06 07:08:"));

        click(form, R.id.btnSave);
        // The form finishes only after the save completes, so waiting on isFinishing orders the
        // server assertions after the post.
        idleUntil("item saved", form::isFinishing);
        assertEquals(before + 1, server.rows("EParts").size());
        Map<String, Object> posted = server.rows("EParts").get(before);
        assertEquals("VLV-200", posted.get("PartNumber"));
        // The typed "19.5" reaches the server as a Double.
        assertEquals(19.5, (Double) posted.get("SalesPrice"), 0.001);
        // The "Last checked" field is posted in column CF3.
        assertTrue(String.valueOf(posted.get("CF3")).startsWith("2024-05-06 07:08"));
        Cursor c = query("SELECT _id FROM EParts WHERE PartNumber = ?", "VLV-200");
        // The local row's _id must equal the PartID the server assigned, so the local copy takes
        // the server key once the post succeeds.
        assertEquals(((Number) posted.get("PartID")).longValue(), c.getLong(0));
        c.close();
    }

    @Test
    public void addItemOfflineIsQueuedForSync() {
        ItemEditActivity form = addItemForm();
        int before = server.rows("EParts").size();
        // With no active network the form saves locally only.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        type(form, R.id.editItPartNumber, "VLV-300");
        click(form, R.id.btnSave);
        idleUntil("item saved", form::isFinishing);
        // Nothing was posted, so the server row count is unchanged.
        assertEquals(before, server.rows("EParts").size());
        Cursor c = query("SELECT _id FROM EParts WHERE PartNumber = ?", "VLV-300");
        long id = c.getLong(0);
        c.close();
        // A negative local id marks a record that has not yet been created on the server.
        assertTrue(id < 0);
        // Exactly one queued "insert" change must point at that negative id, so a later sync can
        // send the record.
        c = query("SELECT COUNT(*) FROM db_changes WHERE table_name = ? AND change_type = ? AND record_id = ?",
                "EParts", "insert", String.valueOf(id));
        assertEquals(1, c.getInt(0));
        c.close();
    }
}
