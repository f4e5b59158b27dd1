package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.jalriza.BaseExpandableListActivity;
import com.jalriza.DateTimeDialog;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.KeyVal;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.Config;
import java.io.File;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**********************************************************************************************
 * Workorder Detail Screen
 ***********************************************************************************************/

public class DispatchDetailActivity extends BaseExpandableListActivity implements DateTimeDialogListener, DispatchTechListDialogListener, MaterialsDialogListener {

    private static final int ACTIVITY_CAMERA = 3;
    private static final int ACTIVITY_FILE_CHOOSER_GALLERY = 4;
    private static final int ACTIVITY_FILE_CHOOSER_SDCARD = 5;
    private static final int ACTIVITY_MATERIALS = 2;
    private static final int ACTIVITY_SIGNATURE = 1;
    static final int ANDROID_API_11 = 11;
    static final int ANDROID_API_12 = 12;
    static final String ATTACHMENTS_TABLE_NAME = "EFileLink";
    /**
     * The bound argument is the employee _id; rows whose location has no warehouse are excluded.
     */
    private static final String DEFAULT_EMPLOYEE_BRANCH_WAREHOUSE_QUERY = "SELECT EMPLocation.WarehouseID FROM EMPLocation INNER JOIN EMPEmployeeCF ON EMPEmployeeCF.Location = EMPLocation._id WHERE EMPEmployeeCF._id = ? AND EMPLocation.WarehouseID IS NOT NULL";
    static final String MATERIALS_TABLE_NAME = "ESvcOrderTrans";
    /**
     * 1048576 bytes is 1024 * 1024, one MiB.
     */
    public static final int MAX_ATTACHMENT_SIZE = 1048576;
    static final int POSTED_STATUS_CODE = 7;
    private static final String REFRESH_SIGNATURES_SQL = "SELECT HasSignature FROM ESchedBoard WHERE ESchedBoard._id = ?";
    /**
     * Outer joins keep the schedule row even when its priority, site, customer or equipment row is
     * missing; those aliased columns are then null. The aliases keep joined columns from clashing
     * with ESchedBoard.*.
     */
    private static final String SCHEDULE_SQL = "SELECT ESchedBoard.*, SVCPriority.Description AS PriorityDesc, cs.SiteName AS csSiteName, cs.Address1 AS csAddress1,cs.Address2 AS csAddress2,cs.Address3 AS csAddress3,cs.City AS csCity,cs.State AS csState,cs.PostalCode AS csPostalCode, cs.Phone AS csPhone, c.CustName AS cCustName, c.BillAddress_Addr1 AS cAddress1,c.BillAddress_Addr2 AS cAddress2,c.BillAddress_Addr3 AS cAddress3,c.BillAddress_City AS cCity,c.BillAddress_State AS cState,c.BillAddress_PostalCode AS cPostalCode, c.Phone AS cPhone, ce.PartID AS cePartName FROM ESchedBoard LEFT OUTER JOIN SVCPriority ON SVCPriority._id = ESchedBoard.Priority LEFT OUTER JOIN ARCustSite cs ON cs._id = ESchedBoard.CustSiteID LEFT OUTER JOIN ARCustomer c ON c._id = ESchedBoard.CustID LEFT OUTER JOIN ARCustEquip ce ON ce._id = ESchedBoard.CustEquipID WHERE ESchedBoard._id = ?";
    private static final int SIGNATURE_GROUP_POSITION = 5;
    static final String TABLE_NAME = "ESchedBoard";
    static final SimpleDateFormat sdf_system = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    static final SimpleDateFormat sdf_datetime_display = new SimpleDateFormat("MMM d, yyyy h:mm aa");
    static final SimpleDateFormat sdf_attachments = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
    /**
     * Captures the digits after a hyphen, e.g. "-42" yields "42"; the group may be empty because
     * of "*".
     */
    static final Pattern pattern = Pattern.compile("-([0-9]*)");

    protected List<String> listGroups;

    protected List<ArrayList<DispatchDetailAction>> listGroupChildren;

