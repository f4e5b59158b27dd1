/*
 * Drives the work order detail screen end to end under Robolectric against the test server. It
 * covers attaching files from storage and the gallery, saving an attachment offline and sending it
 * on a later sync, opening, re-describing and removing a server attachment, drawing, uploading and
 * downloading signatures, and e-mailing the signed report. Each test signs in through the home
 * screen, opens the dispatch board and picks a schedule row by its id, then works the expandable
 * detail list: group 3 holds materials, group 4 the attachments ending in a button row, and group
 * 5 the signature. Uploads and refreshes run in the background, so every check on server rows,
 * server files or the local database waits with idleUntil before asserting.
 */
package com.jalriza.controller.workorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalriza.AppDriver;
import com.jalriza.HomeActivity;
import com.jalriza.R;
import com.jalriza.SignatureActivity;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests rely on data the server already holds: schedule 101 of work order 1001 with one
 * attachment (link 701), schedule 103 that the tech user may only read, and the completed schedule
 * 104 of work order 1004 with a stored signature.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFilesTest extends AppDriver {

    /**
     * Raw image bytes served as the picked gallery photo; the upload must reach the server
     * identical byte for byte, and the bytes are never parsed by the test.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /**
     * Linear scan for the list position whose adapter item id equals id; it gives -1 while the
     * board has not loaded that row yet, which is why open polls on it.
     */
    private static int row(ListView list, long id) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemIdAtPosition(i) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Opens schedule id from a freshly opened dispatch board, so each call starts a new board;
     * home must already be signed in.
     */
    private DispatchDetailActivity detail(HomeActivity home, long id) {
        return open(board(home), id);
    }

    /**
     * Tile 0 of the home screen starts the dispatch board, and the board activity started by that
     * tap is returned.
     */
    private static DispatchActivity board(HomeActivity home) {
        tile(home, 0);
        return next(home, DispatchActivity.class);
    }

    /**
     * Rows load asynchronously, so the position is read only after idleUntil sees the row; the
     * click passes the child view, position and id as a tap would, and getChildAt(p) assumes the
     * board is scrolled to the top so that p is also the child index.
     */
    private static DispatchDetailActivity open(DispatchActivity board, long id) {
        ListView list = board.findViewById(R.id.listView);
        idleUntil("board row " + id, () -> row(list, id) >= 0);
        int p = row(list, id);
        list.performItemClick(list.getChildAt(p), p, id);
        return next(board, DispatchDetailActivity.class);
    }

    /** Schedule 104 is completed: the board shows it once the Completed status is ticked. */
    private DispatchDetailActivity signed104() {
        DispatchActivity board = board(signedIn());
        click(board, R.id.statusFilterButton);
        // Ticks the entry at index 3 of the status filter list; the positive button then applies
        // the filter to the board.
        shadowOf(latestDialog()).clickOnItem(3);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return open(board, 104);
    }

    /**
     * Tile 8 starts the master sync, which shows a dialog while it runs; the sync counts as
     * finished once that dialog is gone, so the reference is taken right after the tap, before any
     * other dialog can become the latest.
     */
    private static void masterSync(HomeActivity home) {
        tile(home, 8);
        Dialog sync = ShadowDialog.getLatestDialog();
        idleUntil("master sync", () -> !sync.isShowing());
    }

    /**
     * True when the attachments group (index 4) has exactly rows entries and the last is the
     * button row; with the one stored attachment that is 2, a newly added link makes it 3, and a
     * schedule with no links gives 1.
     */
    private static boolean listed(DispatchDetailActivity d, int rows) {
        List<DispatchDetailAction> group = d.listGroupChildren.get(4);
        return group.size() == rows && "attachments_buttons".equals(group.get(rows - 1).action);
    }

    /**
     * Expands the group and idles the main looper so the child rows get laid out, then turns
     * (group, child) into a flat position and clicks the view at that position minus the first
     * visible one, because getChildAt counts only visible rows.
     */
    private static void clickChild(DispatchDetailActivity d, int group, int child) {
        ExpandableListView list = d.getExpandableListView();
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
    }

    /**
     * Collapses group 0 and scrolls to group 4 so its button row is laid out and findViewById can
     * reach the add or remove button; the assertion stops the test early if the row is still not
     * on screen.
     */
    private static View attachmentButton(DispatchDetailActivity d, int id) {
        ExpandableListView list = d.getExpandableListView();
        list.collapseGroup(0);
        list.expandGroup(4);
        list.setSelectedGroup(4);
        shadowOf(Looper.getMainLooper()).idle();
        View v = d.findViewById(id);
        assertNotNull(v);
        return v;
    }

    @Test
    public void attachFileFromStorageAndGallery() throws Exception {
        // The app sees mounted external storage, where chooseFromStorage writes the file to pick.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DispatchDetailActivity d = detail(signedIn(), 101);
        idleUntil("attachments", () -> listed(d, 2));
        chooseFromStorage(d, "site-report.txt", "boiler pressure 1.5 bar");
        describeAndSave("Pressure log");
        // serverLink waits for the EFileLink row the app created with this subject; its LinkID
        // names the uploaded file.
        Map<String, Object> link = serverLink("Pressure log");
        // The file upload is awaited on its own, apart from the link row it belongs to.
        idleUntil("attachment upload", () -> server.file("attachment/" + link.get("LinkID")) != null);
        assertEquals("boiler pressure 1.5 bar", new String(server.file("attachment/" + link.get("LinkID"))));
        assertEquals("101", String.valueOf(link.get("TransID")));
        // Locally the link gets the subject and the list grows to three rows: two links plus the
        // buttons.
        idleUntil("local link", () -> localSubjects().contains("Pressure log") && listed(d, 3));

        attachmentButton(d, R.id.addImage).performClick();
        // Item 1 of the add dialog picks from the gallery with ACTION_PICK; item 2, used by
        // chooseFromStorage, opens the file chooser.
        shadowOf(latestDialog()).clickOnItem(1);
        Intent pick = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/33");
        // The content URI is backed by the PNG bytes so the app can read the picked photo through
        // its content resolver.
        shadowOf(d.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(PNG));
        shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        describeAndSave("Boiler photo");
        Map<String, Object> shot = serverLink("Boiler photo");
        idleUntil("photo upload", () -> server.file("attachment/" + shot.get("LinkID")) != null);
        assertArrayEquals(PNG, server.file("attachment/" + shot.get("LinkID")));
        idleUntil("local photo link", () -> localSubjects().contains("Boiler photo"));
    }

    @Test
    public void attachmentSavedOfflineIsQueuedAndSentBySync() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        HomeActivity home = signedIn();
        // The file port is out of reach for the first sync.
        ServerSocket closed = new ServerSocket(0);
        // Binding port 0 takes a free port and closing it leaves one that refuses connections, so
        // file uploads fail while the JSON calls still get through.
        closed.close();
        Config.setFileServerPort(String.valueOf(closed.getLocalPort()));
        DispatchDetailActivity d = detail(home, 101);
        idleUntil("attachments", () -> listed(d, 2));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the attachment is saved locally and its insert queued; the old
        // NetworkInfo is kept so the network can be restored later.
        shadowOf(cm).setActiveNetworkInfo(null);
        chooseFromStorage(d, "meter.txt", "meter 4711");
        describeAndSave("Meter reading");
        idleUntil("offline link", () -> listed(d, 3));
        Cursor queued = DataService.getWritableDatabase().rawQuery(
                "SELECT record_id FROM db_changes WHERE table_name = 'EFileLink' AND change_type = 'insert'", null);
        // The queued insert in db_changes points at a negative record_id, the id the offline link
        // holds locally.
        assertTrue(queued.moveToFirst() && queued.getInt(0) < 0);
        queued.close();
        // Only the stored link is on the server yet: the offline one has not been sent.
        assertEquals(1, server.rows("EFileLink").size());
        // A material is added offline as well, bringing the materials group to four rows.
        ScheduleDetailTest.addMaterial(d);
        idleUntil("offline material", () -> d.listGroupChildren.get(3).size() == 4);

        // The board opened offline sends nothing; the detail opened online sends the material.
        DispatchActivity offlineBoard = board(home);
        shadowOf(cm).setActiveNetworkInfo(network);
        DispatchDetailActivity again = open(offlineBoard, 101);
        idleUntil("material sent", () -> server.rows("ESvcOrderTrans").stream().anyMatch(r -> "4".equals(String.valueOf(r.get("PartID")))));
        // The first materials row reads as loading until the refresh after sending has finished.
        idleUntil("materials refreshed", () -> !"loading".equals(again.listGroupChildren.get(3).get(0).action));
        // The first master sync sends the queued link, but its file upload fails on the closed
        // port, so the server has the link row without bytes.
        masterSync(home);
        Map<String, Object> link = serverLink("Meter reading");
        assertNull(server.file("attachment/" + link.get("LinkID")));
        // With the working file port back, the second sync uploads the bytes still waiting on the
        // device.
        Config.setFileServerPort(String.valueOf(server.filePort()));
        masterSync(home);
        assertEquals("meter 4711", new String(server.file("attachment/" + link.get("LinkID"))));
        // localSubjects lists only positive ids, so the link is now held under a positive id.
        assertTrue(localSubjects().contains("Meter reading"));
    }

    @Test
    public void readOnlyScheduleHidesAttachmentButtons() {
        // The tech may only read unassigned schedules, such as 103.
        DispatchActivity board = board(signIn(addConnection("Office"), "tech", "tech"));
        click(board, R.id.statusFilterButton);
        // Ticking entry 0 of the status filter brings schedule 103 onto the board.
        shadowOf(latestDialog()).clickOnItem(0);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DispatchDetailActivity d = open(board, 103);
        // One row only: the schedule has no links, just the button row.
        idleUntil("attachments", () -> listed(d, 1));
        // The button row view is built straight from the adapter, since the collapsed group has no
        // child views; for a schedule the user may only read, the adapter hides it.
        View buttons = d.getExpandableListAdapter().getChildView(4, 0, true, null, d.getExpandableListView());
        assertEquals(View.GONE, buttons.getVisibility());
    }

    @Test
    public void openServerAttachmentAndChangeDescription() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DispatchDetailActivity d = detail(signedIn(), 101);
        idleUntil("attachments", () -> listed(d, 2));
        // Link 701 is stored under a folder named by its link id and does not exist until the
        // attachment is opened.
        File local = new File(Config.getAttachmentsDir("701"), "rtu-notes.txt");
        assertFalse(local.exists());
        // Clicking the first attachment downloads it before the preview shows, as the file is
        // compared right after the preview appears.
        clickChild(d, 4, 0);
        idleUntil("preview", () -> ShadowDialog.getLatestDialog() instanceof AttachmentPreviewDialog);
        assertArrayEquals(server.file("attachment/701"), Files.readAllBytes(local.toPath()));
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("rtu-notes.txt", ((TextView) preview.findViewById(R.id.attachmentName)).getText().toString());
        assertEquals("Unit notes", ((EditText) preview.findViewById(R.id.imageDescription)).getText().toString());
        describeAndSave("Unit notes: belt B-42");
        // The server link keeps IsAttached at 1 after the description change.
        assertEquals(1L, serverLink("Unit notes: belt B-42").get("IsAttached"));
        // Only the end of the row's value is checked; what comes before the description is not.
        idleUntil("listed description", () -> String.valueOf(d.listGroupChildren.get(4).get(0).value).endsWith("Unit notes: belt B-42"));
        // Schedule 101 still has one local link, renamed rather than duplicated.
        assertEquals(List.of("Unit notes: belt B-42"), localSubjects());
    }

    @Test
    public void removeAttachment() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DispatchDetailActivity d = detail(signedIn(), 101);
        idleUntil("attachments", () -> listed(d, 2));
        attachmentButton(d, R.id.removeImage).performClick();
        // The remove dialog lists attachment file names; ticking the first and confirming deletes
        // that link.
        AlertDialog remove = latestDialog();
        assertTrue(remove instanceof AttachmentRemoveDialog);
        ListView names = remove.findViewById(android.R.id.list);
        assertEquals("rtu-notes.txt", names.getItemAtPosition(0).toString());
        names.performItemClick(names.getChildAt(0), 0, 0);
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server row goes first, then the local row, and the list falls back to the button row
        // alone.
        idleUntil("server delete", () -> server.rows("EFileLink").isEmpty());
        idleUntil("local delete", () -> localSubjects().isEmpty() && listed(d, 1));
    }

    /** The sync after a sign-in removes schedules ended over five days ago with their own attachments only. */
    @Test
    public void expiredScheduleCleanupKeepsOtherRecordsAttachments() {
        HomeActivity home = signedIn();
        // Schedule 90 ended long ago, so the sync after the next sign-in treats it as expired.
        DataService.getWritableDatabase().execSQL("INSERT INTO ESchedBoard (_id, StartTime, EndTime) VALUES (90, '2020-01-06T09:00:00', '2020-01-06T10:00:00')");
        // Link 801 belongs to schedule 90 (TransType tblSvcOrderSched) and 802 to a customer
        // record that also has the number 90, so only 801 may be removed with the schedule.
        DataService.getWritableDatabase().execSQL("INSERT INTO EFileLink (_id, TransType, TransID, FilePath) VALUES (801, 'tblSvcOrderSched', 90, 'old.txt'), (802, 'tblCustomer', 90, 'terms.pdf')");
        // Tile 9 logs out, which finishes the home screen.
        tile(home, 9);
        idleUntil("log out", home::isFinishing);
        // Signing in again from the login screen runs the sync that performs the cleanup.
        signIn(next(home, com.jalriza.LoginActivity.class), "admin", "admin");
        assertEquals(null, local("SELECT _id FROM ESchedBoard WHERE _id = 90"));
        // group_concat gives "802" when 802 is the only link left with TransID 90.
        assertEquals("802", local("SELECT group_concat(_id) FROM EFileLink WHERE TransID = 90"));
    }

    @Test
    public void signatureDrawnIsSavedAndUploadedBySync() throws Exception {
        HomeActivity home = signedIn();
        DispatchDetailActivity d = detail(home, 101);
        idleUntil("attachments", () -> listed(d, 2));
        sendMenu(d);
        // Sending an unsigned work order only shows this toast; no send screen is started.
        assertEquals(app.getString(R.string.warning_not_signed), ShadowToast.getTextOfLatestToast());
        assertFalse(started(d, SendWorkOrderActivity.class));
        // Child 1 of the signature group opens the signature pad; the intent is peeked first so
        // its result can be handed back to d.
        clickChild(d, 5, 1);
        Intent asked = shadowOf(d).peekNextStartedActivity();
        SignatureActivity sig = next(d, SignatureActivity.class);
        View pad = ((ViewGroup) sig.findViewById(R.id.signaturePanel)).getChildAt(0);
        // The stroke needs a laid-out pad, so the test stops here if the pad has no width.
        assertTrue(pad.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // One stroke with the same event time: down at (10,10), move to (60,40), up at (120,30).
        int[][] stroke = {{MotionEvent.ACTION_DOWN, 10, 10}, {MotionEvent.ACTION_MOVE, 60, 40}, {MotionEvent.ACTION_UP, 120, 30}};
        for (int[] e : stroke) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], e[2], 0));
        }
        click(sig, R.id.btnSignatureSave);
        assertTrue(sig.isFinishing());
        // Saving writes the drawing to a temp path keyed by schedule 101 and work order 1001, then
        // the pad's result intent is delivered to the detail screen.
        File temp = new File(Config.getSignaturesTempFilePath(101, 1001));
        assertTrue(temp.exists());
        shadowOf(d).receiveResult(asked, Activity.RESULT_OK, shadowOf(sig).getResultIntent());

        // The session ended and the server refuses a new one: the signature waits for the next sync.
        Map<String, Object> admin = server.rows("Users").stream().filter(r -> "admin".equals(r.get("UserName"))).findFirst().get();
        // A changed password plus cleared sessions makes the sync's new sign-in fail.
        admin.put("Password", "changed");
        server.sessions().clear();
        masterSync(home);
        // The failed sync keeps the temp file and uploads nothing.
        assertTrue(temp.exists());
        assertNull(server.file("signature/101"));
        // With the password back, the next sync signs in and uploads the signature.
        admin.put("Password", "admin");
        masterSync(home);
        byte[] png = server.file("signature/101");
        // The upload starts with the PNG signature bytes, the final file at the signatures path
        // holds the same bytes, and the temp file is removed.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
        assertArrayEquals(png, Files.readAllBytes(new File(Config.getSignaturesFilePath(101, 1001)).toPath()));
        assertFalse(temp.exists());
    }

    @Test
    public void storedSignatureIsDownloadedAndShown() throws Exception {
        DispatchDetailActivity d = signed104();
        idleUntil("attachments", () -> listed(d, 1));
        ExpandableListView list = d.getExpandableListView();
        // Group 0 is collapsed so the header of group 5 is among the laid-out rows; clicking it
        // expands the group and starts the download.
        list.collapseGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(5));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
        list.setSelectedGroup(5);
        // The server signature of schedule 104, work order 1004, is saved to this path.
        File stored = new File(Config.getSignaturesFilePath(104, 1004));
        idleUntil("signature download", stored::exists);
        idleUntil("signature shown", () -> d.findViewById(R.id.ivImage) != null && ((ImageView) d.findViewById(R.id.ivImage)).getDrawable() != null);
        assertArrayEquals(server.file("signature/104"), Files.readAllBytes(stored.toPath()));
        // The hint is hidden once the signature image is shown.
        assertEquals(View.GONE, d.findViewById(R.id.tvSigHint).getVisibility());

        // The schedule is gone from the local copy (as when a sync drops it) and the group is opened again.
        DataService.getWritableDatabase().delete("ESchedBoard", "_id = 104", null);
        // Two clicks on the header: the first collapses the expanded group and the second expands
        // it again, which reloads the schedule and, with its row gone, shows the error toast.
        list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
        list.performItemClick(null, flat, list.getItemIdAtPosition(flat));
        idleUntil("missing schedule told", () -> app.getString(R.string.error_cannot_open_schedule).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sendSignedWorkOrderByEmail() {
        DispatchDetailActivity d = signed104();
        idleUntil("attachments", () -> listed(d, 1));
        sendMenu(d);
        idleUntil("send screen", () -> started(d, SendWorkOrderActivity.class));
        SendWorkOrderActivity send = next(d, SendWorkOrderActivity.class);
        // The send screen lists three addresses for schedule 104 before any is added.
        assertEquals(List.of("lee@cornercafe.test", "kitchen@cornercafe.test", "sam@cornercafe.test"), items(send.getListView()));

        type(send, R.id.customEmailText, "owner at cornercafe");
        press(send, "Add e-mail");
        // A text with no @ fails the e-mail check: the error is set on the field and the list
        // keeps its 3 rows.
        assertEquals(app.getString(R.string.error_invalid_email_address), ((EditText) send.findViewById(R.id.customEmailText)).getError().toString());
        assertEquals(3, send.getListView().getCount());
        type(send, R.id.customEmailText, "owner@cornercafe.test");
        press(send, "Add e-mail");
        // A valid address is inserted at the top, moving the other three to rows 1 to 3.
        assertEquals("owner@cornercafe.test", items(send.getListView()).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3 holds the last of the first three addresses; clicking its email view leaves it
        // out, so the report goes to the new address and the first two, in list order.
        send.getListView().getChildAt(3).findViewById(R.id.email).performClick();
        press(send, "Send");
        idleUntil("report sent", send::isFinishing);
        assertEquals(app.getString(R.string.emails_sent_successfully), ShadowToast.getTextOfLatestToast());
        // The server keeps a record of each report it was asked to send: schedule 104, work order
        // 1004, the chosen addresses and whether the schedule is signed.
        Map<String, Object> report = server.sentReports().get(0);
        assertEquals(List.of("owner@cornercafe.test", "lee@cornercafe.test", "kitchen@cornercafe.test"), report.get("Emails"));
        assertEquals(104L, report.get("SchedID"));
        assertEquals(1004L, report.get("SvcOrderID"));
        assertEquals(true, report.get("Signed"));
    }

    /**
     * Peeks the next started intent without taking it and compares its component class with
     * screen, so a later next() still finds the same intent.
     */
    private static boolean started(Activity a, Class<?> screen) {
        Intent i = shadowOf(a).peekNextStartedActivity();
        return i != null && i.getComponent().getClassName().equals(screen.getName());
    }

    private static void sendMenu(DispatchDetailActivity d) {
        menu(d, R.id.sendWorkOrder);
    }

    /**
     * Item strings read from the adapter in list order, so rows need not be laid out.
     */
    private static List<String> items(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            out.add(list.getItemAtPosition(i).toString());
        }
        return out;
    }

    /**
     * Writes the file to external storage, opens the chooser through item 2 of the add dialog,
     * clicks the file by name and hands the chooser's result intent back to d as if it had
     * returned; p serves as position, id and child index, so the file's row must be on screen.
     */
    private void chooseFromStorage(DispatchDetailActivity d, String name, String content) throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), content.getBytes());
        attachmentButton(d, R.id.addImage).performClick();
        shadowOf(latestDialog()).clickOnItem(2);
        Intent asked = shadowOf(d).peekNextStartedActivity();
        FileChooserActivity chooser = next(d, FileChooserActivity.class);
        ListView files = chooser.findViewById(R.id.fileListView);
        int p = items(files).indexOf(name);
        files.performItemClick(files.getChildAt(p), p, p);
        assertTrue(chooser.isFinishing());
        shadowOf(d).receiveResult(asked, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    /**
     * Works on the newest dialog, which must be the attachment preview; the text replaces the
     * description before save is clicked.
     */
    private void describeAndSave(String text) {
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof AttachmentPreviewDialog);
        ((EditText) preview.findViewById(R.id.imageDescription)).setText(text);
        preview.findViewById(R.id.save).performClick();
    }

    /**
     * Waits until the server holds an EFileLink row with this subject and returns the first such
     * row; with a repeated subject the earliest row is returned.
     */
    private Map<String, Object> serverLink(String subject) {
        idleUntil("server link " + subject, () -> server.rows("EFileLink").stream().anyMatch(r -> subject.equals(r.get("Subject"))));
        return server.rows("EFileLink").stream().filter(r -> subject.equals(r.get("Subject"))).findFirst().get();
    }

    /**
     * Subjects of schedule 101's local links with a positive id; queued offline links have
     * negative ids, so they are left out.
     */
    private static List<String> localSubjects() {
        List<String> out = new ArrayList<>();
        Cursor c = DataService.getWritableDatabase().rawQuery("SELECT Subject FROM EFileLink WHERE TransID = 101 AND _id > 0", null);
        while (c.moveToNext()) {
            out.add(c.getString(0));
        }
        c.close();
        return out;
    }
}
