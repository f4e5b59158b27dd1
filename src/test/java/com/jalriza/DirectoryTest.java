/*
 * Robolectric tests of the directory screens opened from Home's tiles. They cover search by
 * spinner category, loading the next page when the list is scrolled to its last row, detail
 * screens and the view intents their rows fire, returning a pick to a new work order, failure on a
 * damaged table, and denied rights. Helpers read rows through adapters, building fresh views with
 * getView, so rows not laid out can still be read. Data comes from the server's seed rows. Some
 * tests add copies to the server first; signing in then builds the local database from them.
 */
package com.jalriza;

import android.app.Activity;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalriza.controller.item.ItemDirectoryActivity;
import com.jalriza.controller.workorder.DispatchActivity;
import com.jalriza.serverdata.DataService;
import com.jalriza.controller.workorder.NewWorkOrderActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest extends AppDriver {

    /** Picks the spinner's category, types the text and waits for the search task. */
    static ListView search(Activity dir, int category, String text) {
        ((Spinner) dir.findViewById(R.id.spinnerQuery)).setSelection(category);
        type(dir, R.id.editQuery, text);
        click(dir, R.id.btnQuery);
        // Taken right after the click, so the wait is on this search's progress dialog, not on a
        // later one; the cast fails if something else showed last.
        ProgressDialog pd = (ProgressDialog) latestDialog();
        idleUntil("search", () -> !pd.isShowing());
        return dir.findViewById(R.id.listView);
    }

    static List<String> lines(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // A null convertView makes the adapter build a new row, so every row is read, not only
            // visible ones.
            out.add(((TextView) a.getView(i, null, list).findViewById(R.id.tvLine1)).getText().toString());
        }
        return out;
    }

    static void pick(ListView list, int pos) {
        // Passes the row's view and item id as a real tap would, so item-click listeners get the
        // same arguments.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
    }

    static <T extends Activity> T open(ListView list, int pos, Class<T> cls) {
        pick(list, pos);
        // The list's context is the directory activity that started the next screen.
        return next((Activity) list.getContext(), cls);
    }

    /** Clicks a row and checks the view intent it fires. */
    static void fires(Activity a, View row, String uri) {
        row.performClick();
        // Consumes the intent, so consecutive calls check consecutive clicks.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(uri, i.getDataString());
    }

    /** The row of a directory_detail screen with this label (value shown in tvValue). */
    static View row(Activity a, String label) {
        LinearLayout rows = a.findViewById(R.id.listViewActions);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Exact equality, so the empty label finds a row that has no label, as the contact's
            // address row does.
            if (label.equals(text(rows.getChildAt(i), R.id.tvLabel))) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** The labels of a directory_detail screen's rows. */
    static List<String> labels(Activity a) {
        LinearLayout rows = a.findViewById(R.id.listViewActions);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(text(rows.getChildAt(i), R.id.tvLabel));
        }
        return out;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View child(ExpandableListActivity a, int group, int pos) {
        // Builds the child row new; clicking it runs the listener the adapter attached.
        return a.getExpandableListAdapter().getChildView(group, pos, false, null, a.getExpandableListView());
    }

    static double[] aging(ExpandableListAdapter a) {
        // Group 2 holds six amounts; in both tests the sixth equals the sum of the first five.
        double[] out = new double[6];
        for (int i = 0; i < 6; i++) {
            out[i] = ((DirectoryDetail) a.getChild(2, i)).amount;
        }
        return out;
    }

    @Test
    public void customersSearchPageAndDetail() {
        // Eighty copies of seed row 2, with ids 100 to 179: 100 to 174 in Dover (75 rows) and 175
        // to 179 in Chatham.
        for (long i = 100; i < 180; i++) {
            Map<String, Object> r = new LinkedHashMap<>(server.rows("ARCustomer").get(2));
            r.put("CustID", i);
            r.put("RecordID", i);
            r.put("CustName", "Zed " + i);
            r.put("BillAddress_City", i < 175 ? "Dover" : "Chatham");
            server.rows("ARCustomer").add(r);
        }
        CustomerDirectoryActivity dir = tile(signedIn(), 1, CustomerDirectoryActivity.class);
        ListView list = search(dir, 2, "Dover");
        // The 75 Dover copies fill exactly one page.
        assertEquals(75, list.getAdapter().getCount());
        Dialog searching = latestDialog();
        list.setSelection(74);
        // Scrolling to row 74 loads a further page, which is empty. This waits for a new dialog,
        // different from the search's, to appear and close.
        idleUntil("empty page", () -> latestDialog() != searching && !latestDialog().isShowing());
        // A new search after that empty page must page again; the empty text matches every
        // customer.
        assertEquals(75, search(dir, 0, "").getAdapter().getCount());
        list.setSelection(74);
        // 83 = 75 on the first page plus 8 on the second, which means 3 seed customers and 80
        // copies.
        idleUntil("second page", () -> list.getAdapter().getCount() == 83);
        assertEquals("Zed 179", lines(list).get(82));
        // Lowercase "acme" finds "Acme Properties", so the name search ignores case.
        assertEquals(List.of("Acme Properties"), lines(search(dir, 0, "acme")));
        assertEquals(List.of("Baker Dental"), lines(search(dir, 1, "Oak")));
        // Only the first row is checked because the five Chatham copies also match.
        assertEquals(List.of("Corner Cafe"), lines(search(dir, 2, "Chatham")).subList(0, 1));
        assertEquals(List.of("Acme Properties", "Baker Dental"), lines(search(dir, 3, "IL")).subList(0, 2));

        CustomerDirectoryDetailActivity detail = open(search(dir, 0, "acme"), 0, CustomerDirectoryDetailActivity.class);
        ExpandableListAdapter a = detail.getExpandableListAdapter();
        assertEquals(List.of("Acme Properties", "Customer Job Sites", "Accounts Receivable"),
                List.of(a.getGroup(0), a.getGroup(1), a.getGroup(2)));
        // The address row's map query encodes spaces as '+', the comma as %2C and the parentheses
        // around the name as %28 and %29.
        fires(detail, child(detail, 0, 0), "geo:0,0?q=100+Main+St%2CSpringfield%2C+IL+62701%28Acme+Properties+LLC%29");
        fires(detail, child(detail, 0, 1), "tel:217-555-0100");
        fires(detail, child(detail, 0, 3), "mailto:office@acme.test");
        fires(detail, child(detail, 0, 4), "http://www.acme.test");
        // Child 5 of the first group shows a custom field's label and value.
        View cf = child(detail, 0, 5);
        assertEquals("Account code", text(cf, R.id.tvLabel));
        assertEquals("ACME-01", text(cf, R.id.tvValue));
        assertEquals(2, a.getChildrenCount(1));
        assertEquals("Acme Warehouse", text(child(detail, 1, 1), R.id.tvLabel));
        child(detail, 1, 1).performClick();
        JobSiteDirectoryDetailActivity site = next(detail, JobSiteDirectoryDetailActivity.class);
        assertEquals("Acme Warehouse", site.getExpandableListAdapter().getGroup(0));
        // 40 + 0 + 80 + 250.5 + 100 = 470.5, the sixth amount.
        assertArrayEquals(new double[] {40, 0, 80, 250.5, 100, 470.5}, aging(a), 0.001);
    }

    /** The first search of a directory whose table can't be read: the app's message, and the screen closes. */
    void failsOn(String table, Activity dir) {
        // Renaming the table makes queries on its old name fail while the rest of the database
        // keeps working.
        DataService.getWritableDatabase().execSQL("ALTER TABLE " + table + " RENAME TO Damaged" + table);
        search(dir, 0, "a");
        // The app reports the failed read with its own message.
        assertEquals(app.getString(R.string.error_corrupted_database), ShadowToast.getTextOfLatestToast());
        assertTrue(dir.isFinishing());
    }

    @Test
    public void aFirstSearchOnADamagedTableClosesTheDirectory() {
        HomeActivity home = signedIn();
        // All four directories open from the same Home, each damaging a different table.
        failsOn("ARCustomer", tile(home, 1, CustomerDirectoryActivity.class));
        failsOn("ARContactCF", tile(home, 3, ContactDirectoryActivity.class));
        failsOn("INVManufacturer", tile(home, 5, ManufacturerDirectoryActivity.class));
        failsOn("INVPartsCF", tile(home, 6, ItemDirectoryActivity.class));
    }

    /** Adds 80 copies of the table's first row, keyed 100 to 179 and named "Zed 100" to "Zed 179"; the first 75 hold "Dover" in the column. */
    void copies(String table, String key, String name, String column) {
        for (long i = 100; i < 180; i++) {
            // Copies seed row 0, unlike the customer test, which copies row 2.
            Map<String, Object> r = new LinkedHashMap<>(server.rows(table).get(0));
            r.put(key, i);
            r.put("RecordID", i);
            r.put(name, "Zed " + i);
            r.put(column, i < 175 ? "Dover" : "Elm");
            server.rows(table).add(r);
        }
    }

    /** Scrolls a search of exactly one page onto its empty next page; a later search of 80 rows still loads its second page. */
    static void pagesAgain(Activity dir, int column, int name) {
        // column is the spinner position that searches the copied column; name is the position
        // that searches the name.
        ListView list = search(dir, column, "Dover");
        assertEquals(75, list.getAdapter().getCount());
        Dialog searching = latestDialog();
        list.setSelection(74);
        idleUntil("empty page", () -> latestDialog() != searching && !latestDialog().isShowing());
        // "Zed" matches all 80 copies, so the first page again holds 75.
        assertEquals(75, search(dir, name, "Zed").getAdapter().getCount());
        list.setSelection(74);
        // 80 = 75 on the first page plus 5 on the second.
        idleUntil("second page", () -> list.getAdapter().getCount() == 80);
    }

    @Test
    public void aNewSearchPagesAgainAfterAnEmptyPage() {
        // The server rows change before signing in, so the local database built at sign-in holds
        // the copies.
        copies("ARCustSite", "CustSiteID", "SiteName", "City");
        copies("ARContactCF", "ContactID", "ContactName", "City");
        copies("INVVendor", "VendorID", "VendorName", "City");
        copies("ARCustEquip", "CustEquipID", "PartID", "ModelNum");
        copies("INVPartsCF", "PartID", "PartNumber", "SalesDesc");
        HomeActivity home = signedIn();
        // Each call passes the tile, the spinner position for the copied column, and the name
        // position 0.
        pagesAgain(tile(home, 2, JobSiteDirectoryActivity.class), 2, 0);
        pagesAgain(tile(home, 3, ContactDirectoryActivity.class), 3, 0);
        pagesAgain(tile(home, 4, VendorDirectoryActivity.class), 3, 0);
        pagesAgain(tile(home, 7, EquipmentDirectoryActivity.class), 1, 0);
        pagesAgain(tile(home, 6, ItemDirectoryActivity.class), 1, 0);
    }

    @Test
    public void jobSitesSearchAndDetail() {
        JobSiteDirectoryActivity dir = tile(signedIn(), 2, JobSiteDirectoryActivity.class);
        assertEquals(List.of("Acme HQ", "Acme Warehouse"), lines(search(dir, 0, "acme")));
        assertEquals(List.of("Acme Warehouse"), lines(search(dir, 1, "Depot")));
        assertEquals(List.of("Corner Cafe"), lines(search(dir, 2, "Chatham")));
        // Four rows fill less than a page.
        ListView list = search(dir, 3, "IL");
        assertEquals(4, list.getAdapter().getCount());
        list.setSelection(3);
        // Runs any load the scroll posted; the count staying at 4 shows nothing more was added.
        ShadowLooper.idleMainLooper();
        assertEquals(4, list.getAdapter().getCount());

        JobSiteDirectoryDetailActivity detail = open(search(dir, 0, "Warehouse"), 0, JobSiteDirectoryDetailActivity.class);
        fires(detail, child(detail, 0, 0), "geo:0,0?q=9+Depot+Rd%2CSpringfield%2C+IL+62703%28Acme+Warehouse%29");
        fires(detail, child(detail, 0, 1), "tel:217-555-0120");
        ExpandableListAdapter a = detail.getExpandableListAdapter();
        assertEquals("Acme Properties", text(child(detail, 1, 0), R.id.tvLabel));
        // 40 + 0 + 80 + 0 + 0 = 120.
        assertArrayEquals(new double[] {40, 0, 80, 0, 0, 120}, aging(a), 0.001);
        child(detail, 1, 0).performClick();
        CustomerDirectoryDetailActivity customer = next(detail, CustomerDirectoryDetailActivity.class);
        assertEquals("Acme Properties", customer.getExpandableListAdapter().getGroup(0));

        detail = open(search(dir, 0, "HQ"), 0, JobSiteDirectoryDetailActivity.class);
        // HQ's custom field sits at child 2 of its first group.
        assertEquals("Gate code", text(child(detail, 0, 2), R.id.tvLabel));
        assertEquals("Gate 4411", text(child(detail, 0, 2), R.id.tvValue));
    }

    @Test
    public void contactsSearchAndDetail() {
        ContactDirectoryActivity dir = tile(signedIn(), 3, ContactDirectoryActivity.class);
        assertEquals(List.of("Mary Major"), lines(search(dir, 0, "mary")));
        assertEquals(List.of("John Doe"), lines(search(dir, 2, "Main")));
        assertEquals(3, lines(search(dir, 3, "Springfield")).size());
        ContactDirectoryDetailActivity detail = open(search(dir, 0, "john"), 0, ContactDirectoryDetailActivity.class);
        assertEquals("John Doe", text(detail, R.id.tvTitle));
        // The address row is the one with an empty label.
        fires(detail, row(detail, ""), "geo:0,0?q=100+Main+St%2CSpringfield%2C+IL+62701%28John+Doe%29");
        fires(detail, row(detail, "MOBILE PHONE"), "tel:217-555-0101");
        fires(detail, row(detail, "EMAIL"), "mailto:john@acme.test");
        assertEquals("Facilities manager", text(row(detail, "Title"), R.id.tvValue));
    }

    @Test
    public void vendorsSearchAndDetail() {
        VendorDirectoryActivity dir = tile(signedIn(), 4, VendorDirectoryActivity.class);
        assertEquals(List.of("Best Parts"), lines(search(dir, 3, "Lincoln")));
        VendorDirectoryDetailActivity detail = open(search(dir, 0, "ace"), 0, VendorDirectoryDetailActivity.class);
        fires(detail, row(detail, "MAIN PHONE"), "tel:217-555-0400");
        fires(detail, row(detail, "EMAIL"), "mailto:orders@acesupply.test");
        assertEquals("ACC-9", text(row(detail, "Account number"), R.id.tvValue));
    }

    @Test
    public void manufacturersSearchAndDetail() {
        ManufacturerDirectoryActivity dir = tile(signedIn(), 5, ManufacturerDirectoryActivity.class);
        assertEquals(List.of("HeatCo"), lines(search(dir, 3, "Peoria")));
        ManufacturerDirectoryDetailActivity detail = open(search(dir, 0, "cool"), 0, ManufacturerDirectoryDetailActivity.class);
        fires(detail, row(detail, "MAIN PHONE"), "tel:800-555-0600");
        fires(detail, row(detail, "EMAIL"), "mailto:support@coolair.test");
    }

    @Test
    public void equipmentSearchAndDetail() {
        EquipmentDirectoryActivity dir = tile(signedIn(), 7, EquipmentDirectoryActivity.class);
        assertEquals(List.of("Water heater"), lines(search(dir, 4, "Baker")));
        assertEquals(List.of("Rooftop unit RTU-1"), lines(search(dir, 5, "HQ")));
        // Spinner position 2 finds the unit by "11223".
        EquipmentDirectoryDetailActivity detail = open(search(dir, 2, "11223"), 0, EquipmentDirectoryDetailActivity.class);
        assertEquals("CoolAir", text(row(detail, "Manufacturer Name"), R.id.tvValue));
        // Compared with the server's raw CF1 value, so the detail shows it unchanged.
        assertEquals(server.rows("ARCustEquip").get(0).get("CF1"), text(row(detail, "Installed"), R.id.tvValue));
        row(detail, "Customer Name").performClick();
        assertEquals("Acme Properties", next(detail, CustomerDirectoryDetailActivity.class).getExpandableListAdapter().getGroup(0));
        row(detail, "Job Site").performClick();
        assertEquals("Acme HQ", next(detail, JobSiteDirectoryDetailActivity.class).getExpandableListAdapter().getGroup(0));
    }

    /** The picked row's result, handed back to the screen that asked for it. */
    static void returnResult(Activity parent, Activity picker) {
        assertTrue(picker.isFinishing());
        // Robolectric does not deliver results by itself; receiveResult matches the picker's
        // intent to the parent's request and calls its onActivityResult.
        shadowOf(parent).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void residentPickerReturnsChoiceToNewWorkOrder() {
        DispatchActivity board = tile(signedIn(), 0, DispatchActivity.class);
        menu(board, R.id.newWorkOrder);
        // The work order screen opens only after its order types load in the background. peek
        // leaves the intent queued for next.
        idleUntil("order types", () -> shadowOf(board).peekNextStartedActivity().getComponent().getClassName()
                .equals(NewWorkOrderActivity.class.getName()));
        NewWorkOrderActivity order = next(board, NewWorkOrderActivity.class);
        click(order, R.id.residentValue);
        // Asking for a resident before a job site only shows this message.
        assertEquals(app.getString(R.string.work_order_specify_job_site), ShadowToast.getTextOfLatestToast());
        click(order, R.id.customerValue);
        CustomerDirectoryActivity customers = next(order, CustomerDirectoryActivity.class);
        pick(search(customers, 0, "acme"), 0);
        returnResult(order, customers);
        assertTrue(text(order, R.id.customerValue).startsWith("Acme Properties"));
        click(order, R.id.jobSiteValue);
        JobSiteDirectoryActivity sites = next(order, JobSiteDirectoryActivity.class);
        // The empty query lists only two sites, fewer than the four that matched IL earlier, once
        // Acme Properties is chosen.
        ListView list = search(sites, 0, "");
        assertEquals(List.of("Acme HQ", "Acme Warehouse"), lines(list));
        pick(list, 0);
        returnResult(order, sites);
        assertTrue(text(order, R.id.jobSiteValue).startsWith("Acme HQ"));
        click(order, R.id.residentValue);
        ResidentDirectoryActivity residents = next(order, ResidentDirectoryActivity.class);
        type(residents, R.id.editQuery, "Suite");
        ((Spinner) residents.findViewById(R.id.spinnerQuery)).setSelection(1);
        // No progress dialog is awaited here; the rows are read right after the click.
        click(residents, R.id.btnQuery);
        list = residents.findViewById(R.id.listView);
        assertEquals(List.of("J. Smith", "R. Jones"), lines(list));
        pick(list, 1);
        returnResult(order, residents);
        assertEquals("R. Jones", text(order, R.id.residentValue));
    }

    @Test
    public void deniedRightsShowTheAppsMessage() {
        HomeActivity home = signIn(addConnection("Office"), "tech", "tech");
        GridView grid = home.findViewById(R.id.gridview);
        // The vendor tile, at position 4, is drawn dimmed for tech, with alpha 60.
        assertEquals(60, ((ImageView) grid.getAdapter().getView(4, null, grid)).getImageAlpha());
        // A null view still reaches the grid's item-click listener, which refuses and shows the
        // message.
        grid.performItemClick(null, 4, 0);
        assertEquals(app.getString(R.string.You_do_not_have_permissions_to_view, app.getString(R.string.Vendor)),
                ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(home).peekNextStartedActivity();
        // Either nothing was started or it was not the vendor directory.
        assertTrue(started == null || !started.getComponent().getClassName().equals(VendorDirectoryActivity.class.getName()));

        CustomerDirectoryActivity dir = tile(home, 1, CustomerDirectoryActivity.class);
        CustomerDirectoryDetailActivity detail = open(search(dir, 0, "acme"), 0, CustomerDirectoryDetailActivity.class);
        ExpandableListView groups = detail.getExpandableListView();
        // The flat position of group 2's header; clicking it asks to expand the group.
        int ar = groups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
        groups.performItemClick(null, ar, 2);
        assertEquals("You do not have access to view Accounts Receivable.", ShadowToast.getTextOfLatestToast());
        assertFalse(groups.isGroupExpanded(2));

        child(detail, 1, 0).performClick();
        JobSiteDirectoryDetailActivity site = next(detail, JobSiteDirectoryDetailActivity.class);
        // With no active network, the same click on the customer screen still leaves the group
        // closed, and the job site screen refuses with the same message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        groups.performItemClick(null, ar, 2);
        assertFalse(groups.isGroupExpanded(2));
        ExpandableListView siteGroups = site.getExpandableListView();
        siteGroups.performItemClick(null, siteGroups.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2)), 2);
        assertEquals("You do not have access to view Accounts Receivable.", ShadowToast.getTextOfLatestToast());
        assertFalse(siteGroups.isGroupExpanded(2));
    }
}