    protected ExpandableListView expListView;

    protected SQLiteDatabase db;

    private Cursor schdCursor;

    protected MyExpandableListAdapter mAdapter;

    private int statusId;
    private int[] priorityVals;
    private boolean isInstall;

    @SuppressWarnings("unused")
    private float saleTotalAmount;

    private int residentID;
    private int svcStatus;

    /* Techs */
    protected Map<Integer, String> technicianMap;
    protected Map<String, Object> scheduleChangeMap;
    private int svcOrderID;
    private long custID;
    private long custSiteID;
    private int custEquipID;
    private int agrmntID;
    private String techList;
    private int techID;
    private long _id;
    private int techLeadID = 0;
    private int materialGroupPosition = 3;
    private int problemsGroupPosition = 5;
    private int currentGroupPosition;
    private int currentChildPosition;
    private int attachmentsGroupPosition = 4;
    private int historyGroupPosition = 7;
    protected int[] materialsOptionsArray;
    protected CharSequence[] materialsOptions;
    private DateTimeDialog dtDialog;
    private Dialog dialog;
    private ProgressDialog pDialog;
    private AlertDialog removeMatsDialog;
    private Uri mCapturedImageURI;
    private int branchID;
    private int defaultWarehouseID;
    private boolean hasWriteAccess = false;
    private boolean isUsersSchedule = false;
    private boolean hasSlotTimeAccess = false;
    private boolean isSchedulePosted = false;
    private boolean canReactivate = true;
    private boolean isActivityFinished = false;
    private boolean hasSignature = false;
    private boolean isSigTermsExist = false;

    /**
     * Holds a single bitmap for whichever signature file was shown last, so it may be reclaimed
     * under memory pressure.
     */
    private SoftReference<Bitmap> softRef = null;
    /**
     * When true, the next setImage call decodes the file again instead of reusing softRef, then
     * clears this flag.
     */
    private boolean createNewSoftRef = false;
    private Locale DEFAULT_LOCALE = Locale.US;

    private final HashMap<String, SoftReference<View>> mCache = new HashMap<>();

    /**
     * The status list is fixed when the activity is constructed, using the ACL right in effect at
     * that moment.
     */
    private KeyVal[] statusCodeArray = com.jalriza.model.Status.getStatuses(ACL.canOpenRight("CompleteOrCancelSlot",
            ACL.ACLAccessRight.ACLFullAccess));
    private KeyVal[] subStatusCodeArray = com.jalriza.model.Status.getActiveSubStatuses(ACL.canOpenRight("CompleteOrCancelSlot",
            ACL.ACLAccessRight.ACLFullAccess));

    private int imageWidth = 0;

    private boolean setImage = false;

    /**
     * Method that sets the Signature image.
     *
     * @param ivImage The image view that gets the signature bitmap. It is left unchanged when no
     *                signature file exists.
     */
    private void setImage(ImageView ivImage) {

        // Both paths are keyed by the schedule _id and svcOrderID, so these must be loaded before
        // this is called.
        File tempFile = new File(Config.getSignaturesTempFilePath(_id, svcOrderID));
        File file = new File(Config.getSignaturesFilePath(_id, svcOrderID));
        Bitmap bitmap;

        // The temp file is checked first, so a signature not yet saved is shown in place of the
        // saved one.
        if (tempFile.exists()) {

            // The cached bitmap is reused across both files, so createNewSoftRef must be set
            // whenever the file to show changes.
            if (softRef == null || createNewSoftRef) {

                bitmap = this.tryGetImage(tempFile, imageWidth);
                softRef = new SoftReference<>(bitmap);
                createNewSoftRef = false;

            } else {

                bitmap = softRef.get();
            }

            ivImage.setImageBitmap(bitmap);

        } else if (file.exists()) {
            if (softRef == null || createNewSoftRef) {
                bitmap = this.tryGetImage(file, imageWidth);
                softRef = new SoftReference<>(bitmap);
                createNewSoftRef = false;
            } else {
                bitmap = softRef.get();
            }

            ivImage.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
