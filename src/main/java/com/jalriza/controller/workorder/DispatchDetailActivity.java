/*
 * Displays and edits one dispatch schedule row as an expandable list. onCreate loads the row with
 * its priority, job site, customer and equipment joins, builds each group's rows as
 * DispatchDetailAction objects and hands them to MyExpandableListAdapter. Spinners, dialogs, text
 * fields, check boxes and pickers write the row value and record dbfield and value in
 * scheduleChangeMap. With write access, onBackPressed returns that map to the caller in a bundle,
 * and SaveChangeMapToDB writes it to the local table and pushes it to the server. Materials,
 * attachments, problems and signatures are loaded by AsyncTasks that sync through DataService and
 * queue failed pushes in db_changes. The access flags computed once in onCreate decide which of
 * these actions are allowed.
 */
package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.jalriza.BaseExpandableListActivity;
import com.jalriza.CustomCursorWrapper;
import com.jalriza.CustomerDirectoryDetailActivity;
import com.jalriza.DBUtil;
import com.jalriza.DateTimeDialog;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.FileUtil;
import com.jalriza.JobSiteDirectoryDetailActivity;
import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.SignatureActivity;
import com.jalriza.TechKeyVal;
import com.jalriza.Util;
import com.jalriza.common.SelectorDialogAdapter;
import com.jalriza.common.SelectorDialogItem;
import com.jalriza.common.ServerException;
import com.jalriza.common.ServerExceptionType;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.controller.item.ItemDirectoryActivity;
import com.jalriza.model.EFileLink;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.Config;
import com.jalriza.serverdata.DataService;
import com.jalriza.widget.DurationPickerDialog;
import com.jalriza.widget.HorizontalNumberPicker;
import com.jalriza.widget.NumberPickerFormat;
import com.jalriza.widget.OnNumberChangeListener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**********************************************************************************************
 * Workorder Detail Screen
 ***********************************************************************************************/

/**
 * Shows one ESchedBoard row as expandable groups in a fixed order: the schedule, Slot Details,
 * Labor, Materials, Attachments (only if present), Signature, Problems. Several listeners and
 * fields rely on these positions, so the order must be kept.
 *
 * The group children live in listGroupChildren, and each row is fixed by group and
 * child position. Each row's view and its input widget are cached under string keys, so every
 * field is inflated once and then reused for the life of the adapter. The background tasks
 * below replace whole groups by index and then notify mAdapter.
 */
public class DispatchDetailActivity extends BaseExpandableListActivity implements DateTimeDialogListener, DispatchTechListDialogListener, MaterialsDialogListener {

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult. Each
     * value must stay distinct, or one result would be handled by the wrong branch of that switch.
     */
    private static final int ACTIVITY_CAMERA = 3;
    private static final int ACTIVITY_FILE_CHOOSER_GALLERY = 4;
    private static final int ACTIVITY_FILE_CHOOSER_SDCARD = 5;
    private static final int ACTIVITY_MATERIALS = 2;
    private static final int ACTIVITY_SIGNATURE = 1;
    /**
     * SDK levels 11 and 12 are the only ones on which a returned signature is saved, or discarded
     * without access, straight away in onActivityResult. On other levels it stays in the change
     * map until the caller or a later save handles it.
     */
    static final int ANDROID_API_11 = 11;
    static final int ANDROID_API_12 = 12;
    /**
     * Table names as constants. The queries in this class spell the same names out as literals, so
     * renaming a table means changing both the constant and every literal query.
     */
    static final String ATTACHMENTS_TABLE_NAME = "EFileLink";
    /**
     * Takes one bound employee id and returns the warehouse of that employee's location, skipping
     * locations with no warehouse. getDefaultWarehouseID uses it as the second fallback, and only
     * when the EmployeeLocation feature is present.
     */
    private static final String DEFAULT_EMPLOYEE_BRANCH_WAREHOUSE_QUERY = "SELECT EMPLocation.WarehouseID FROM EMPLocation INNER JOIN EMPEmployeeCF ON EMPEmployeeCF.Location = EMPLocation._id WHERE EMPEmployeeCF._id = ? AND EMPLocation.WarehouseID IS NOT NULL";
    static final String MATERIALS_TABLE_NAME = "ESvcOrderTrans";
    /**
     * Size limit in bytes, 1024 × 1024 = 1048576.
     */
    public static final int MAX_ATTACHMENT_SIZE = 1048576;
    /**
     * Status value of a posted schedule. When the row has it, onCreate sets isSchedulePosted and
     * skips the access checks, so hasWriteAccess stays false even for admins.
     */
    static final int POSTED_STATUS_CODE = 7;
    /**
     * Reads only the HasSignature flag of the schedule. Both RefreshSignatures and
     * onOptionsItemSelected treat the signature as present only when this column equals 1.
     */
    private static final String REFRESH_SIGNATURES_SQL = "SELECT HasSignature FROM ESchedBoard WHERE ESchedBoard._id = ?";
    /**
     * Same query text as the one assembled in onCreate, which runs its own copy of the string. If
     * the joins or aliases change, both need the same change so the column names read from the
     * cursor still exist.
     */
    private static final String SCHEDULE_SQL = "SELECT ESchedBoard.*, SVCPriority.Description AS PriorityDesc, cs.SiteName AS csSiteName, cs.Address1 AS csAddress1,cs.Address2 AS csAddress2,cs.Address3 AS csAddress3,cs.City AS csCity,cs.State AS csState,cs.PostalCode AS csPostalCode, cs.Phone AS csPhone, c.CustName AS cCustName, c.BillAddress_Addr1 AS cAddress1,c.BillAddress_Addr2 AS cAddress2,c.BillAddress_Addr3 AS cAddress3,c.BillAddress_City AS cCity,c.BillAddress_State AS cState,c.BillAddress_PostalCode AS cPostalCode, c.Phone AS cPhone, ce.PartID AS cePartName FROM ESchedBoard LEFT OUTER JOIN SVCPriority ON SVCPriority._id = ESchedBoard.Priority LEFT OUTER JOIN ARCustSite cs ON cs._id = ESchedBoard.CustSiteID LEFT OUTER JOIN ARCustomer c ON c._id = ESchedBoard.CustID LEFT OUTER JOIN ARCustEquip ce ON ce._id = ESchedBoard.CustEquipID WHERE ESchedBoard._id = ?";
    /**
     * Index of the Signature group when the Attachments group is present. getChildView uses it
     * only under ScheduleAttachments and uses the literal 4 otherwise, because the Signature group
     * moves down one place without attachments.
     */
    private static final int SIGNATURE_GROUP_POSITION = 5;
    static final String TABLE_NAME = "ESchedBoard";
    /**
     * Timestamps are stored with no zone and no milliseconds in this pattern. It parses the
     * timestamps held in the row values, e.g. the start and end rows.
     */
    static final SimpleDateFormat sdf_system = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Format of the date rows on screen. onChildClick parses the row's displayed text back with
     * this pattern, so the display and the parse must use the same format or the date-time dialog
     * is not opened.
     */
    static final SimpleDateFormat sdf_datetime_display = new SimpleDateFormat("MMM d, yyyy h:mm aa");
    /**
     * Builds camera file names from the current time, followed by ".jpg", using only digits,
     * dashes and an underscore.
     */
    static final SimpleDateFormat sdf_attachments = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
    /**
     * Finds a minus sign followed by digits in the technician ID list; the digits after the first
     * match become techLeadID, e.g. "-42" yields 42. The group may be empty because of "*".
     */
    static final Pattern pattern = Pattern.compile("-([0-9]*)");

    /**
     * Group titles. They are index-aligned with listGroupChildren, and the adapter takes the group
     * count from this list, so both must grow together.
     */
    protected List<String> listGroups;

    /**
     * Rows are addressed by group and child index. Several listeners reach neighbouring rows by
     * fixed offsets, such as the start time two rows after the status, so inserting a row in a
     * group shifts those offsets.
     */
    protected List<ArrayList<DispatchDetailAction>> listGroupChildren;

    protected ExpandableListView expListView;

    protected SQLiteDatabase db;

    /**
     * Open only during onCreate. It is closed once every needed value has been copied into fields
     * and rows.
     */
    private Cursor schdCursor;

    protected MyExpandableListAdapter mAdapter;

    /**
     * Current schedule status, first from the row and then from updatedStatus. onBackPressed uses
     * it to decide whether an empty tech list blocks leaving the screen.
     */
    private int statusId;
    /**
     * Filled by fetchAllPriorities with the active priority ids in _id order.
     */
    private int[] priorityVals;
    private boolean isInstall;

    private float saleTotalAmount; //  Total sale amount for materials

    private int residentID;
    private int svcStatus;

    /* Techs */
    protected Map<Integer, String> technicianMap;
    // ChangeMap - Method of registering changes to objects, for the save method
    protected Map<String, Object> scheduleChangeMap;
    /**
     * Ids read from the schedule row in onCreate. They key the materials, problems, signature and
     * attachment queries and the server calls made by the tasks below.
     */
    private int svcOrderID;
    private long custID;
    private long custSiteID;
    private int custEquipID;
    private int agrmntID;
    /**
     * Comma-separated tech ids as stored in TechList. The value "0" means no tech is assigned. A
     * lead's id carries a leading minus sign, which is how getChildView marks it with an asterisk.
     */
    private String techList;
    private int techID;
    /**
     * Schedule row id from the launching intent's "id" extra. A negative id gives the "not added"
     * title, and the server refreshes that require scheduleId > 0 skip it.
     */
    private long _id;
    /**
     * Set by getChildView from the first "-digits" match in the tech list value. If no value
     * matches, it keeps whatever it last held.
     */
    private int techLeadID = 0;
    /**
     * Index of the materials group in listGroupChildren. RefreshMaterials and RemoveMaterials
     * write to this slot, so it must match the order in which the groups are built.
     * SaveMaterials takes its index as a parameter instead.
     */
    private int materialGroupPosition = 3;
    /**
     * Stays 5 without attachments. onCreate raises it to 6 when the Attachments group is added.
     * The group click listener takes the Signature group to be the group just before it.
     */
    private int problemsGroupPosition = 5;
    /**
     * Row of the last child click, also set by a returned signature. The date-time, tech list and
     * materials dialog callbacks write back to the row these two fields point at.
     */
    private int currentGroupPosition;
    private int currentChildPosition;
    /**
     * Slot that RefreshAttachments writes to. It matches a real group only when the
     * ScheduleAttachments feature added that group in onCreate.
     */
    private int attachmentsGroupPosition = 4;
    private int historyGroupPosition = 7;
    /**
     * Parallel to materialsOptions: entry i is the ESvcOrderTrans _id whose part number is shown
     * as materialsOptions[i]. fetchDispatchMaterials rebuilds both together, and the remove dialog
     * maps checked positions through this array.
     */
    protected int[] materialsOptionIds;
    protected CharSequence[] materialsOptions;
    private DateTimeDialog dtDialog;
    private Dialog dialog;
    /**
     * Progress dialog shared by several tasks. Each task shows a new one into this field and, when
     * it finishes, dismisses whatever the field then holds.
     */
    private ProgressDialog pDialog;
    private AlertDialog removeMatsDialog;
    /**
     * MediaStore entry created just before the camera starts. onActivityResult reads its file path
     * back, copies the image and deletes the entry.
     */
    private Uri mCapturedImageURI;
    private int branchID;
    /**
     * Passed to the item picker when a material is added. It is -1 when none of the three lookups
     * in getDefaultWarehouseID finds a warehouse.
     */
    private int defaultWarehouseID;
    /**
     * Decided once in onCreate and false for posted schedules. Without it, edits still change the
     * rows on screen, but onBackPressed returns RESULT_CANCELED so the caller receives none of
     * them.
     */
    private boolean hasWriteAccess = false;
    /**
     * True when the current employee id, as text, appears in the sorted tech id list.
     */
    private boolean isUsersSchedule = false;
    /**
     * True with full TechChangeSlotTime access. Together with admin status it decides whether the
     * start and end dialogs open.
     */
    private boolean hasSlotTimeAccess = false;
    private boolean isSchedulePosted = false;
    /**
     * Made false only when the user lacks full ReactivateSvcCall access, the order's SvcStatus is
     * 4 and it is not an install. It gates copying, follow-up scheduling and material edits.
     */
    private boolean canReactivate = true;
    /**
     * Set in onPause once the activity is finishing. The tasks check it before showing or
     * dismissing dialogs and toasts, because their callbacks can run after the screen has gone
     * away.
     */
    private boolean isActivityFinished = false;
    /**
     * Comes from the CustSignature blob without SignatureService, or from the HasSignature column
     * with it. The send-work-order menu item checks it before opening the send screen.
     */
    private boolean hasSignature = false;
    /**
     * True when the company's signature terms are non-empty and were added as the first Signature
     * row. That moves the signature image to child 1 and the name row from child 1 to 2.
     */
    private boolean isSigTermsExist = false;

    /**
     * Holds the decoded signature bitmap. The garbage collector may clear a soft reference, in
     * which case setImage decodes the file again.
     */
    private SoftReference<Bitmap> softRef = null;
    /**
     * Set when a new signature arrives or a download finishes, so the next setImage decodes from
     * file instead of reusing the cached bitmap. setImage resets it after decoding.
     */
    private boolean createNewSoftRef = false;
    /**
     * Locale for the currency format of material amounts: a total of 12.5 is shown as "$12.50".
     */
    private Locale DEFAULT_LOCALE = Locale.US;

    /**
     * View cache used by getChildView, keyed by field name such as "techNote". Each key holds one
     * view, so each field row is built once. A cleared soft value makes get return null and the
     * row is inflated again.
     */
    private final HashMap<String, SoftReference<View>> mCache = new HashMap<>();

    /**
     * The status list is fixed when the activity is constructed. It depends on whether the user
     * then holds full access to CompleteOrCancelSlot. onSaveClickTechList relies on its first two
     * entries.
     */
    private KeyVal[] statusCodeArray = com.jalriza.model.Status.getStatuses(ACL.canOpenRight("CompleteOrCancelSlot",
            ACL.ACLAccessRight.ACLFullAccess));
    /**
     * Active sub-statuses, chosen with the same CompleteOrCancelSlot access flag as the status
     * list.
     */
    private KeyVal[] subStatusCodeArray = com.jalriza.model.Status.getActiveSubStatuses(ACL.canOpenRight("CompleteOrCancelSlot",
            ACL.ACLAccessRight.ACLFullAccess));

    /**
     * Width of the signature ImageView, written by a layout listener. It stays 0 until the view is
     * laid out, and tryGetImage scales the bitmap to it.
     */
    private int imageWidth = 0;

    
    /**
     * Becomes true after the first layout pass of the signature row. Until then getChildView
     * leaves loading to the layout listener; afterwards each bind calls setImage directly.
     */
    private boolean imageWidthMeasured = false;

    /**
     * Method that sets the Signature image.
     *
     * @param ivImage The image view that gets the signature bitmap. It is left unchanged when no
     *                signature file exists.
     */
    private void setImage(ImageView ivImage) {

        // The temp path is checked first, so when both files exist the temp file's image is shown.
        File tempFile = new File(Config.getSignaturesTempFilePath(_id, svcOrderID));
        File file = new File(Config.getSignaturesFilePath(_id, svcOrderID));
        Bitmap bitmap;

        if (tempFile.exists()) {

            // Decodes only when nothing is cached, the cache was cleared, or createNewSoftRef asks
            // for it; otherwise the cached bitmap is reused. Both files share this single cache,
            // so an image cached from one file keeps being shown until createNewSoftRef is set.
            if (softRef == null || createNewSoftRef || softRef.get() == null) {

                bitmap = this.tryGetImage(tempFile, imageWidth);
                softRef = new SoftReference<>(bitmap);
                createNewSoftRef = false;

            } else {

                bitmap = softRef.get();
            }

            ivImage.setImageBitmap(bitmap);

        } else if (file.exists()) {
            if (softRef == null || createNewSoftRef || softRef.get() == null) {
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dispatch_detail);
		Log.d("FO", "getApplicationContext "+getApplicationContext().getApplicationContext().getCacheDir().toString());
		
		// Writable database handle kept for the activity's life. The background tasks below use
		// this same handle from their worker threads.
		db = DataService.getWritableDatabase();
		
		scheduleChangeMap = new HashMap<String, Object>();
		
		Bundle extras = getIntent().getExtras();
		// The schedule id comes from the "id" extra; getLong yields 0 if that key is absent.
		_id = extras.getLong("id");
		technicianMap=new HashMap<Integer, String>();
		// Builds a map from id to display name for every active employee, ordered by call name.
		// The tech list row uses it to turn stored ids into names.
		Cursor techcursor = db.query("EMPEmployeeCF", new String[]{ "_id", "EmpCallName" },  " IsActive = ? ", new String[]{"1"}, null, null, "EmpCallName");
        if (techcursor.moveToFirst() ) {
        	while (!techcursor.isAfterLast()) {
        		technicianMap.put(techcursor.getInt(techcursor.getColumnIndex("_id")), 
    			Util.getCleanedStringFromCursor(techcursor, "EmpCallName"));
    			techcursor.moveToNext();
        	}
        }
        techcursor.close();
        
        // Single-row query joining the schedule with its priority, job site, customer and
        // equipment. The LEFT joins keep the row when a related record is missing, leaving those
        // aliased columns null.
        schdCursor = db.rawQuery("SELECT " +
        		"ESchedBoard.*, " +
        		
        		// Priority
        		"SVCPriority.Description AS PriorityDesc, " +
        		
        		// Customer Site information
        		"cs.SiteName AS csSiteName, cs.Address1 AS csAddress1,cs.Address2 AS csAddress2,cs.Address3 AS csAddress3," +
        		"cs.City AS csCity,cs.State AS csState,cs.PostalCode AS csPostalCode, " +
                "cs.Phone AS csPhone, " +
        		
                // Customer information
        		"c.CustName AS cCustName, c.BillAddress_Addr1 AS cAddress1,c.BillAddress_Addr2 AS cAddress2," +
        		"c.BillAddress_Addr3 AS cAddress3,c.BillAddress_City AS cCity,c.BillAddress_State AS cState,c.BillAddress_PostalCode AS cPostalCode, " +
                "c.Phone AS cPhone, " +
        		
                // Customer equipment
        		"ce.PartID AS cePartName " +     
        		
                "FROM ESchedBoard" +
                
                // Joins
                " LEFT OUTER JOIN SVCPriority ON SVCPriority._id = ESchedBoard.Priority" +
                " LEFT OUTER JOIN ARCustSite cs ON cs._id = ESchedBoard.CustSiteID" + 
                " LEFT OUTER JOIN ARCustomer c ON c._id = ESchedBoard.CustID" +
                " LEFT OUTER JOIN ARCustEquip ce ON ce._id = ESchedBoard.CustEquipID" +

                // WHERE
                " WHERE ESchedBoard._id = ?",
                
                new String[] { "" + _id });

        
        // With no matching row the activity finishes. All remaining setup sits in the else branch,
        // so none of the fields or groups below are set in that case.
        if (!schdCursor.moveToFirst()) {
        	Toast.makeText(this, R.string.error_cannot_open_schedule, Toast.LENGTH_LONG).show();
            finish();  // no record found, close this activity
        } else {        	
        	svcOrderID = schdCursor.getInt(schdCursor.getColumnIndex("SvcOrderID"));
			custID = schdCursor.getInt(schdCursor.getColumnIndex("CustID"));
			custSiteID = schdCursor.getInt(schdCursor.getColumnIndex("CustSiteID"));
			custEquipID = schdCursor.getInt(schdCursor.getColumnIndex("CustEquipID"));
			agrmntID = schdCursor.getInt(schdCursor.getColumnIndex("AgrmntID"));
			residentID = schdCursor.getInt(schdCursor.getColumnIndex("ResidentID"));
			techID = schdCursor.getInt(schdCursor.getColumnIndex("TechID"));
			branchID = schdCursor.getInt(schdCursor.getColumnIndex("BranchID"));
			statusId = schdCursor.getInt(schdCursor.getColumnIndex("Status"));
			svcStatus = schdCursor.getInt(schdCursor.getColumnIndex("SvcStatus"));		
			techList = Util.getCleanedStringFromCursor(schdCursor, "TechList");
        	
			// IsInstall is stored as text; any value other than "true", with case ignored, counts
			// as not an install.
			if(schdCursor.getString(schdCursor
					.getColumnIndex("IsInstall")).equalsIgnoreCase("true")){
				isInstall=true;
			}else{			
				isInstall=false;
			}			
        	Log.d("FO", "Status = " + Util.getCleanedStringFromCursor(schdCursor, "Status"));
        	
        	// Only users without full ReactivateSvcCall access can be blocked. For them a service
        	// status of 4 on a non-install order turns off copying, follow-ups and material edits.
        	if(!ACL.canOpenRight("ReactivateSvcCall", ACL.ACLAccessRight.ACLFullAccess)){
	        	if( svcStatus == 4 && !isInstall )
	        	canReactivate = false;
        	}        	    

        	// If the schedule has been posted, user can NEVER alter it no matter what their rights are
        	if (statusId == POSTED_STATUS_CODE) {
        		isSchedulePosted = true;
        	} else {
        		
        		// Admins get write access on any schedule that is not posted, without the per-tech
        		// checks below.
        		if (ACL.isAdmin()) {
        			Log.d("FO", "This is an admin!");
        			hasWriteAccess = true;
        		} else {        	
        			// Check rights for every tech assigned to schedule
        			// Split list by ","
        			String techIdArray[] = techList.split(",");
        			
        			Arrays.sort(techIdArray);
        			
        			// If the current user is not the only tech assigned to this schedule, they may or may not
        			// be allowed to modify this schedule
        			int index = Arrays.binarySearch(techIdArray, "" + Config.getEmployeeId());
        			if( index >=0 ) {
        				isUsersSchedule = true;
        			}               
        			
        			// If the current user is the only tech assigned to this schedule, the SchedBoard
        			// right decides whether they can modify it.
        			if (!isUsersSchedule || techIdArray.length != 1) {
        				for(String tid : techIdArray) {
	        				if ( !tid.equals("") && Integer.parseInt(tid) >= 0 && !tid.equals(String.valueOf(Config.getEmployeeId()))) {
	    	        				if( ACL.getScheduleRight(tid) != ACL.ACLAccessRight.ACLFullAccess) {        			
	    	        					Log.d("FO", "NO ACCESS - in techID for loop.");
	    	        					hasWriteAccess = false;
	    	        					break;
		    	        			} else {
		    	        				Log.d("FO", "HAS ACCESS - in techID for loop.");
		    	        				hasWriteAccess = true;
		    	        			}
	        				}	
        				}
        				
	        			// A user who is on the list but was refused by another tech's rights can
	        			// still get access through ModifySlotIfOwnSched. For example, list "5,7"
	        			// with user 5 and tech 7 not granting full access leaves hasWriteAccess
	        			// false, and then this right decides.
	        			if(isUsersSchedule && !hasWriteAccess) {
	                		hasWriteAccess = ACL.getAccessRight("ModifySlotIfOwnSched") == ACL.ACLAccessRight.ACLFullAccess;
	                		Log.d("FO", "IN ModifySlotIfOwnSched check. Access = " + hasWriteAccess);
	                	}
	        			
        			} else {
        				// The user is the sole tech on the list, so the SchedBoard right alone
        				// decides.
        				hasWriteAccess = ACL.getAccessRight("SchedBoard") == ACL.ACLAccessRight.ACLFullAccess;
                		Log.d("FO", "IN SchedBoard check.  Access = " + hasWriteAccess);
        			}
        			
        		}
        	}
        	
        	
        	// check if the user has permission to modify slot time
        	if (ACL.getAccessRight("TechChangeSlotTime") == ACL.ACLAccessRight.ACLFullAccess) {
        		hasSlotTimeAccess = true;
        	}
        	
	        // Looked up once, so a warehouse change during the visit is not seen by later material
	        // additions.
	        defaultWarehouseID = getDefaultWarehouseID();
        	
        	// Groups are appended in display order. The fixed indices used elsewhere, such as
        	// materials at 3, attachments at 4 and signature just before problems, assume exactly
        	// this order.
        	listGroupChildren = new ArrayList<ArrayList<DispatchDetailAction>>();
	        ArrayList<DispatchDetailAction> children;
	        children = new ArrayList<DispatchDetailAction>();
			listGroups = new ArrayList<String>();
	         // JOB DETAILS
	            
	            DispatchDetailAction action = new DispatchDetailAction();
	                        
	            action.dbfield = "CustName";
	            action.label = "CUSTOMER";
	            action.value = Util.getCleanedStringFromCursor(schdCursor, action.dbfield, "", "\n");
	            
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cAddress1", "", "\n");
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cAddress2", "", "\n");
	            
	            // A null third address line adds nothing, rather than an empty line.
	            action.value += schdCursor.isNull(schdCursor.getColumnIndex("cAddress3")) ? "" : Util.getCleanedStringFromCursor(schdCursor, "cAddress3", "", "\n");
	            
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cCity", "", ", "); 
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cState", " ");
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cPostalCode", " ", "\n");
	            
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cPhone");              
	            action.action =  "textview";
	            action.onclick = DispatchDetailAction.CUSTOMER;           
	        	// Without full Cust access the row still shows but hides its arrow. onChildClick
	        	// also refuses to open the customer and shows a toast instead.
	        	if(!ACL.canOpenRight("Cust", ACL.ACLAccessRight.ACLFullAccess))
	        		action.hideAccessory = true;
	            children.add(action);
	            
	            DispatchDetailAction jobSiteAction = new DispatchDetailAction();
	            
	            jobSiteAction.dbfield = "CustSiteID";
	            jobSiteAction.label = "JOB SITE";
	            jobSiteAction.value = Util.getCleanedStringFromCursor(schdCursor, "csSiteName", "", "\n");
	            
	            jobSiteAction.value += Util.getCleanedStringFromCursor(schdCursor, "csAddress1", "", "\n");
	            
	            jobSiteAction.value += schdCursor.isNull(schdCursor.getColumnIndex("csAddress2")) ? "" : Util.getCleanedStringFromCursor(schdCursor, "csAddress2", "", "\n");
	            jobSiteAction.value += schdCursor.isNull(schdCursor.getColumnIndex("csAddress3")) ? "" : Util.getCleanedStringFromCursor(schdCursor, "csAddress3", "", "\n");
	            
	            jobSiteAction.value += Util.getCleanedStringFromCursor(schdCursor, "csCity", "", ", "); 
	            jobSiteAction.value += Util.getCleanedStringFromCursor(schdCursor, "csState", " ");
	            jobSiteAction.value += Util.getCleanedStringFromCursor(schdCursor, "csPostalCode", " ", "\n");
	            
	            jobSiteAction.value += Util.getCleanedStringFromCursor(schdCursor, "csPhone");              
	            jobSiteAction.action =  "textview";
	            jobSiteAction.onclick = DispatchDetailAction.JOBSITE;           
		        if(!ACL.canOpenRight("CustSite", ACL.ACLAccessRight.ACLFullAccess))
			        	jobSiteAction.hideAccessory = true;
		        children.add(jobSiteAction);
		            
		        DispatchDetailAction residentAction = new DispatchDetailAction();
		                   
		        residentAction.dbfield = "ResidentName";
		        residentAction.label = "RESIDENT";
	            String residentName = Util.getCleanedStringFromCursor(schdCursor, residentAction.dbfield, "", "");   
	            // Falls back to ARCustSiteResident when the schedule stores no resident name and
	            // ResidentID is set. A ResidentID of 0 means there is no resident, so no query is
	            // made.
	            if (residentName.equals("") && residentID != 0) {
	            	Cursor residentCursor = db.query("ARCustSiteResident", new String[]{ "ResidentName" }, "_id = ?", new String[]{ String.valueOf(residentID)},
	            			null, null, null);
	            	try {
	            		if (residentCursor.moveToFirst()) {
		            		residentName = Util.getCleanedStringFromCursor(residentCursor, "ResidentName");
		            	}
	            	} finally {
	            		residentCursor.close();
	            	}
	            }
	            residentAction.value = residentName;
		            
		        residentAction.action ="textview";             
		        children.add(residentAction);		            
		            
		        DispatchDetailAction descriptionAction = new DispatchDetailAction();           
		        descriptionAction.dbfield =  "ShortDesc";
		        descriptionAction.label = "DESCRIPTION";
		        descriptionAction.value = Util.getCleanedStringFromCursor(schdCursor, descriptionAction.dbfield, "", "");
		           
		        descriptionAction.action = "textview";
		        children.add(descriptionAction);
		           
		        String schedTitle = "Schedule ";
		        // A negative id means the schedule is not yet on the server, so the title says it
		        // is not added instead of showing a number.
		        if(_id >= 0){
		        	schedTitle += "# " + Util.getCleanedStringFromCursor(schdCursor, "_id", "", "");
		        }else{
		        	schedTitle += "(" +  getString(R.string.not_added) +")";
		        }
		        
		        listGroups.add(schedTitle);
		        listGroupChildren.add(children);
		        
		        //////////////////////////////////////////////////////////////////////////////////////////////////////////////
				// Slot details
				//////////////////////////////////////////////////////////////////////////////////////////////////////////////
		        
		        children = new ArrayList<DispatchDetailAction>();
	
		        // The status row must stay at child 0 of group 1. updatedStatus reaches the sub
		        // status, start, end and tech list rows by offsets +1 to +4 from it, and
		        // getChildView identifies it by position.
		        DispatchDetailAction statusAction = new DispatchDetailAction();	           
		        statusAction.label = "STATUS";	      	            
		        statusAction.dbfield = "Status";
		        statusAction.value = Util.getCleanedStringFromCursor(schdCursor,statusAction.dbfield,"","");	            
		        statusAction.action = "spinner";
		        ArrayAdapter<KeyVal> statusAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, statusCodeArray);
		        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	            
		        statusAction.adapter =  statusAdapter;            
		        statusAction.onclick = DispatchDetailAction.SPINNER;
			          
	            statusAction.listener =  new DispatchOnClickListener(statusAdapter){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
					// Only a changed choice is applied; picking the current value again does
					// nothing. updatedStatus may also rewrite the times, the tech list and the sub
					// status.
					String currentVal = listGroupChildren.get(groupPosition).get(childPosition).value;
					KeyVal kv = keyVals.getItem(which);
					if(currentVal.compareTo(Integer.toString(kv.getKey())) !=0){
						DispatchDetailActivity.this.updatedStatus(kv.getKey(),getGroupPosition(), getChildPosition());
						Log.d("FO", "In OnItemSelected - keyval key = " + kv.getKey() + " and val = " + kv.toString() + " and groupPostion = " + groupPosition + " and childPosition = " + childPosition);
						mAdapter.notifyDataSetChanged();
					}
				}
			  };
		        
	            children.add(statusAction);
		        
		        // SUB STATUS	
	            
	        	DispatchDetailAction actionSubStatus = new DispatchDetailAction();	           
	        	actionSubStatus.label = "SUB STATUS";            
	        	actionSubStatus.dbfield = "SchedSubStatusID";
	            // Stored as integer text, so a null column becomes "0".
	            actionSubStatus.value = Integer.toString(schdCursor.getInt(schdCursor.getColumnIndex(actionSubStatus.dbfield)));	            
	            actionSubStatus.action = "spinner";	            
	            ArrayAdapter<KeyVal> subStatusAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, subStatusCodeArray);
	            subStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	            
	            actionSubStatus.adapter =  subStatusAdapter;            
	            actionSubStatus.onclick = DispatchDetailAction.SPINNER;
		          
	            actionSubStatus.listener = new DispatchOnClickListener(subStatusAdapter) {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				// Picking a sub status also moves the status to the one that sub status
	    				// belongs to, via the status row at childPosition - 1, when the two
	    				// differ.
	    				String currentVal = listGroupChildren.get(groupPosition).get(childPosition).value;
	    				KeyVal kv = keyVals.getItem(which);
	    				if(currentVal.compareTo(Integer.toString(kv.getKey())) !=0){	    					
	    					com.jalriza.model.Status subStatus = com.jalriza.model.Status.subStatusBySubStatusId(kv.getKey());
	    					// The sub status is stored before updatedStatus runs. Its membership
	    					// check then finds the sub status belongs to the new status and keeps
	    					// it instead of resetting it to the default.
	    					listGroupChildren.get(groupPosition).get(childPosition).value = Integer.toString(kv.getKey());
	    					String curStatus = listGroupChildren.get(groupPosition).get(childPosition-1).value;
	    					if(curStatus.compareTo(Integer.toString(subStatus.schedStatusID)) !=0){
	    						DispatchDetailActivity.this.updatedStatus(subStatus.schedStatusID,getGroupPosition(), getChildPosition()-1);				
	    					}
	    					DispatchDetailActivity.this.saveChangesToMap(groupPosition, childPosition);	
	    					mAdapter.notifyDataSetChanged();
	    					
	    				}
	    			}  
	            };   
		        
	            children.add(actionSubStatus);
		        
		        //START TIME
		        
		        DispatchDetailAction startTimeAction = new DispatchDetailAction();	           
		        startTimeAction.dbfield = "StartTime";
		        startTimeAction.label = "START TIME";
		        
		        // Held in sdf_system form; getChildView parses it with sdf_system to display it.
		        startTimeAction.value = Util.getCleanedStringFromCursor(schdCursor, "StartTime");	
		        startTimeAction.action = "datetime";
		        startTimeAction.onclick = DispatchDetailAction.DATETIME;
		        children.add(startTimeAction);	            
		        
		        //END TIME
		        DispatchDetailAction endTimeAction = new DispatchDetailAction();	            
		        endTimeAction.dbfield = "EndTime";
		        endTimeAction.label = "END TIME";
                endTimeAction.value = Util.getCleanedStringFromCursor(schdCursor, "EndTime", "", "");	            
		        endTimeAction.action = "datetime";
		           
		        endTimeAction.onclick = DispatchDetailAction.DATETIME;
		        children.add(endTimeAction);
		                
		        //TECH LIST
		        
		        DispatchDetailAction techListAction = new DispatchDetailAction();	           
		        techListAction.label = "TECH LIST";
		        techListAction.dbfield = "TechList";		               
	            // A lead id keeps its minus sign in this value; only the displayed text strips it.
	            techListAction.value = techList;		                
		        techListAction.action = "techlist";
		  
		        techListAction.onclick = DispatchDetailAction.TECHLIST;	            
		        children.add(techListAction);	
		        
		        // PRIORITY		               
		        
		        DispatchDetailAction priorityAction = new DispatchDetailAction();		             
		        priorityAction.label = "PRIORITY";
		        priorityAction.dbfield = "Priority";
		       
		        // fetchAllPriorities also fills priorityVals. The cursor is turned into KeyVals
		        // and closed straight away.
		        Cursor priorCursor = fetchAllPriorities();

	            KeyVal[] spinnerKeyVals = Util.makeKeyValsFromCursor(priorCursor, "_id", "Description");
	            
	            priorCursor.close();
	            
	            ArrayAdapter<KeyVal> priorityAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, spinnerKeyVals);
	            priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	              
	  
	            priorityAction.adapter = priorityAdapter;
	            // Held as integer text so it can be compared with the adapter keys; a null
	            // priority becomes "0".
	            priorityAction.value = Integer.toString(schdCursor.getInt(schdCursor.getColumnIndex(priorityAction.dbfield)));	          
	            priorityAction.onclick = DispatchDetailAction.SPINNER;
	            priorityAction.action = "spinner";		           
	            	            
	            priorityAction.listener = new DispatchOnClickListener(priorityAdapter){
	          		@Override
	          		public void onClick(DialogInterface dialog, int which) {
	          			KeyVal kv = keyVals.getItem(which);
	          			if(listGroupChildren.get(groupPosition).get(childPosition).value.compareTo(Integer.toString(kv.getKey())) !=0){
	          				
	          				listGroupChildren.get(groupPosition).get(childPosition).value = Integer.toString(kv.getKey());   							
         					DispatchDetailActivity.this.saveChangesToMap(groupPosition, childPosition);	
	          				Log.d("FO", "In OnItemSelected - kayval key = " + kv.getKey() + " and val = " + kv.toString() + " and groupPostion = " + groupPosition + " and childPosition = " + childPosition);
	          				mAdapter.notifyDataSetChanged();
	          			}
	          		}
	          	};        		
	            
	            children.add(priorityAction);
	            
	         // CUSTOMER EQUIPMENT
	            
	            DispatchDetailAction equipmentAction = new DispatchDetailAction();
	            equipmentAction.label = "CUSTOMER EQUIPMENT";
	            equipmentAction.value = Util.getCleanedStringFromCursor(schdCursor, "cePartName", "", "");
	            equipmentAction.action = "textview";
	            
	            children.add(equipmentAction);
                // Travel Details
	            if (CompatibilityManager.isFeaturePresent("TravelInfo")) {
	                DispatchDetailAction actionTravelTime = new DispatchDetailAction();
	                actionTravelTime.dbfield = "TotalTravelTime";
	                actionTravelTime.label = getString(R.string.schedule_travel_duration);
	                actionTravelTime.value = Util.getCleanedStringFromCursor(schdCursor, actionTravelTime.dbfield);
	                actionTravelTime.action = "time";
	    	        actionTravelTime.onclick = DispatchDetailAction.TRAVEL_DURATION;
	                children.add(actionTravelTime);

	                DispatchDetailAction actionTravelDistance = new DispatchDetailAction();
	                actionTravelDistance.dbfield = "TotalTravelDistance";
	                actionTravelDistance.label = getString(R.string.schedule_miles_traveled);
	                actionTravelDistance.value = Util.getCleanedStringFromCursor(schdCursor, actionTravelDistance.dbfield);
	                actionTravelDistance.action = "distance";
	                children.add(actionTravelDistance);
	            }
	    		            
	            // SLOT MESSAGE
	            
	            DispatchDetailAction slotMessageAction = new DispatchDetailAction();   
	            
	            slotMessageAction.dbfield = "SlotMessage";
	            slotMessageAction.label = "SLOT MESSAGE";
	            slotMessageAction.value = Util.getCleanedStringFromCursor(schdCursor, slotMessageAction.dbfield, "", "");
	            slotMessageAction.action = "edittext";
	            
	            children.add(slotMessageAction);
	            
	            // TECH NOTE
	            
	            DispatchDetailAction techNoteAction = new DispatchDetailAction();              
	            techNoteAction.dbfield = "TechNote";
	            techNoteAction.label = "TECH NOTE";
	            techNoteAction.value =Util.getCleanedStringFromCursor( schdCursor, techNoteAction.dbfield, "", "");
	            
	            techNoteAction.action = "edittext";
	            
	            children.add(techNoteAction);
		        
	            listGroups.add("Slot Details");
	            listGroupChildren.add(children);  
	            
	            //////////////////////////////////////////////////////////////////////////////////////////////////////////////
				// Labor
				//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	            
	            children = new ArrayList<DispatchDetailAction>();
	            // REPAIR CODE
	            
	            DispatchDetailAction laborCodeAction = new DispatchDetailAction();		                
	            laborCodeAction.label = "LABOR CODE";
	            laborCodeAction.dbfield = "RepairCodeID";	  
	            
	            // Ordered by RepairCode. The same KeyVal array also feeds the follow-up labor code
	            // adapter below, so both spinners offer the same codes.
	            Cursor repairCursor = fetchAllRepairCodes();

	            spinnerKeyVals = Util.makeKeyValsFromCursor(repairCursor, "_id", "RepairCode");
	            
	            repairCursor.close();
	            
	            ArrayAdapter<KeyVal> repairCodeAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, spinnerKeyVals);
	            repairCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	              
	  
	            laborCodeAction.adapter = repairCodeAdapter;
	            laborCodeAction.value = Integer.toString(schdCursor.getInt(schdCursor.getColumnIndex(laborCodeAction.dbfield)));	          
	            laborCodeAction.onclick = DispatchDetailAction.SPINNER;
	            laborCodeAction.action = "spinner";
	   
	            laborCodeAction.listener = new DispatchOnClickListener(repairCodeAdapter){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							KeyVal kv = keyVals.getItem(which);
		        			if(listGroupChildren.get(groupPosition).get(childPosition).value.compareTo(Integer.toString(kv.getKey())) !=0){
		        				
		        				listGroupChildren.get(groupPosition).get(childPosition).value = Integer.toString(kv.getKey());
		        				
		        				// The description is looked up by the chosen code's _id, with at
		        				// most one row.
		        				String selection = "_id = ?";
	        					String[] selectionArgs = { Integer.toString(kv.getKey()) }; 
	        					Cursor cursor = db.query("SVCRepairCode", new  String[] { "_id", "RepairCode", "Description" }, selection, selectionArgs, null, null, "_id", "1");
	        					if (cursor.moveToFirst()) {
	        						// Append the labor code's description to the following child
	        						DispatchDetailAction action = listGroupChildren.get(groupPosition).get(childPosition + 1);
	        						action.value += Util.getCleanedStringFromCursor(cursor, "Description") + " ";
	        						
	        					}
	        					cursor.close();
	        					
	        					// Both the labor code and the invoice description row it changed
	        					// are recorded in the change map.
	        					DispatchDetailActivity.this.saveChangesToMap(groupPosition, childPosition);
	        					DispatchDetailActivity.this.saveChangesToMap(groupPosition, childPosition+1);
	        					mAdapter.notifyDataSetChanged();
		        			}
			
						}            
	            };	              
	            
	            children.add(laborCodeAction);
	            
	         // INVOICE DESCRIPTION
	            
	            DispatchDetailAction invoiceDescAction = new DispatchDetailAction();	                
	            invoiceDescAction.dbfield = "InvoiceDesc";
	            invoiceDescAction.label = "INVOICE DESCRIPTION";
	            invoiceDescAction.value = Util.getCleanedStringFromCursor(schdCursor, invoiceDescAction.dbfield, "", ""); 
	            invoiceDescAction.action = "edittext";	                
	    
	            children.add(invoiceDescAction);
	            
	            // LABOR DESCRIPTION	            
	                      
	            DispatchDetailAction laborDescAction = new DispatchDetailAction();	            
	            laborDescAction.dbfield = "RepairDesc";
	            laborDescAction.label = "LABOR DESCRIPTION";
	            laborDescAction.value = Util.getCleanedStringFromCursor(schdCursor, laborDescAction.dbfield, "", "");
	             
	            laborDescAction.action = "edittext";	              
	              
	            children.add(laborDescAction);
	            
	        // FOLLOW UP REQUIRED
	       
	            DispatchDetailAction followUpRequiredAction = new DispatchDetailAction();	                
	            followUpRequiredAction.dbfield = "FollowUpRequired";
	            followUpRequiredAction.label = "FOLLOW UP REQUIRED";
	            followUpRequiredAction.value = Util.getCleanedStringFromCursor(schdCursor, followUpRequiredAction.dbfield, "", "");  
	            followUpRequiredAction.action = "checkbox";
	                
	            children.add(followUpRequiredAction);
	            
	         // FOLLOW UP LABOR CODE
	            
	            DispatchDetailAction followUpLaborCodeAction = new DispatchDetailAction();	                
	            followUpLaborCodeAction.label = "FOLLOW UP LABOR CODE";
	            followUpLaborCodeAction.dbfield = "FollowUpRepairCodeID";
	                              
	            // A separate adapter over the same repair codes, so the follow-up spinner has its
	            // own selection dialog.
	            ArrayAdapter<KeyVal> followUpAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, spinnerKeyVals);
	            followUpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	               
	            followUpLaborCodeAction.adapter = followUpAdapter;
	            followUpLaborCodeAction.value =  Integer.toString(schdCursor.getInt(schdCursor.getColumnIndex(followUpLaborCodeAction.dbfield)));
	            followUpLaborCodeAction.onclick = DispatchDetailAction.SPINNER;
	            followUpLaborCodeAction.action = "spinner";
	            followUpLaborCodeAction.listener = new DispatchOnClickListener(followUpAdapter) {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							KeyVal kv = keyVals.getItem(which);
		        			if(listGroupChildren.get(groupPosition).get(childPosition).value.compareTo(Integer.toString(kv.getKey())) !=0){
		        				
		        				listGroupChildren.get(groupPosition).get(childPosition).value = Integer.toString(kv.getKey());    							
	         					DispatchDetailActivity.this.saveChangesToMap(groupPosition, childPosition);
	         					mAdapter.notifyDataSetChanged();
		        			}
		        							
						} 							
	            };	
	            
	            children.add(followUpLaborCodeAction);
	            
	            // FOLLOW UP MESSAGE
	            
	            DispatchDetailAction followUpMessageAction = new DispatchDetailAction();	
	            
	            followUpMessageAction.dbfield = "FollowUpMsg";                
	            followUpMessageAction.label = "FOLLOW UP MESSAGE";
	            followUpMessageAction.value = Util.getCleanedStringFromCursor(schdCursor, followUpMessageAction.dbfield, "", "");
	            
	            followUpMessageAction.action = "edittext";
	            
	            children.add(followUpMessageAction);
	            
	            // TO BE INVOICED
	            
	            DispatchDetailAction toBeInvoicedAction = new DispatchDetailAction();         
	            
	            toBeInvoicedAction.dbfield = "ToBeInvoiced";
	            toBeInvoicedAction.label = "TO BE INVOICED";
	            toBeInvoicedAction.value = Util.getCleanedStringFromCursor(schdCursor, toBeInvoicedAction.dbfield, "", "");
	            toBeInvoicedAction.action = "checkbox";
	            
	            children.add(toBeInvoicedAction);
	            
	            listGroups.add("Labor");
	            listGroupChildren.add(children);
	            
	            
	            // The group starts empty and is filled asynchronously. RefreshMaterials swaps in a
	            // loading row first and the real rows when it completes.
	            children = new ArrayList<DispatchDetailAction>();            
	            listGroups.add("Materials");
	            listGroupChildren.add(children);	
    			// execute runs onPreExecute synchronously, before mAdapter exists. onPostExecute
    			// is posted to the UI thread and runs only after onCreate has created the adapter.
    			new RefreshMaterials().execute(String.valueOf(_id));
	            
	            if (CompatibilityManager.isFeaturePresent("ScheduleAttachments")) {
	            	children = new ArrayList<DispatchDetailAction>();
	            	listGroups.add(getString(R.string.schedule_attachments));
	            	listGroupChildren.add(children);
	            	new RefreshAttachments().execute(_id);
	            	
	            	// The Attachments group pushes Problems down one place.
	            	problemsGroupPosition = 6;
	            }
	            
	            	// SIGNATURE
	            
	            children = new ArrayList<DispatchDetailAction>();
	            
	            if (!CompatibilityManager.isFeaturePresent("SignatureService")) {
	            	// Without SignatureService the signature bytes live in the row itself, so a
	            	// non-null blob means signed.
	            	byte[] signature = schdCursor.getBlob(schdCursor.getColumnIndex("CustSignature"));
	            	hasSignature = signature != null;            
	            } else {
	            	new RefreshSignatures().execute(_id);
	            }
	            
	            
	            // Only the first MICCompanyPref row is read. The terms row is added only when its
	            // text is non-empty.
	            Cursor prefcursor = db.query("MICCompanyPref", new String[]{"SchedSignatureTerms"},  null , null, null, null, null);
	            if (prefcursor.moveToFirst() ) { // records found
	            	
	            	DispatchDetailAction signatureTermsAction = new DispatchDetailAction();
	            	signatureTermsAction.dbfield = "SchedSignatureTerms";
	                    	
	            	signatureTermsAction.label = "SIGNATURE TERMS";
	            	signatureTermsAction.value = Util.getCleanedStringFromCursor(prefcursor, signatureTermsAction.dbfield);
	            	
	            	signatureTermsAction.action = "textview";
					if (!signatureTermsAction.value.equals("")) {
						isSigTermsExist = true;
						children.add(signatureTermsAction);
					}
	            }
	            prefcursor.close();
	            DispatchDetailAction signatureAction = new DispatchDetailAction();	
	            
	            signatureAction.dbfield = "CustSignature";
	                    	
	            signatureAction.label = "CUSTOMER SIGNATURE";            
	            signatureAction.action = "imageview";
	            // With SignatureService, signatureAction.raw is left unset here.
	            if(!CompatibilityManager.isFeaturePresent("SignatureService")) {
	            	// The bytes are also handed to SignatureActivity when the row is clicked, so
	            	// it can show the current signature.
	            	signatureAction.raw = schdCursor.getBlob(schdCursor.getColumnIndex(signatureAction.dbfield));
	            	Log.d("action.raw ", "action.raw "+signatureAction.raw);
	            }
	            Log.d("action.raw ", "action.raw "+signatureAction.raw);
	            signatureAction.onclick = DispatchDetailAction.SIGNATURE;		        
	            children.add(signatureAction);
	            
	            DispatchDetailAction signatureNameAction = new DispatchDetailAction();	                    
	            signatureNameAction.dbfield = "NameOfSig";
	            signatureNameAction.label = "SIGNATURE NAME";
	            signatureNameAction.value = Util.getCleanedStringFromCursor(schdCursor, signatureNameAction.dbfield);
	            
	            signatureNameAction.action = "edittext";	            
	    		
	            children.add(signatureNameAction);
	            
	            listGroups.add("Signature");
	            listGroupChildren.add(children);
				
	            children = new ArrayList<DispatchDetailAction>();
	            listGroups.add("Problems");
	            listGroupChildren.add(children);
	            // Problems are keyed by the service order id, not by the schedule id.
	            new RefreshProblems().execute(""+svcOrderID);
	            
			mAdapter = new MyExpandableListAdapter(this);
			setListAdapter( mAdapter );	
			expListView = getExpandableListView();
			expListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
			
			Drawable groupIndicator = getResources().getDrawable(R.drawable.expandable_icon);
			expListView.setGroupIndicator(groupIndicator);
			// The schedule group starts expanded, so the customer and job site show first.
			getExpandableListView().expandGroup(0);			
			
			expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					
					// Download the signature when its group is being expanded
					if (groupPosition == problemsGroupPosition - 1) { // Signature
						// Fetches only when the group is being opened (still collapsed at click
						// time) and SignatureService is on. RefreshSignatures(true) also downloads
						// the file if a signature exists.
						if (!parent.isGroupExpanded(groupPosition) && CompatibilityManager.isFeaturePresent("SignatureService")) {
							boolean internetEnabled = Util.checkInternetConnection(DispatchDetailActivity.this);
							if (internetEnabled) {
								new RefreshSignatures(true).execute(_id);
							}
						}
					}
					
					// Returning false lets the list expand or collapse the group as usual.
					return false;
				}
			});
			
			registerForContextMenu(this.getExpandableListView());
			// Every value needed later has been copied into fields and rows, so the cursor can
			// close.
			schdCursor.close();

			// Tells read-only users, with a separate message for posted schedules, that their
			// edits will not be kept.
			if( !hasWriteAccess ) {
				String toastText;
				
				if( isSchedulePosted) {
					toastText = "NOTE: This schedule has been posted and can not be altered. Any changes you make will not be saved.";
				}else{
                     toastText = "NOTE: You only have access to view this schedule. Any changes you make will not be saved.";
				}
				Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_LONG).show();
			}
		 }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing here marks the activity for the tasks, so their callbacks skip dialogs and
        // toasts.
        if(this.isFinishing()){
            this.isActivityFinished = true;
        }
    }

    @Override
    public void onBackPressed(){
        if(this.hasWriteAccess){
            //  Block leaving without an assigned tech unless the status is 0 or 1
            if(statusId != 1 && statusId != 0){
                // Only "0" counts as unassigned here, which is the value onSaveClickTechList
                // stores when every tech is cleared.
                if(techList.equals("0")){
                    Toast.makeText(this, R.string.schedule_assign_tech, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Reuses the launching intent, so the caller receives its own extras back along with
            // the change bundle.
            Intent intent = getIntent();
            Bundle changeBundle = new Bundle();
            for(String key : scheduleChangeMap.keySet()){
                // Only CustSignature holds a byte array, and only without SignatureService; every
                // other value was stored as a String.
                if(!CompatibilityManager.isFeaturePresent("SignatureService")
                        && "CustSignature".equals(key)) {
                    changeBundle.putByteArray(key, (byte[])scheduleChangeMap.get(key));
                } else {
                    changeBundle.putString(key, (String)scheduleChangeMap.get(key));
                }
            }
            intent.putExtra("ScheduleChangeBundle", changeBundle);
            setResult(RESULT_OK, intent);
        } else {
            // Read-only users return no changes, whatever they edited on screen.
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
        // The materials are the transaction lines of this schedule, not of the whole service
        // order.
        Cursor mcurs = db.rawQuery(materialsSQL, new String[]{"" + this._id});
        Map<Integer, String> materialsHoldMap  = new HashMap<Integer, String>();
        if(mcurs.moveToFirst()){
            for(int i = 0; i < mcurs.getCount(); i++){
                Log.d("FO", "PartNumber is " + Util.getCleanedStringFromCursor(mcurs, "PartNumber", "", ""));
                DispatchDetailAction action = new DispatchDetailAction();
                action.label = "";
                // The float quantity is printed as is, so a quantity of 2 shows as "2.0".
                action.value = mcurs.getFloat(mcurs.getColumnIndex("TempQty")) + " "
                        + Util.getCleanedStringFromCursor(mcurs, "unitDescription")
                        + " of " + Util.getCleanedStringFromCursor(mcurs, "PartNumber")
                        + " from " + Util.getCleanedStringFromCursor(mcurs, "warehouseDescription")
                        + ". \nDESCRIPTION: " + Util.getCleanedStringFromCursor(mcurs, "InvoiceDesc");
                action.action = "materials";
                action.onclick = DispatchDetailAction.MATERIALS;
                action.id = mcurs.getInt(mcurs.getColumnIndex("_id"));
                action.lineSaleTotal = mcurs.getFloat(mcurs.getColumnIndex("LineSaleTotal"));
                children.add(action);
                // A line counts as not yet invoiced when InvoiceID is null or the text "null".
                // Only those lines can be picked in the remove dialog.
                if(mcurs.isNull(mcurs.getColumnIndex("InvoiceID")) ||
                        "null".equals(Util.getCleanedStringFromCursor(mcurs, "InvoiceID"))){
                    //  materials not yet invoiced
                    Log.d("FO", "HERE - branch to add material to the HoldMap");
                    materialsHoldMap.put(mcurs.getInt(mcurs.getColumnIndex("_id")),
                                            Util.getCleanedStringFromCursor(mcurs, "PartNumber"));
                }
                // The total includes invoiced lines too, so it covers every line shown.
                this.saleTotalAmount += action.lineSaleTotal;
                mcurs.moveToNext();
            }
        }
        mcurs.close();

        Log.d("FO", "HERE - HoldMap size = " + materialsHoldMap.size());
        //  Builds the part numbers shown to the user and their matching PK's
        this.materialsOptions = new CharSequence[materialsHoldMap.size()];
        this.materialsOptionIds = new int[materialsHoldMap.size()];
        int j = 0;
        for(int key : materialsHoldMap.keySet()){
            this.materialsOptions[j] = materialsHoldMap.get(key);
            this.materialsOptionIds[j] = key;
            j++;
        }

        // The buttons row is always last, even with no materials, so Add is still reachable.
        DispatchDetailAction action = new DispatchDetailAction();
        action.label = "";
        action.action = "materials_buttons";
        children.add(action);

        return children;
    }

    private ArrayList<DispatchDetailAction> fetchDispatchProblems(){
        ArrayList<DispatchDetailAction> children = new ArrayList<DispatchDetailAction>();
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

        // "LEAK" with description "Pipe" and priority "High" gives "LEAK: Pipe" and then "High" on
        // the next line. Empty parts add nothing.
        if(pcurs.moveToFirst()){
            for(int i = 0; i < pcurs.getCount(); i++){
                DispatchDetailAction action = new DispatchDetailAction();
                action.label = "";
                action.id = pcurs.getInt(pcurs.getColumnIndex("_id"));
                String lineSeparator = System.getProperty("line.separator");
                action.value = Util.getCleanedStringFromCursor(pcurs,"ProblemCode");
                String prbDesc = Util.getCleanedStringFromCursor(pcurs,"ProblemDesc");
                if(!prbDesc.equals("")){
                    action.value += ": " + prbDesc;
                }
                String prbPrior = Util.getCleanedStringFromCursor(pcurs,"Priority");
                if(!prbPrior.equals("")){
                    action.value += lineSeparator + prbPrior;
                }
                String prbResident = Util.getCleanedStringFromCursor(pcurs,"ResidentName");
                if(!prbResident.equals("")){
                    action.value += lineSeparator + prbResident;
                }
                String equipName = Util.getCleanedStringFromCursor(pcurs,"PartID");
                if(!equipName.equals("")){
                    action.value += lineSeparator + "Equipment Name: " + equipName;
                }
                action.action = "textview";

                children.add(action);
                pcurs.moveToNext();
            }
        }
        pcurs.close();
        return children;
    }

    private ArrayList<DispatchDetailAction> fetchDispatchHistory(){
        ArrayList<DispatchDetailAction> children = new ArrayList<DispatchDetailAction>();
        Cursor hcurs = db.query("RSvcOrderHistory", new String[]{"_id", "CustEquipID", "CustSiteID",
                        "ResidentID", "ShortDesc", "TransType"},
                " SvcOrderID = ? ",
                new String[]{"" + this.svcOrderID},
                null, null, null);
        if(hcurs.moveToFirst()){
            for(int i = 0; i < hcurs.getCount(); i++){
                Log.d("FO", "ShortDesc is " + Util.getCleanedStringFromCursor(hcurs, "ShortDesc", "", ""));
                DispatchDetailAction action = new DispatchDetailAction();
                action.label = "";
                // CustEquipID is read as a float, so 12 shows as "12.0". The other columns are
                // concatenated with no separator.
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
        // The send item is hidden when the server lacks SendSignedWorkOrder.
        if(!CompatibilityManager.isFeaturePresent("SendSignedWorkOrder"))
            menu.findItem(R.id.sendWorkOrder).setVisible(false);
        return true;
    }

    private void openSendWorkOrder() {
        Intent i = new Intent(this, SendWorkOrderActivity.class);
        i.putExtra("customerId", custID);
        i.putExtra("jobSiteId", custSiteID);
        i.putExtra("woId", (long)svcOrderID);
        i.putExtra("schedId", _id);
        // With write access, pending edits are saved and pushed first. The send screen opens only
        // if that save reports no server error. Without access it opens at once.
        if (hasWriteAccess) {
            new SaveChangeMapToDB(false, i).execute();
        } else {
            startActivity(i);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        Intent i;
        // Re-reads HasSignature from the local row, so the check below sees values written by
        // RefreshSignatures.
        if (CompatibilityManager.isFeaturePresent("SignatureService")) {
            Cursor myCursor = null;
            SQLiteDatabase db = DataService.getWritableDatabase();

            try {
                myCursor = db.rawQuery(REFRESH_SIGNATURES_SQL,
                        new String[]{"" + this._id});
                if (myCursor.moveToFirst()) {
                    hasSignature = myCursor.getInt(myCursor.getColumnIndex("HasSignature")) == 1;
                }
            }
            finally {
                myCursor.close();
            }
        }
        // With SignatureService, sending needs a stored signature and neither the temp nor the
        // empty marker file. Without it, hasSignature alone decides.
        boolean checkSignature = false;
        File tempFile = new File(Config.getSignaturesTempFilePath(this._id, this.svcOrderID));
        File emptyFile = new File(Config.getSignaturesEmptyFilePath(this._id, this.svcOrderID));
        File imagePath = new File(Config.getSignaturesFilePath(this._id, this.svcOrderID));
        if (CompatibilityManager.isFeaturePresent("SignatureService")) {
            if (hasSignature)
                checkSignature = (hasSignature && !tempFile.exists() && !emptyFile.exists());
            else
                checkSignature = false;
        }
        switch (item.getItemId()){
            case R.id.copySchedule:
                // Copying and follow-up scheduling both need write access and a reactivatable
                // order. Mode 1 or 2 tells NewScheduleActivity which one to do.
                if(this.hasWriteAccess && this.canReactivate){
                    i = new Intent(this, NewScheduleActivity.class);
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
                // Sending is refused offline before any signature check.
                if (Util.checkInternetConnection(this)) {
                    if (CompatibilityManager.isFeaturePresent("SignatureService")) {
                        Log.d("FO", String.valueOf(this.hasSignature));
                        if (checkSignature)
                            openSendWorkOrder();
                        else
                            Toast.makeText(this, R.string.warning_not_signed, Toast.LENGTH_LONG).show();

                    }
                    else if (hasSignature)
                        openSendWorkOrder();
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
        // The picked time replaces the clicked row in sdf_system form, so 2:30 PM is stored with
        // the time part 14:30:00.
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
                // Joins the ids with commas and no trailing comma: keys 3 and 8 give "3,8", in the
                // order the map iterates.
                techIds = techIds + Integer.toString(id) + ((techList.size() - 1) > i ? "," : "");
                i++;
            }
            // The clicked row is the tech list at child 4, so child - 4 is the status row.
            // Assigning techs to a schedule in the first (unassigned) status moves it to the
            // second one; other statuses are kept.
            DispatchDetailAction statusAction
                    = this.listGroupChildren.get(currentGroupPosition).get(currentChildPosition-4);
            String unassignedStatus = String.valueOf(statusCodeArray[0].key);
            String assignedStatus = String.valueOf(statusCodeArray[1].key);
            if(statusAction.value.equals(unassignedStatus)){
                statusAction.value = assignedStatus;
                updatedStatus(statusCodeArray[1].key, this.currentGroupPosition, this.currentChildPosition-4);
            }
        } else {
            // Clearing every tech stores "0" and moves any other status back to the first entry.
            techIds = "0";
            DispatchDetailAction statusAction
                    = this.listGroupChildren.get(currentGroupPosition).get(currentChildPosition-4);
            String unassignedStatus = String.valueOf(statusCodeArray[0].key);
            if(!statusAction.value.equals(unassignedStatus)){
                statusAction.value = unassignedStatus;
                updatedStatus(statusCodeArray[0].key, this.currentGroupPosition, this.currentChildPosition-4);
            }
        }
        this.techList = techIds;
        Log.d("FO", "In onSaveClick and the techIds = " + techIds);
        // Written after updatedStatus, because the unassigned status makes updatedStatus write "0"
        // into this same row. Writing last leaves the chosen ids here.
        this.listGroupChildren.get(currentGroupPosition).get(currentChildPosition).value =
                techIds;
        saveChangesToMap(currentGroupPosition, currentChildPosition);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCancelClick() {
        //  Do nothing
    }

    private void saveChangesToMap(int groupPosition, int childPosition) {
        Log.d("FO", "DispatchDetailActivity:  saveChangesToMap(" + groupPosition + ", "
                + childPosition + ") called.");
        // Keyed by dbfield, so a later edit of a field overwrites the earlier one and only the
        // last value is saved.
        DispatchDetailAction dda = this.listGroupChildren.get(groupPosition).get(childPosition);
        this.scheduleChangeMap.put(dda.dbfield, dda.value);
    }

    private class AttachmentSaveListenerImpl implements AttachmentSaveListener {
    	
		@Override
		public void onSave() {
			// Reloads the whole attachments group after a preview dialog saves.
			new RefreshAttachments().execute(_id);
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("FO", "In DispatchDetailActivity:onActivityResutl");
	
		switch(requestCode)
		{
		// SIGNATURE
		case ACTIVITY_SIGNATURE:
			if (resultCode == RESULT_OK)
			{
				// The signature screen returns the row position it was opened for, so the update
				// targets the signature row even if another row was clicked since.
				Bundle b = data.getExtras();
				byte[] imgByteArray = null;
				if(!CompatibilityManager.isFeaturePresent("SignatureService")) {
					// only add it to the changeMap if we're not using the SignatureService
					imgByteArray = b.getByteArray("sigByteArray");
				}
				int sigGroupPosition = b.getInt("groupPosition");
				int sigChildPosition = b.getInt("childPosition");
				currentGroupPosition = sigGroupPosition;
				currentChildPosition = sigChildPosition;
				DispatchDetailAction dda = listGroupChildren.get(sigGroupPosition).get(sigChildPosition);

				if(!CompatibilityManager.isFeaturePresent("SignatureService")) {
					dda.raw = imgByteArray;
					hasSignature = (imgByteArray != null);
					scheduleChangeMap.put(dda.dbfield, dda.raw);
				}
				
				Log.d("FO","sigGroupPosition="+sigGroupPosition +" sigChildPosition=" + sigChildPosition +" dda.dbfield="+dda.dbfield);
				
				// Forces setImage to decode the file again instead of showing the cached bitmap.
				createNewSoftRef = true;
				mAdapter.notifyDataSetChanged();
				if(Build.VERSION.SDK_INT == ANDROID_API_11 || Build.VERSION.SDK_INT == ANDROID_API_12 /*honeycomb 3.0/3.1*/) {
					if (hasWriteAccess)
						new SaveChangeMapToDB().execute();
					else
						scheduleChangeMap.clear();
				}
			}
			break;
		case ACTIVITY_MATERIALS:
			if (resultCode == RESULT_OK)
				new AddMaterial().execute(data);
			break;
		case ACTIVITY_CAMERA:
			if(resultCode==RESULT_OK){  
				
				Cursor cursor = null;
				try {
					ContentResolver cr = getContentResolver();
					String[] projection = new String[] {
						MediaStore.Images.Media._ID,
						MediaStore.Images.Media.DATA,
					};
					
					// Finds the file path behind the MediaStore entry created before the camera
					// started. The image is copied to the temp attachments directory, and then
					// that MediaStore entry is deleted.
					cursor = cr.query(mCapturedImageURI, projection, null, null, null);
					if(cursor != null && cursor.moveToFirst()) {
						String filePath = cursor.getString(cursor.getColumnIndex(projection[1]));
						File capturedFile = new File(FileUtil.getPathByUri(this, mCapturedImageURI));
						File destDir = Config.getAttachmentsDir("temp");
						destDir.mkdirs();
						// fileInDir rejects a name that would resolve outside the temp directory.
						File destFile = fileInDir(destDir, FileUtil.getNameFromPath(filePath));
						FileUtil.copyFile(capturedFile, destFile);
								
						long imageId = cursor.getLong(cursor.getColumnIndex(projection[0]));
						cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media._ID + "= ?",
								new String[] { String.valueOf(imageId) });
						
						openAttachmentPreview(destFile, FileUtil.getNameFromPath(filePath), true, true);
					}

				} catch (IOException e) {
					Log.e("FO", "Error tacking picture", e);
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					Log.e("FO", "Out of memory: picture is too big", e);
					Toast.makeText(this, R.string.error_too_big_file, Toast.LENGTH_LONG).show();
				} finally {
					if(cursor != null && !cursor.isClosed())
						cursor.close();
				}
			}
			break;
		case ACTIVITY_FILE_CHOOSER_GALLERY:
		case ACTIVITY_FILE_CHOOSER_SDCARD:
			if(resultCode==RESULT_OK && data != null){
				Uri selectedImage = data.getData();
				
				try {
					String filePath = FileUtil.getPathByUri(this, selectedImage);
								
					
					File destDir = Config.getAttachmentsDir("temp");
					destDir.mkdirs();
					
					File destFile;
					String fileName;
					// Providers that give no file path are copied by stream. A zero-byte copy
					// deletes the empty file, shows an error and leaves the switch without opening
					// a preview.
					if(filePath == null){
						fileName = FileUtil.getFileNameByUri(this, selectedImage);
						destFile = fileInDir(destDir, fileName);
						FileOutputStream outputStream = new FileOutputStream(destFile);
						
						int bytes = FileUtil.copyStream(getContentResolver().openInputStream(selectedImage), outputStream);
						if(bytes == 0) {
							destFile.delete();
							Toast.makeText(this, R.string.error_could_not_get_gallery_image, Toast.LENGTH_LONG).show();
							break;
						}
					}
					else	{
						File capturedFile = new File(filePath);
						fileName = FileUtil.getNameFromPath(filePath);
						destFile = fileInDir(destDir, fileName);
						FileUtil.copyFile(capturedFile, destFile);
					}
					
					// Opens the preview for upload of the temp copy; saving it there triggers a
					// refresh of the attachments group.
					openAttachmentPreview(destFile, fileName, true, true);
					
				} catch (FileNotFoundException e) {
					Log.e("FO", "File not found", e);
					Toast.makeText(this, R.string.error_cannot_open_file, Toast.LENGTH_LONG).show();
				} catch (OutOfMemoryError e) {
					Log.e("FO", "Out of memory: picture is too big", e);
					Toast.makeText(this, R.string.error_too_big_file, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.e("FO", "Error picking file", e);
				} 
			}
			break;
		default:
			break;
		}
	}

	private void openAttachmentPreview(File attachment, String name, boolean uploadFile, boolean temporaryFile) {
		openAttachmentPreview(attachment, name, uploadFile, temporaryFile, false);
	}

	private static File fileInDir(File dir, String name) throws IOException {
		// Resolves both paths canonically and requires the file to lie inside dir. A name such as
		// "../x.jpg" resolves outside it and throws FileNotFoundException, which the callers
		// handle as an I/O failure.
		File file = new File(dir, name);
		// The trailing separator stops a sibling such as "temp2" from passing as inside "temp".
		String dirPath = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(dirPath))
			throw new FileNotFoundException(name);
		return file;
	}

	private void openAttachmentPreview(File attachment, String name, boolean uploadFile, boolean temporaryFile, boolean forceUpdateMode) {
		// A null file shows a cannot-open toast instead of a dialog.
		if(attachment != null) {
			EFileLink fileModel = EFileLink.createFileLink();
			fileModel.setFile(attachment);
			fileModel.setFilePath(name);
			fileModel.setTransID(_id);
			// TransID and TransType match the filter used by fetchAttachments, so a saved link
			// appears in this schedule's group.
			fileModel.setTransType("tblSvcOrderSched");
			
			AttachmentPreviewDialog dialog = new AttachmentPreviewDialog(this, fileModel,
					new AttachmentSaveListenerImpl(), hasWriteAccess, uploadFile, temporaryFile);
			dialog.setForceUpdate(forceUpdateMode);
			dialog.show();
		}
		else {
			Toast.makeText(this, R.string.error_cannot_open_file, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSaveClickMaterials(String desc, float qty, int unitMeasureId,
			int temp, int warehouseId, int techId, Calendar cal,
			HashMap<String, String> customFields) {
		// Overload that only logs; the full overload below carries the edit.
		Log.d("FO","MaterialsDialog DispatchDetailActivity  in onSaveClickMaterials");
		
	}

	@Override 
	public void onSaveClickMaterials(String desc, float qty,
			int unitMeasureId, int temp, int warehouseId, int techId,
			Calendar cal, HashMap<String, String> customFields, float unitSaleAmt, float discountAmt,
			float discountPct, float unitCost, int taxable, int printable) 
	{
		Log.d("FO","UnitCost = "+unitCost);
		// Uses the id of the material row that was clicked to open the dialog.
		int esotID = listGroupChildren.get(currentGroupPosition).get(currentChildPosition).id;
		ContentValues initialValues = new ContentValues();
		initialValues.put("SvcOrderID", svcOrderID);
		initialValues.put("InvoiceDesc", desc);
		initialValues.put("TempQty", qty);
		initialValues.put("UnitMeasureID", unitMeasureId);
		initialValues.put("WarehouseID", warehouseId);
		initialValues.put("TechID", techId);
		initialValues.put("EntryDate", sdf_system.format(cal.getTime()));
		initialValues.put("UnitSaleAmt",unitSaleAmt);
		initialValues.put("DiscountAmt",discountAmt);
		initialValues.put("DiscountPct",discountPct);
		initialValues.put("UnitCost",unitCost);
		initialValues.put("Taxable",taxable);
		initialValues.put("Printable",printable);
		
		// Each custom field is written to the column named by its key.
		for(Map.Entry<String, String> e : customFields.entrySet()) {
			initialValues.put(e.getKey(), e.getValue());
		}
		
		// Quantity is the dialog quantity times temp: 2 × 12 gives 24.
		initialValues.put("Quantity", qty*temp);
				
		// The local row is updated first. SaveMaterials then pushes it or queues it, and reloads
		// the group.
		db.update("ESvcOrderTrans", initialValues, "_id = ?", new String[]{""+esotID});
		new SaveMaterials().execute(esotID, currentGroupPosition);
	}

	// onChildClickListener
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		
		// This childPosition is some kind of identifier, probably related to the collapsing
		//  of the group in the listview.  Has nothing to do with the SQL/DB id's
		
		this.currentGroupPosition = groupPosition;
		this.currentChildPosition = childPosition;
		
		DispatchDetailAction dda = listGroupChildren.get(groupPosition).get(childPosition);
		
		Log.d("FO","The Child onClick listener was fired. action = " + dda.action);
		
		Intent i;
		Resources res;
		switch (dda.onclick){
		
			// launch web page
			case 1:
				if (v.getTag() == null)
					return false;
				// The URL is read from the clicked view's tag; a missing or empty tag leaves the
				// click unhandled.
				String url = (String)v.getTag();
				if (url.length() == 0)
					return false;
				Uri uri = Uri.parse(url);
			    Intent it = new Intent(Intent.ACTION_VIEW,uri);
			    startActivity(it);
				break;
				
			// time dialog
			case DispatchDetailAction.DATETIME:
				// The date-time dialog opens only for admins or users with TechChangeSlotTime
				// access.
				if((ACL.isAdmin() == true) || hasSlotTimeAccess == true)
				{				
					Calendar				cal	= Calendar.getInstance();
					Calendar				limitcal	= Calendar.getInstance();
					TextView tvValue = (TextView) v.findViewById(R.id.tvValue);
					
					DispatchDetailAction dda2 = null;
					
					try {
						Log.d("Materials", "childPosition "+ childPosition +"currentChildPosition "+currentChildPosition);
						// The current time is parsed from the row's displayed text, so that text
						// must be in sdf_datetime_display form.
						Date d2 = sdf_datetime_display.parse(tvValue
								.getText().toString());
						cal.setTime(d2);		

						// dtDialog is an overall class variable (same as dialog)
						dtDialog = new DateTimeDialog(this, this, cal);
						dtDialog.setTitle("SET " + dda.label);							
							
						// The start can't be set after the end in the next row, and the end can't
						// be set before the start in the previous row. The labels, not the
						// positions, pick which limit applies.
						if (dda.label.equalsIgnoreCase("start time")) {								
							dda2 = listGroupChildren.get(groupPosition).get(childPosition+1);
							if (dda2.value != null) {
								limitcal.setTime(sdf_system.parse(dda2.value));							
								dtDialog.setUpperLimitCal(limitcal);
							}								
						}
						else if (dda.label.equalsIgnoreCase("end time")) {
							dda2 = listGroupChildren.get(currentGroupPosition).get(currentChildPosition-1);
							if (dda2.value != null) {
								limitcal.setTime(sdf_system.parse(dda2.value));									
								dtDialog.setLowerLimitCal(limitcal);
							}
						}							
						dtDialog.show();
				
						
					} catch (ParseException e1) {
						// A parse failure shows no dialog.
						e1.printStackTrace();
					}
				}
				else
				{					
					Toast.makeText( getApplicationContext(), R.string.schedule_no_time_access, Toast.LENGTH_LONG ).show();
				}
				break;
				
			// tech dialog
			case DispatchDetailAction.TECHLIST:
				// Candidates are active techs marked as techs and shown in the schedule.
				String currentIds = listGroupChildren.get(currentGroupPosition).get(currentChildPosition).value;

				Cursor cursor = db.query("EMPEmployeeCF", 
						new String[]{ "_id", "EmpCallName", "IsCrewLeader"}, 
						" IsActive = ?  AND IsTech = ? AND ShowInSched = ?",
						new String[]{"1","1","1"}, null, null, "EmpCallName");
				
				TechKeyVal[] techKeyVals = Util.makeTechKeyValsFromCursor(cursor, "_id",
						"EmpCallName", "IsCrewLeader", true);
				cursor.close();

				ArrayAdapter<TechKeyVal> techArrayAdapter = new ArrayAdapter<TechKeyVal>(
						this, android.R.layout.simple_list_item_multiple_choice,
						techKeyVals);
				
				// A current "0" is passed as empty, so the dialog preselects nobody.
				if ("0".equals(currentIds))currentIds="";
				dialog = new DispatchTechListDialog(techArrayAdapter, this, this, currentIds);
				dialog.setTitle("SELECT TECHS");
				dialog.show();					
				break;
					
				
			// signature
			case DispatchDetailAction.SIGNATURE:
				// Only users with write access can capture a signature.
				if(hasWriteAccess == true)
				{		
					i = new Intent(getApplicationContext(), SignatureActivity.class);

					if(!CompatibilityManager.isFeaturePresent("SignatureService")) {
						// only add it to the intent if we're not using the SignatureService
						i.putExtra("sigByteArray", dda.raw);
					}
					
					i.putExtra("workOrderID", svcOrderID);
					i.putExtra("scheduleID", _id);
					
					// The row position travels with the intent and comes back in onActivityResult
					// to find this row again.
					i.putExtra("groupPosition", groupPosition);
					i.putExtra("childPosition", childPosition);
					startActivityForResult(i, ACTIVITY_SIGNATURE);
				}
				else
				{
					Toast.makeText( getApplicationContext(), R.string.schedule_no_write_access, Toast.LENGTH_LONG ).show();
				}
				break;
				
			// customer detail
			case DispatchDetailAction.CUSTOMER:
				if(ACL.canOpenRight("Cust", ACL.ACLAccessRight.ACLFullAccess))
				{
					// A customer id of 0 means none, and the click does nothing.
					if(custID != 0)
					{
						i = new Intent(getApplicationContext(), CustomerDirectoryDetailActivity.class);
						i.putExtra("id", custID);
						startActivity(i);
					}
				}
				else
				{
					res = getApplicationContext().getResources();
					Toast.makeText( getApplicationContext(), res.getString(R.string.You_do_not_have_permissions_to_view, res.getString(R.string.Customers)), Toast.LENGTH_SHORT ).show();
				}
				break;
				
			// job site detail
			case DispatchDetailAction.JOBSITE:
				if(ACL.canOpenRight("CustSite", ACL.ACLAccessRight.ACLFullAccess))
				{
					// A job site id of 0 means none, and the click does nothing.
					if(custSiteID != 0)
					{
						i = new Intent(getApplicationContext(), JobSiteDirectoryDetailActivity.class);
						i.putExtra("id", custSiteID);
						startActivity(i);
					}
				}
				else
				{
					res = getApplicationContext().getResources();
					Toast.makeText( getApplicationContext(), res.getString(R.string.You_do_not_have_permissions_to_view, res.getString(R.string.Job_Site)), Toast.LENGTH_SHORT ).show();
				}
				break;
				
			// edit material
			case DispatchDetailAction.MATERIALS:
				// Editing a material needs both write access and a reactivatable order.
				if (hasWriteAccess && this.canReactivate)
				{	
					MaterialsDialog mDialog = new MaterialsDialog(db, this, this, dda.id);
					mDialog.setTitle("Edit Material");
					mDialog.show();				
				}
				else
				{
					Toast.makeText( getApplicationContext(), R.string.materials_no_write_access, Toast.LENGTH_LONG ).show();
				}
				break;
				
			// edit travel duration
			case DispatchDetailAction.TRAVEL_DURATION:
				double previousDuration = 0;
				try {
					// The value is hours as a decimal. A malformed value throws before the dialog
					// opens, so no dialog appears.
					if(dda.value != null && !"".equals(dda.value)) {
						previousDuration = Double.parseDouble(dda.value);
					}
				
					DurationPickerDialog.getDurationFromDialog(this, getString(R.string.dialog_set_travel_duration),
							previousDuration, new DurationPickerDialog.DurationPickedListener() {
						
						@Override
						public void onSet(double duration) {
							dda.value = String.valueOf(duration);
							mAdapter.notifyDataSetChanged();
							// save the outgoing travel duration
							scheduleChangeMap.put(dda.dbfield, dda.value);
						}
						
						@Override
						public void onCancel() {
						}
					});
					
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				
				break;
			// load attachment
			case DispatchDetailAction.ATTACHMENTS:
				if(Util.isExternalStorageAvailable()) {
					// Attachments need external storage; the file is loaded or downloaded in the
					// background.
					new LoadSingleAttahcment().execute(Long.valueOf(dda.id));
				}
				else {
					Toast.makeText(this, R.string.error_cannot_access_external_storage, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
		}

		// The parent's handling runs for every click after the switch.
		return super.onChildClick(parent, v, groupPosition, childPosition, id);
	}

	private Cursor fetchAllPriorities() {

		String where = "IsActive = ?";
		String[] whereArgs = { "1" };

		Cursor cursor = null;
		cursor = db.query("SVCPriority", new String[] { "_id",
				"Description", "PriorityColor" }, where, whereArgs, null, null, "_id");
			
		// priorityVals holds the ids in the same order as the cursor, which is rewound to its
		// first row for the caller.
		priorityVals = new int[cursor.getCount()];
		if(cursor.moveToFirst()){
			for(int i = 0; i < cursor.getCount(); i++){
				priorityVals[i] = cursor.getInt(cursor.getColumnIndex("_id"));
				cursor.moveToNext();
			}
			cursor.moveToFirst();
		}

		return cursor;
	}

	private Cursor fetchAllRepairCodes() {

		String where = "IsActive = ?";
		String[] whereArgs = { "1" };

		Cursor cursor = null;

		cursor = db.query("SVCRepairCode", new String[] { "_id",
				"RepairCode", "Description" }, where, whereArgs, null, null, "RepairCode");
		
		return cursor;
	}

	private Cursor fetchTechsFromIDs(String techIDs) {
		if (techIDs == null || techIDs.equals(""))
			return null;
		
		String delim = ",";
		// Builds one placeholder per token: "3,8" gives " _id = ? OR  _id = ? " with the arguments
		// 3 and 8. Null or empty input returns null instead of a cursor.
		StringTokenizer st = new StringTokenizer(techIDs,delim);
		String sql = " SELECT _id, EmpName, EmpCallName, IsTech, IsCrewLeader FROM EMPEmployeeCF Where IsActive = 1 AND ( ";
		// ids are bound as query arguments
		ArrayList<String> args = new ArrayList<String>();
		
		while (st.hasMoreTokens()) {	
			args.add(st.nextToken());
			sql += " _id = ?" + (st.hasMoreTokens() ? " OR " : " ");
		}
		
		sql+= " )";
		Cursor cursor = db.rawQuery(sql, args.toArray(new String[args.size()]));
		
		return cursor;
	}

	private Cursor fetchAttachmentsCursor() {
		// Attachments are matched on TransID and the schedule transaction type, ordered by _id.
		return db.query("EFileLink", 
				new String[] { "_id","FilePath" ,"Subject"},
				"TransID = ? AND TransType = ?", new String[]{String.valueOf(_id), "tblSvcOrderSched"},  
				null, null, "_id");
	}

	abstract class CheckboxOnCheckedChangeListener extends GenericOnCheckedChangedListener implements
			CompoundButton.OnCheckedChangeListener {
		/**
		 * Keeps the row position so the listener can find its row.
		 */
		public CheckboxOnCheckedChangeListener(int groupPosition, int childPosition) {
			super(groupPosition, childPosition);
		}
	}

	private ArrayList<DispatchDetailAction> fetchAttachments() {
		ArrayList<DispatchDetailAction> list = new ArrayList<DispatchDetailAction>();

		// Same filter as fetchAttachmentsCursor: the links of this schedule with the schedule
		// transaction type.
		Cursor cursor = db.query("EFileLink", new String[] { "_id", "FilePath", "Subject" }, "TransID = ? AND TransType = ?",
				new String[] { String.valueOf(_id), "tblSvcOrderSched" }, null, null, "_id");

		if (cursor.moveToFirst()) {
			do {
				DispatchDetailAction action = new DispatchDetailAction();
				action.id = cursor.getInt(cursor.getColumnIndex("_id"));
				// Each row shows the file name, then the description label and the subject on the
				// next line.
				action.value = String.format("%s\n%s %s", FileUtil.getNameFromPath(Util.getCleanedStringFromCursor(cursor, "FilePath")), getString(R.string.schedule_attachment_description), Util.getCleanedStringFromCursor(cursor, "Subject"));
				action.action = "attachments";
				action.onclick = DispatchDetailAction.ATTACHMENTS;
				list.add(action);
			} while (cursor.moveToNext());
		}
		cursor.close();

		// Trailing row holding the attachment buttons
		DispatchDetailAction action = new DispatchDetailAction();
		action.label = "";
		action.action = "attachments_buttons";
		list.add(action);

		return list;
	}

	/**
	 * create a bitmap with the given file and the width (after scaling)
	 * 
	 * @param file
	 *            - the image file.
	 * @param width
	 *            - the width (after scaling) required for the bitmap
	 * @return the decoded bitmap, or null if there is no file
	 */
	private Bitmap tryGetImage(File file, int width) {
		if (file == null)
			return null;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		// The first pass only reads the image's bounds into options.
		options.inJustDecodeBounds = true;
		int scale = 1;
		Log.d("FO", "options.outWidth Width required " + width);

		// If options.outWidth is larger than width then we need to load the image down-scaled
		// instead of the actual large sized image.
		BitmapFactory.decodeFile(file.getPath(), options);
		// Doubles the sample size while halving once more would still reach the target width.
		// Tracing 2000 px into 400: 1000 ≥ 400 gives 2, 500 ≥ 400 gives 4, 250 < 400 stops, so the
		// bitmap decodes 500 px wide.
		while ((options.outWidth / scale / 2) >= width) {
			scale *= 2;
		}

		options.inJustDecodeBounds = false;
		// The second pass decodes for real, with the sample size found above.
		options.inSampleSize = scale;
		Bitmap bm = BitmapFactory.decodeFile(file.getPath(), options);
		return bm;
	}

	public void put(String key, View view) {
		// Stored softly so the system can clear cached rows under memory pressure. get then
		// returns null and the caller inflates the row again.
		mCache.put(key, new SoftReference<View>(view));
	}

	public View get(String key) {
		View view = null;

		SoftReference<View> ref = mCache.get(key);
		if (ref != null) {
			view = ref.get();
		}

		return view;
	}

	private void setTextChangedListener(EditText etValue, DispatchDetailAction child, int groupPosition,
			int childPosition) {
		// The text is set before the watcher is added, so showing the initial value is not
		// recorded as a change.
		etValue.setText(child.value);
		// The signature name is kept to one line.
		if ("NameOfSig".equals(child.dbfield)) {
			etValue.setLines(1);
			etValue.setSingleLine();
		}
		etValue.addTextChangedListener(new DispatchTextWatcher(groupPosition, childPosition) {
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				// Every keystroke updates the row value and the change map, so there is no
				// separate save step for text.
				listGroupChildren.get(this.groupPosition).get(this.childPosition).value = s.toString();
				saveChangesToMap(this.groupPosition, this.childPosition);
			}
		});
	}

	private void setOnCheckedChangeListener(CheckBox checkBox, DispatchDetailAction child, int groupPosition,
			int childPosition) {
		// Only "1" counts as checked. The listener is added afterwards, so setting the initial
		// state is not recorded as a change.
		if (child.value.compareTo("1") == 0) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}
		checkBox.setOnCheckedChangeListener(new CheckboxOnCheckedChangeListener(groupPosition, childPosition) {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				String checkId = isChecked ? "1" : "0";
				Log.d("FO", "In OnCheckChangedListener and checkId = " + checkId);
				listGroupChildren.get(this.groupPosition).get(this.childPosition).value = checkId;
				saveChangesToMap(this.groupPosition, this.childPosition);
			}
		});
	}

	private void setOnNumberChangedListener(HorizontalNumberPicker numberPicker, DispatchDetailAction child,
			final int groupPosition, final int childPosition) {
		numberPicker.setFormat(NumberPickerFormat.DECIMAL);
		// Distance is a decimal with an upper bound of 10000.
		numberPicker.setMaximum(10000);
		if (child.value != null && !child.value.equals("")) {
			try {
				// A malformed stored value is logged and leaves the picker at its own default.
				double distance = Double.parseDouble(child.value);
				numberPicker.setValue(distance);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			numberPicker.setValue(0.0);
		}
		numberPicker.setOnNumberChangeListener(new OnNumberChangeListener() {
			@Override
			public void onNumberChanged(double number) {
				listGroupChildren.get(groupPosition).get(childPosition).value = String.valueOf(number);
				saveChangesToMap(groupPosition, childPosition);
			}
		});
	}

	private class AddImageClickListener implements View.OnClickListener {
		AlertDialog dialog = null;

		@Override
		public void onClick(View v) {
			if (Util.isExternalStorageAvailable()) {
				// The selector dialog is built once per listener and reused. Its item order
				// (camera 0, gallery 1, file browser 2) must match AttachImageSelectorListener.
				if (dialog == null) {
					SelectorDialogItem[] selectorItems = new SelectorDialogItem[] {
							new SelectorDialogItem(android.R.drawable.ic_menu_camera,
									R.string.dialog_capture_from_camera),
							new SelectorDialogItem(android.R.drawable.ic_menu_gallery, R.string.dialog_choose_file),
							new SelectorDialogItem(android.R.drawable.ic_menu_search, R.string.dialog_explore_sdcard) };
					SelectorDialogAdapter adapter = new SelectorDialogAdapter(DispatchDetailActivity.this,
							android.R.layout.select_dialog_item, android.R.id.text1, selectorItems);
					AlertDialog.Builder builder = new AlertDialog.Builder(DispatchDetailActivity.this)
							.setTitle(R.string.schedule_attach_file)
							.setAdapter(adapter, new AttachImageSelectorListener());
					dialog = builder.create();
				}
				dialog.show();
			} else {
				Toast.makeText(DispatchDetailActivity.this, R.string.error_cannot_access_external_storage,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * This method will return default item position from given adapter.
	 * 
	 * @param av
	 * @param key
	 * @return the position of the item with the given key, or -1 if there is none
	 */
	private int getDefaultFromAdapter(ArrayAdapter<KeyVal> av, int key) {
		int matchItemPosition = -1;
		// Linear scan that returns the first position whose key matches.
		for (int i = 0; i < av.getCount(); i++) {
			KeyVal kv = av.getItem(i);
			if (kv.getKey() == key) {
				matchItemPosition = i;
				break;
			}
		}

		return matchItemPosition;
	}

	public int getDefaultWarehouseID() {
		int warehouseID = -1;

		// 1. Find the active warehouse for this employee
		// - if none found, 2.
		// 2. If feature for EmployeeLocation is present, use the warehouse of the employee's location.
		// - if none found, 3.
		// 3. Return the company's main warehouse.

		Cursor warecursor = db.query("INVWarehouse", new String[] { "_id" }, " TechID = ? AND IsActive = ?",
				new String[] { String.valueOf(Config.getEmployeeId()), "1" }, null, null, null);

		if (warecursor.moveToFirst()) {
			// The first active warehouse assigned to the current tech; with several, the query
			// sets no order.
			warehouseID = warecursor.getInt(0);
			warecursor.close();
		} else {

			if (CompatibilityManager.isFeaturePresent("EmployeeLocation")) {
				warecursor.close();
				warecursor = db
						.rawQuery(
								DEFAULT_EMPLOYEE_BRANCH_WAREHOUSE_QUERY,
								new String[] { String.valueOf(Config.getEmployeeId()) });

				if (warecursor.moveToFirst()) {
					warehouseID = warecursor.getInt(0);
					warecursor.close();
					return warehouseID;
				}
			}
			warecursor.close();

			// The company's main warehouse, read from at most one row.
			warecursor = db.query("MICCompanyPref", new String[] { "InvMainWarehouseID" }, null, null, null, null,
					null, "1");

			if (warecursor.moveToFirst()) {
				warehouseID = warecursor.getInt(0);
			}
			warecursor.close();
		}
		// -1 when no step found a warehouse.
		return warehouseID;
	}

	private void displayToastErrorMessage(String message) {
		Toast.makeText(DispatchDetailActivity.this, message, Toast.LENGTH_LONG).show();
	}

	protected void updatedStatus(final Integer status, final Integer groupPosition, final Integer childPosition) {
		// The old value is kept so status 4 can restore it if completion is refused.
		String currentVal=listGroupChildren.get(groupPosition).get(childPosition).value;
		listGroupChildren.get(groupPosition).get(childPosition).value = Integer.toString(status);
		Log.d("FO", "In OnItemSelected - keyval key = " + status + " and and groupPostion = " + groupPosition
				+ " and childPosition = " + childPosition);
		long currentTimestamp = new Date().getTime();
		try {
			// Offsets from the status row: +1 sub status, +2 start, +3 end, +4 tech list.
			Date dStartTime = sdf_system.parse(listGroupChildren.get(groupPosition).get(childPosition + 2).value);
			Date dEndTime = sdf_system.parse(listGroupChildren.get(groupPosition).get(childPosition + 3).value);
			switch (status) {
			// Status 1 clears the techs: the tech list row and the techList field both become "0".
			case 1:
				listGroupChildren.get(groupPosition).get(childPosition + 4).value = "0";
				techList = "0";
				saveChangesToMap(groupPosition, childPosition + 4);
				break;
			// Status 3 moves the start to now and keeps the duration: a 9:00 to 11:00 slot set at
			// 14:15 becomes 14:15 to 16:15.
			case 3:
				listGroupChildren.get(groupPosition).get(childPosition + 2).value = sdf_system
						.format(currentTimestamp);
				long diffTime = dEndTime.getTime() - dStartTime.getTime();
				listGroupChildren.get(groupPosition).get(childPosition + 3).value = sdf_system
						.format(currentTimestamp + diffTime);
				saveChangesToMap(groupPosition, childPosition + 2);
				saveChangesToMap(groupPosition, childPosition + 3);
				break;
			// Status 4 sets the end to now only when now is after the start. Otherwise the old
			// status is restored and the method returns before recording anything.
			case 4:
				if (currentTimestamp > dStartTime.getTime()) {
					listGroupChildren.get(groupPosition).get(childPosition + 3).value = sdf_system
							.format(currentTimestamp);
					saveChangesToMap(groupPosition, childPosition + 3);
				} else {
					listGroupChildren.get(groupPosition).get(childPosition).value = currentVal;
					Toast.makeText(
							getApplicationContext(),
							"NOTICE: Your change has not been saved. The schedule's start time is after the current time.  Please adjust this before marking this job as completed. ",
							Toast.LENGTH_LONG).show();
					return; // Do not save the changes!
				}
				break;
			}
		} catch (ParseException pe) {
			pe.printStackTrace();
		}
		// The status and its row are recorded for every status except a refused completion.
		statusId = status;
		saveChangesToMap(groupPosition, childPosition);
		
		// If the current sub-status does not belong to the new status,
		// reset it to the default sub-status of the new status.
		if( !com.jalriza.model.Status.isSubStatusFromStatus( 
				Integer.parseInt( listGroupChildren.get(groupPosition).get(childPosition + 1).value), 
				status) ){
			
			com.jalriza.model.Status subStatus = com.jalriza.model.Status.defaultSubStatusForStatus( status );
			// A status with no default sub status gets "0".
			if (subStatus != null) {
				listGroupChildren.get(groupPosition).get(childPosition + 1).value = Integer.toString(subStatus.id);
				saveChangesToMap(groupPosition, childPosition + 1);
			} else {
				listGroupChildren.get(groupPosition).get(childPosition + 1).value = "0";
				saveChangesToMap(groupPosition, childPosition + 1);
			}
			
		}
		
	}

	private class AddMaterial extends AsyncTask<Intent, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isActivityFinished) {
				pDialog = ProgressDialog.show(DispatchDetailActivity.this, "", "Saving changes. Please wait...");
			}
		}

		private Exception	exception;
		private int groupPosition;
		
		@Override
		protected Void doInBackground(Intent... params) {
			Intent intent = params[0];
			Bundle extras = intent.getExtras();

			long itemId = extras.getLong("id");
			String description = extras.getString("description");
			float quantity = extras.getFloat("quantity");
			int unitMeasureID = extras.getInt("unitID");
			int warehouseID = extras.getInt("warehouseID");
			int techID = extras.getInt("techID");
			String entryDate = extras.getString("entryDate");
			// The group index came from the Add button's intent and is used to reload the group
			// afterwards.
			groupPosition = extras.getInt("groupPosition");
			int unitCount = extras.getInt("unitCount");

			Log.d("FO", "Back from selecting item for materials with id = " + itemId);

			long negative_id = -1;
			try {
				// Unsynced rows get negative, decreasing ids. If the smallest existing one is -3,
				// this line becomes -4. With none, the query throws SQLiteDoneException and -1 is
				// kept.
				negative_id = db.compileStatement("SELECT _id FROM ESvcOrderTrans WHERE _id < 0 ORDER BY _id ASC LIMIT 1").simpleQueryForLong() - 1;
			} catch (SQLiteDoneException sqlde) {
				// No data, first negative save.
			}

			Log.d("FO", "Materials negative id = " + negative_id);

			ContentValues row = new ContentValues();
			row.put("_id", negative_id);
			row.put("ScheduleID", _id);
			row.put("SvcOrderID", svcOrderID);
			row.put("TransType", "1");
			row.put("PartID", itemId);
			row.put("TempQty", quantity);
			row.put("EntryDate", entryDate);
			row.put("TechID", techID);
			row.put("CustEquipID", custEquipID);
			// Zero ids are stored as NULL rather than 0.
			row.put("AgrmntID", agrmntID == 0 ? null : agrmntID);
			row.put("ResidentID", residentID == 0 ? null : residentID);
			row.put("InvoiceDesc", description);
			row.put("UnitMeasureID", unitMeasureID);
			row.put("WarehouseID", warehouseID);

			// Only CF1 to CF5 are copied, and only when the extra is present.
			for (int i = 1; i <= 5; i++) {
				String key = "CF" + i;
				String value = extras.getString(key);
				if (value != null) {
					row.put(key, value);
				}
			}

			// Quantity is the entered amount times unitCount: 3 at 12 per unit gives 36.
			row.put("Quantity", quantity * unitCount);

			long insert_id = db.insert("ESvcOrderTrans", null, row);

			// The new row is read back by its negative id to build the XML payload.
			Cursor cursor = db.query("ESvcOrderTrans", null, "_id = ?", new String[] { "" + negative_id }, null, null,
					null);

			CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(db, cursor, "ESvcOrderTrans");

			String odata_xml = DataService.buildXMLData(db, cursorWrapper, "ESvcOrderTrans", false);

			int responseID = 0;
			
			// if we can connect to the server then save the new material on the server
			if (Util.checkInternetConnection(getApplicationContext())) {
				// Offline, nothing is sent here and the row is queued below.
				try {
					responseID = DataService.postToServer(odata_xml, "ESvcOrderTrans");
				} catch (ServerException e) {
					Log.e("FO", "Error adding material", e);
					exception = e;//store, will display error after executing activity.
					// Save new material for synch with server later
					DataService.recordInsert(db, "ESvcOrderTrans", insert_id);
				}
			}

			// On success the local row takes the server's id, so later edits and removals address
			// the server record.
			if (responseID > 0) {
				// materials have been added successfully.
				ContentValues cv = new ContentValues();
				cv.put("_id", responseID);

				int rows = db.update("ESvcOrderTrans", cv, "_id = ?", new String[] { "" + negative_id });
				Log.d("FO", "MATERIALS: post success! Updates rows = " + rows);
				DataService.refreshMaterialAfterPost(db, responseID);
			} else {
				// Save new material for synch with server later
				Log.d("FO", "SaveChangeMapToDB: push to server failed.");
				// Queued under the negative id when offline or when no id came back.
				DataService.recordInsert(db, "ESvcOrderTrans", negative_id);
			}

			cursor.close();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Reload the materials group on the UI thread, which the list reads it from
			listGroupChildren.set(groupPosition, fetchDispatchMaterials());
			mAdapter.notifyDataSetChanged();
			if (!isActivityFinished) {
				Util.safeDismissDialog(pDialog);
			}
			if (exception != null) {
				FlurryAgent.onError("Material adding", exception.getMessage(), getClass().toString());
				displayToastErrorMessage(getString(R.string.error_adding_material, exception.getMessage()));
			}				
		}
	}

	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
	{
	    public void onClick( DialogInterface dialog, int clicked, boolean selected)
	    {
	        Log.i("FO", clicked + " selected: " + selected);
	        
	        if (selected) {
	        	// Without full SvcModifyPartsFromOtherUsers access, a line can only stay checked
	        	// when its UserCreated matches the user name, with case ignored. Otherwise the
	        	// check is undone and a toast explains why.
	        	boolean canModifyMaterials = ACL.canOpenRight("SvcModifyPartsFromOtherUsers", ACL.ACLAccessRight.ACLFullAccess);
	    		
	        	if (!canModifyMaterials) {
	        		
	        		// materialsOptionIds holds ESvcOrderTrans _id values in the same order as
	        		// materialsOptions, so the list index picks the row's id.
	        		Cursor cursor = db.query("ESvcOrderTrans", new String[] {"UserCreated"}, "_id = ?", 
	        				new String[] { String.valueOf(materialsOptionIds[clicked]) }, null, null, null);
					if (cursor.moveToFirst()) {
						
						String userCreated = cursor.getString(cursor.getColumnIndex("UserCreated"));
						
						boolean permitted = userCreated != null && Config.getUserName().equalsIgnoreCase(userCreated);
						if (!permitted) {
							Toast.makeText(DispatchDetailActivity.this, 
									getString(R.string.schedule_no_material_delete_acces), 
									Toast.LENGTH_SHORT).show();
							((AlertDialog) dialog).getListView().setItemChecked(clicked, false);
						}
					}
	        	}
	        }
	    }
	}	

	private class LoadSingleAttahcment extends AsyncTask<Long, Void, Exception> {
		boolean internetEnabled = false;
		EFileLink attachment = null;
				
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isActivityFinished)
				pDialog = ProgressDialog.show(DispatchDetailActivity.this, null, getString(R.string.dialog_loading_file));
		}

		@Override
		protected Exception doInBackground(Long... params) {			
			Exception error = null;
			long attachmentId = params[0];
			try {
				internetEnabled = Util.checkInternetConnection(DispatchDetailActivity.this);
				// Online with a synced (positive) id, the local copy is used if present and
				// downloaded otherwise. In every other case only the local copy is used, and a
				// missing file while offline is an error.
				if (internetEnabled && attachmentId > 0) {
					attachment = EFileLink.findOne(EFileLink.class, "_id = ?", new String[] { String.valueOf(attachmentId) }, null, null, null);
					File file = new File(Config.getAttachmentsDir(String.valueOf(attachmentId)), FileUtil.getNameFromPath(attachment.getFilePath()));
					if (!file.exists()) {
						file = DataService.loadAttachmentFile(svcOrderID, _id, attachmentId, FileUtil.getNameFromPath(attachment.getFilePath()));
					}
					attachment.setFile(file);
				}
				else {
					attachment = EFileLink.findOne(EFileLink.class, "_id = ?", new String[] { String.valueOf(attachmentId) }, null, null, null);
					File file = new File(Config.getAttachmentsDir(String.valueOf(attachmentId)), FileUtil.getNameFromPath(attachment.getFilePath()));
					
					attachment.setFile(file);
					if (!file.exists() && !internetEnabled) {
						throw new Exception("No internet connection");
					}
				}
			} catch (Exception ex) {
				error = ex;
			} catch (OutOfMemoryError oom) {
				// An oversized file becomes a readable error instead of ending the task.
				error = new Exception (getString(R.string.error_too_big_file));
			} 

			return error;
		}
		protected void onPostExecute(Exception result) {
			if (!isActivityFinished)
				Util.safeDismissDialog(pDialog);
			if (result != null) {
				Log.e("FO", "Error loading attachment", result);
				// The message depends on whether the device was online when the task started.
				if (internetEnabled) {
					displayToastErrorMessage(getString(R.string.error_loading_attachment, result.getMessage()));
				} else {
					displayToastErrorMessage(getString(R.string.Please_check_your_network_connection));
				}
			} else {
				AttachmentPreviewDialog dialog = new AttachmentPreviewDialog(DispatchDetailActivity.this, attachment, new AttachmentSaveListenerImpl(), hasWriteAccess);
				// Opened in forced update mode; saving it refreshes the attachments group.
				dialog.setForceUpdate(true);
				dialog.show();
			}
			super.onPostExecute(result);
		}
	}	

	private class AttachImageSelectorListener implements android.content.DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch  (which) {
			case 0:
				//capture picture
				String fileName = sdf_attachments.format(new Date()) + ".jpg";
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, fileName);
				
				try {
					mCapturedImageURI = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
					startActivityForResult(cameraIntent, ACTIVITY_CAMERA);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(DispatchDetailActivity.this, R.string.error_cannot_start_camera, Toast.LENGTH_LONG).show();
				}
				catch (UnsupportedOperationException e) {
					Log.e("FO", "Unsupported operation", e);
					Toast.makeText(DispatchDetailActivity.this, R.string.error_cannot_access_external_storage, Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				// The gallery picker returns a content Uri, handled by the shared file-chooser
				// branch of onActivityResult.
				Intent intentBrowseGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				try {
					startActivityForResult(intentBrowseGallery, ACTIVITY_FILE_CHOOSER_GALLERY);
				} catch (ActivityNotFoundException e) {
					Log.e("FO", "No gallery application found", e);
					Toast.makeText(DispatchDetailActivity.this, R.string.error_cannot_open_gallery, Toast.LENGTH_LONG).show();
				}
				break;
			case 2:
				// The in-app file browser shares the gallery's result branch.
				Intent intentBrowseFiles = new Intent(DispatchDetailActivity.this, FileChooserActivity.class);
				startActivityForResult(intentBrowseFiles, ACTIVITY_FILE_CHOOSER_SDCARD);
				break;
			}
		}

	}

	/**
	 * Keeps the row position given at creation, so a cached EditText updates the same row for the
	 * adapter's life.
	 */
	abstract class DispatchTextWatcher implements TextWatcher {
		protected int groupPosition;
		protected int childPosition;
		public DispatchTextWatcher(int groupPosition, int childPosition) {
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}
		@Override
		public void afterTextChanged(Editable arg0) {
			// no-op
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// no-op
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// no-op
		}
	}

	/**
	 * Reads listGroups and listGroupChildren directly. getChildView picks a cached view by field
	 * and position instead of recycling convertView, so views are not shared between rows.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		private boolean loadSignature = true;
		private Context mContext;
		public MyExpandableListAdapter(Context context) {
			this.mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		
		
		public void notifyDataSetChanged(boolean loadSignature) {
			super.notifyDataSetChanged();
			this.loadSignature = loadSignature;
		}
		
		@Override
		public DispatchDetailAction getChild(int groupPosition, int childPosition) {
			return listGroupChildren.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return listGroupChildren.get(groupPosition).size();
		}

		
		public TextView getGenericView() {
			// Layout parameters for the ExpandableListView
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.FILL_PARENT, 64);

			TextView textView = new TextView(DispatchDetailActivity.this);
			textView.setLayoutParams(lp);
			// Center the text vertically
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// Set the text starting position
			textView.setPadding(36, 0, 0, 0);
			return textView;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			
			Log.d("FO", "groupPosition " + groupPosition);
			
			DispatchDetailAction child = getChild(groupPosition, childPosition);
			
			// rows are cached by key and reused instead of relying on convertView
			View layout = convertView;

			// Start and end are recognised by child positions 2 and 3. The value is parsed from
			// sdf_system and shown in sdf_datetime_display form.
			if (child.action.equals("datetime") && childPosition == 2) {
				Log.d("FO", "child.action == datetime");
				Log.d("FO", "child.action == datetime childPosition " + childPosition);

				try {						
					Date date = sdf_system.parse(child.value);
					TextView tvStartDateValue = null;
					// The row and its text view are cached under separate keys, so later binds
					// only update the text.
					if ( (tvStartDateValue = (TextView) get("tvStartDateValue") ) == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_dt, parent, false);
						tvStartDateValue = (TextView) layout.findViewById(R.id.tvValue);
						put("tvStartDateValue",tvStartDateValue);
						put("convertViewStartDate",layout);
						
                        Log.d("FO", "tvStartDateValue == null");

					} else {
						tvStartDateValue = (TextView) get("tvStartDateValue");
						layout = get("convertViewStartDate");
						Log.d("FO", "tvStartDateValue != null");
					}
					

					tvStartDateValue.setText(sdf_datetime_display.format(date));
	
				} catch (ParseException pe) {
					pe.printStackTrace();
				}

			} else if (child.action.equals("datetime") && childPosition == 3) {
				Log.d("FO", "child.action == datetime");
				Log.d("FO", "child.action == datetime childPosition " + childPosition);
				try {						
					Date date = sdf_system.parse(child.value);
					TextView tvEndDateValue = null;
					if ( (tvEndDateValue = (TextView) get("tvEndDateValue") ) == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_dt, parent, false);
						tvEndDateValue = (TextView) layout.findViewById(R.id.tvValue);
						put("tvEndDateValue",tvEndDateValue);
						put("convertViewEndDate",layout);
                        Log.d("FO", "tvEndDateValue == null");

					} else {
						tvEndDateValue = (TextView) get("tvEndDateValue");
						layout = get("convertViewEndDate");
						Log.d("FO", "tvEndDateValue != null");
					}
					
					
					tvEndDateValue.setText(sdf_datetime_display.format(date));
	
				} catch (ParseException pe) {
					pe.printStackTrace();
				}

			} else if (child.action.equals("spinner")) {
				Button btnSpinner = null;
				
				// Each spinner row is identified by group and child: status (1,0), sub status
				// (1,1), priority (1,5), labor code (2,0), follow up (2,4).
				if (groupPosition == 1 && childPosition == 0) {

					if ( (btnSpinner = (Button) get("statusValue") ) == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_spbtn, parent, false);
						btnSpinner = (Button) layout.findViewById(R.id.btValue);
						put("statusValue",btnSpinner);
						put("convertViewStatus",layout);
						
					} else {
						btnSpinner = (Button) get("statusValue");
						layout = get("convertViewStatus");

					}
				} else if (groupPosition == 1 && childPosition == 1) {
					if ( (btnSpinner = (Button) get("subStatusValue") ) == null) {
						Log.d("FO", "subStatusValue == null");
						layout = mInflater.inflate(R.layout.dispatch_detail_row_spbtn, parent, false);
						btnSpinner = (Button) layout.findViewById(R.id.btValue);
						put("subStatusValue",btnSpinner);						
						put("convertViewSubStatus",layout);
						
					} else {
						Log.d("FO", "subStatusValue != null");
						btnSpinner = (Button) get("subStatusValue");
						layout = get("convertViewSubStatus");

					}
				} else if (groupPosition == 1 && childPosition == 5) {
					if ( (btnSpinner = (Button) get("priorityValue") ) == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_spbtn, parent, false);
						btnSpinner = (Button) layout.findViewById(R.id.btValue);
						put("priorityValue",btnSpinner);						
						put("convertViewPriority",layout);

					} else {
						btnSpinner = (Button) get("priorityValue");
						layout = get("convertViewPriority");
					}
				} else if (groupPosition == 2 && childPosition == 0) {
					if ( (btnSpinner = (Button) get("laborCodeValue") ) == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_spbtn, parent, false);
						btnSpinner = (Button) layout.findViewById(R.id.btValue);
						put("laborCodeValue",btnSpinner);
						put("convertViewLaborCode",layout);

					} else {
						btnSpinner = (Button) get("laborCodeValue");
						layout = get("convertViewLaborCode");

					}
				} else if (groupPosition == 2 && childPosition == 4) {
					if ( (btnSpinner = (Button) get("followUpValue") ) == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_spbtn, parent, false);
						btnSpinner = (Button) layout.findViewById(R.id.btValue);
						put("followUpValue",btnSpinner);
						put("convertViewFollowUp",layout);

					} else {
						btnSpinner = (Button) get("followUpValue");
						layout = get("convertViewFollowUp");

					}
				}
			
				// An empty adapter disables the button, so no empty dialog can open.
				if ( child.adapter.getCount() != 0) {
					ArrayAdapter<KeyVal> adapter = (ArrayAdapter<KeyVal>) child.adapter;
					// The row value is the selected key as text, and its label is shown only when
					// that key is in the adapter. The listener gets its row position here, at bind
					// time.
					int intDefault = getDefaultFromAdapter(adapter,Integer.parseInt(child.value));
					if (intDefault>=0) btnSpinner.setText(adapter.getItem(intDefault).value);
					
					// setting group position and child position
					child.listener.setGroupPosition(groupPosition);
					child.listener.setChildPosition(childPosition);
					
					// A new dialog is created from this builder on every click.
					final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DispatchDetailActivity.this).setTitle(child.label).setAdapter(adapter, child.listener); 
					
					btnSpinner.setOnClickListener(new android.view.View.OnClickListener () {
		
						@Override
						public void onClick(View v) {
							dialogBuilder.create().show();		
						}
						
					});
					
				} else {
					btnSpinner.setEnabled(false);
				}

			} else if (child.action.equals("edittext")) {
				EditText etValue;
				// The slot message and tech note are at children 9 and 10 with travel rows, and at
				// 7 and 8 without.
				if (CompatibilityManager.isFeaturePresent("TravelInfo")) {
					if (groupPosition == 1 && childPosition == 9) {
						
						if ( get("slotMsg") == null) {
							layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
							etValue = (EditText) layout.findViewById(R.id.etValue);
							put("slotMsg",etValue);
							put("convertViewSlotMsg",layout);

							// The watcher is added only when the row is first inflated; later
							// binds reuse the field as it is.
							setTextChangedListener(etValue, child, groupPosition, childPosition);

						} else {
							etValue = (EditText) get("slotMsg");
							layout = get("convertViewSlotMsg");
						}
						
					} else if (groupPosition == 1 && childPosition == 10) {
						
						if ( get("techNote") == null) {
							layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
							etValue = (EditText) layout.findViewById(R.id.etValue);
							put("techNote",etValue);
							put("convertViewTechNote",layout);

							setTextChangedListener(etValue, child, groupPosition, childPosition);

						} else {
							etValue = (EditText) get("techNote");
							layout = get("convertViewTechNote");
						}						
						
					}
				} else {
					Log.d("FO", "ServerFeature.TRAVEL_INFO is not present");
					if (groupPosition == 1 && childPosition == 7) {
						
						if ( get("slotMsg") == null) {
							layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
							etValue = (EditText) layout.findViewById(R.id.etValue);
							put("slotMsg",etValue);
							put("convertViewSlotMsg",layout);

							setTextChangedListener(etValue, child, groupPosition, childPosition);

						} else {
							etValue = (EditText) get("slotMsg");
							layout = get("convertViewSlotMsg");
						}
					} else if (groupPosition == 1 && childPosition == 8) {
						
						if ( get("techNote") == null) {
							layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
							etValue = (EditText) layout.findViewById(R.id.etValue);
							put("techNote",etValue);
							put("convertViewTechNote",layout);

							setTextChangedListener(etValue, child, groupPosition, childPosition);

						} else {
							etValue = (EditText) get("techNote");
							layout = get("convertViewTechNote");
						}						
					}

				}

				// Labor text fields are at fixed children 1, 2 and 5 of group 2.
				if (groupPosition == 2 && childPosition == 1) {

					if ( get("invoiceDesc") == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
						etValue = (EditText) layout.findViewById(R.id.etValue);
						put("invoiceDesc",etValue);
						put("convertViewInvoiceDesc",layout);

						setTextChangedListener(etValue, child, groupPosition, childPosition);

					} else {
						etValue = (EditText) get("invoiceDesc");
						layout = get("convertViewInvoiceDesc");
					}
				} else if (groupPosition == 2 && childPosition == 2) {

					if ( get("laborDesc") == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
						etValue = (EditText) layout.findViewById(R.id.etValue);
						put("laborDesc",etValue);
						put("convertViewLaborDesc",layout);

						setTextChangedListener(etValue, child, groupPosition, childPosition);

					} else {
						etValue = (EditText) get("laborDesc");
						layout = get("convertViewLaborDesc");
					}
				} else if (groupPosition == 2 && childPosition == 5) {

					if ( get("followUpMsg") == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
						etValue = (EditText) layout.findViewById(R.id.etValue);
						put("followUpMsg",etValue);
						put("convertViewFollowUpMsg",layout);

						setTextChangedListener(etValue, child, groupPosition, childPosition);

					} else {
						etValue = (EditText) get("followUpMsg");
						layout = get("convertViewFollowUpMsg");
					}
				} else if (CompatibilityManager.isFeaturePresent("ScheduleAttachments")) {
					
					// The signature name is at child 2 when terms are shown and at 1 otherwise.
					// Its group is 5 with attachments and 4 without.
					if(isSigTermsExist){
						if (groupPosition == SIGNATURE_GROUP_POSITION && childPosition == 2) {

							if ( get("sigName") == null) {
								layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
								etValue = (EditText) layout.findViewById(R.id.etValue);
								put("sigName",etValue);
								put("convertViewSigName",layout);

								setTextChangedListener(etValue, child, groupPosition, childPosition);

							} else {
								etValue = (EditText) get("sigName");
								layout = get("convertViewSigName");
							}
						}
					}else{
						if (groupPosition == SIGNATURE_GROUP_POSITION && childPosition == 1) {

							if ( get("sigName") == null) {
								layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
								etValue = (EditText) layout.findViewById(R.id.etValue);
								put("sigName",etValue);
								put("convertViewSigName",layout);

								setTextChangedListener(etValue, child, groupPosition, childPosition);

							} else {
								etValue = (EditText) get("sigName");
								layout = get("convertViewSigName");
							}
						}
						
					}
				}else{
					
					if(isSigTermsExist){
						if (groupPosition == 4 && childPosition == 2) {

							if ( get("sigName") == null) {
								layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
								etValue = (EditText) layout.findViewById(R.id.etValue);
								put("sigName",etValue);
								put("convertViewSigName",layout);

								setTextChangedListener(etValue, child, groupPosition, childPosition);

							} else {
								etValue = (EditText) get("sigName");
								layout = get("convertViewSigName");
							}
						}
					}else{
						if (groupPosition == 4 && childPosition == 1) {

							if ( get("sigName") == null) {
								layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
								etValue = (EditText) layout.findViewById(R.id.etValue);
								put("sigName",etValue);
								put("convertViewSigName",layout);

								setTextChangedListener(etValue, child, groupPosition, childPosition);

							} else {
								etValue = (EditText) get("sigName");
								layout = get("convertViewSigName");
							}
						}
						
					}
				}

			} else if (child.action == "radioyesno") {
				Log.d("FO", "child.action == radioyesno");

				layout = mInflater.inflate(R.layout.dispatch_detail_row_rd, parent, false);
				RadioGroup radioGroup = (RadioGroup) layout.findViewById(	R.id.radioGroup1);
				RadioButton radioYes = (RadioButton) layout.findViewById(	R.id.radioYes);
				RadioButton radioNo = (RadioButton) layout.findViewById(	R.id.radioNo);
				if ("1".equals(child.value)) {
					radioYes.setChecked(true);
				} else {
					radioNo.setChecked(true);
				}

				radioGroup.setOnCheckedChangeListener(new RadioOnCheckedChangeListener(groupPosition, childPosition) {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkId) {
						Log.d("FO", "In OnCheckChangedListener and checkId = " + Integer.toString(checkId));
					}
				});
			} else if (child.action.equals("checkbox")) {

					// Check boxes are at fixed children 3 and 6 of the Labor group.
					if (groupPosition == 2 && childPosition == 3) {

						if ( get("followUpRequired") == null) {
							layout = mInflater.inflate(R.layout.dispatch_detail_row_cb, parent, false);
							CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox1);
							put("followUpRequired",checkBox);
							put("convertViewFollowUpRequired",layout);
							setOnCheckedChangeListener(checkBox, child, groupPosition, childPosition);

						} else {
							layout = get("convertViewFollowUpRequired");
						}						

					} else if (groupPosition == 2 && childPosition == 6) {
						if ( get("toBeInvoiced") == null) {
							layout = mInflater.inflate(R.layout.dispatch_detail_row_cb, parent, false);
							CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox1);
							put("toBeInvoiced",checkBox);
							put("convertViewToBeInvoiced",layout);
							setOnCheckedChangeListener(checkBox, child, groupPosition, childPosition);

						} else {
							layout = get("convertViewToBeInvoiced");
						}		
					}

			} else if (child.action.equals("textview")) {
				Log.d("FO", "child.action == textview");
				
				TextView tvValue;
				
				// The text is set only on first inflation, so a cached row keeps the text it had
				// then.
				if (groupPosition == 0 && childPosition == 0) {
					if ( get("custName") == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
						tvValue = (TextView) layout.findViewById(R.id.tvValue);
						put("custName",tvValue);
						put("convertViewCustName",layout);
						tvValue.setText(child.value);

					} else {
						layout = get("convertViewCustName");
						tvValue = (TextView) get("custName");

					}	

				} else if (groupPosition == 0 && childPosition == 1) {
					if ( get("jobSite") == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
						tvValue = (TextView) layout.findViewById(R.id.tvValue);
						put("jobSite",tvValue);
						put("convertViewJobSite",layout);
						tvValue.setText(child.value);

					} else {
						layout = get("convertViewJobSite");
						tvValue = (TextView) get("jobSite");

					}	
				} else if (groupPosition == 0 && childPosition == 2) {
					if ( get("resident") == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
						tvValue = (TextView) layout.findViewById(R.id.tvValue);
						put("resident",tvValue);
						put("convertViewResident",layout);
						tvValue.setText(child.value);

					} else {
						layout = get("convertViewResident");
						tvValue = (TextView) get("resident");

					}						
				} else if (groupPosition == 0 && childPosition == 3) {
					if ( get("desc") == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
						tvValue = (TextView) layout.findViewById(R.id.tvValue);
						put("desc",tvValue);
						put("convertViewDesc",layout);
						tvValue.setText(child.value);

					} else {
						layout = get("convertViewDesc");
						tvValue = (TextView) get("desc");

					}						
				} else if (groupPosition == 1 && childPosition == 6) {
					if ( get("custEquip") == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
						tvValue = (TextView) layout.findViewById(R.id.tvValue);
						put("custEquip",tvValue);
						put("convertViewCustEquip",layout);
						tvValue.setText(child.value);

					} else {
						layout = get("convertViewCustEquip");
						tvValue = (TextView) get("custEquip");

					}						
				} else if (CompatibilityManager.isFeaturePresent("ScheduleAttachments")) {
						// Problems are at group 6 with attachments and cached per child index, so
						// each problem row keeps its first text.
						if (groupPosition == 6){
							if ( get("problems" + childPosition) == null) {
								layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
								tvValue = (TextView) layout.findViewById(R.id.tvValue);
								put("problems" + childPosition,tvValue);
								put("convertViewProblems" + childPosition,layout);
								tvValue.setText(child.value);

							} else {
								layout = get("convertViewProblems" + childPosition);
								tvValue = (TextView) get("problems" + childPosition);

							}
						}
						if (groupPosition == SIGNATURE_GROUP_POSITION && childPosition == 0) {
							if(get("signatureTerms")== null){
								layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
								tvValue = (TextView) layout.findViewById(R.id.tvValue);
								put("signatureTerms", tvValue);
								put("convertViewSignatureTerms", layout);
							    tvValue.setText(child.value);
							} else {
								layout = get("convertViewSignatureTerms");
								tvValue = (TextView) get("signatureTerms");
							}
							
							// Empty terms hide the text view; otherwise the terms are shown in
							// small type.
							if(child.value.equals("")){
								tvValue.setVisibility(View.GONE);
							} else {
								tvValue.setTextSize(9);
							}						
						}
				}else {
						if (groupPosition == 5)
						{	
							if (get("problems" + childPosition) == null) {
								layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
								tvValue = (TextView) layout.findViewById(R.id.tvValue);
								put("problems" + childPosition,tvValue);
								put("convertViewProblems" + childPosition,layout);
								tvValue.setText(child.value);

							} else {
								layout = get("convertViewProblems" + childPosition);
								tvValue = (TextView) get("problems" + childPosition);

							}
							
						}
						if (groupPosition == 4 && childPosition == 0)
						{	
						
								if(get("signatureTerms")== null){
									layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
									tvValue = (TextView) layout.findViewById(R.id.tvValue);
									put("signatureTerms",tvValue);
									put("convertViewSignatureTerms",layout);
								    tvValue.setText(child.value);
								} else {
									layout = get("convertViewSignatureTerms");
									tvValue = (TextView) get("signatureTerms");
								
								}
								if(child.value.equals("")){
									tvValue.setVisibility(View.GONE);
								} else {
								
									tvValue.setTextSize(9);
								}
						}	
						
				}

					// Rows with no click action, or whose accessory was hidden for lack of rights,
					// hide the arrow image.
					if (child.onclick == 0 || child.hideAccessory) {
						ImageView imgView = (ImageView) layout.findViewById(R.id.imageView1);
						imgView.setVisibility(View.GONE);
					}


			} else if (child.action == "techlist") {
				Log.d("FO", "child.action == techlist");

				String techName = "";
				
				// Reads the lead's id from the first "-digits" match; for example "3,-8" gives 8.
				Matcher m = pattern.matcher(child.value);
				
				if(m.find()){
					techLeadID = Integer.parseInt(m.group(1));
				}
				
				Log.d("FO","Tech IDs are " + child.value + " techLeadID = " + techLeadID);
				
				// Each id's name comes from technicianMap, and the lead is marked with "*": "3,-8"
				// shows "A, B*".
				if (!"0".equals(child.value)) {
					StringTokenizer st = new StringTokenizer(child.value, ",");			
				    while (st.hasMoreTokens()) {
				    	// The lead's id carries a minus sign, as techLeadID is read above.
				    	int intToken = Math.abs(Integer.parseInt(st.nextToken()));
				    	
				    	techName = techName +  technicianMap.get(intToken)  + 
				    			( (intToken == techLeadID) ? "*" : "" ) + 
				    			( (st.hasMoreTokens()) ? ", " : "" );
				    }	    
				}
				
				TextView tvValue;
				
				if ( get("techList") == null) {
					layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
					tvValue = (TextView) layout.findViewById(R.id.tvValue);
					put("techList",tvValue);
					put("convertViewTechList",layout);
	
				} else {
					tvValue = (TextView) get("techList");
					layout = get("convertViewTechList");	
				}
				tvValue.setText(techName);
			} else if (child.action.equals("imageview")) {
				// The three files decide what the signature row shows with SignatureService: the
				// empty marker, a temp capture or a saved download.
				final File	tempFile = new File(Config.getSignaturesTempFilePath(_id, svcOrderID)),
				        file = new File(Config.getSignaturesFilePath(_id, svcOrderID)),
				        emptyFile = new File(Config.getSignaturesEmptyFilePath(_id, svcOrderID));
				
				if ( get("convertViewSignature") == null) {
					layout = mInflater.inflate(R.layout.dispatch_detail_row_img, parent, false);
					put("convertViewSignature",layout);
				} else {
					layout = get("convertViewSignature");
				}
				final ImageView ivImage = (ImageView) layout.findViewById(R.id.ivImage);
				final TextView tvSigHint = (TextView)layout.findViewById(R.id.tvSigHint);
				if (CompatibilityManager.isFeaturePresent("SignatureService")) {
					// Cleared first, so a stale image is not shown while the new one loads.
					ivImage.setImageBitmap(null);
					final ViewTreeObserver vto = ivImage.getViewTreeObserver();
					// Reads the view width once laid out. The first measurement loads the image
					// unless the empty marker file exists.
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							imageWidth = ivImage.getWidth();
							Log.d("FO", "options.outWidth OnGlobalLayoutListener " + imageWidth);
							// imageWidthMeasured makes only the first layout pass trigger a load
							// here. Later binds load directly through the check below.
							if (!imageWidthMeasured && !emptyFile.exists()) {
								setImage(ivImage);								
							}
							imageWidthMeasured = true;
						}
					});					
					Log.d("FO", "options.outWidth " + imageWidth);
					if (imageWidthMeasured) {
						setImage(ivImage);
					} 
					
					// The empty marker means no signature: the image is cleared and the hint
					// shown. A temp or saved file hides the hint.
					if (emptyFile.exists()) {
						ivImage.setImageBitmap(null);
						tvSigHint.setVisibility(View.VISIBLE);
					} else if (tempFile.exists() || file.exists()) {
						tvSigHint.setVisibility(View.GONE);
					} else {
						tvSigHint.setVisibility(View.VISIBLE);
					}
				} else 
					if (child.raw != null) {
						Log.d("FO", "Child Raw not equal to NULL");
						Bitmap bmp = BitmapFactory.decodeStream(new ByteArrayInputStream(child.raw));
						if (bmp != null) {
							ivImage.setImageBitmap(bmp);
							tvSigHint.setVisibility(View.GONE);
						}
				} else {
					ivImage.setImageBitmap(null);
					tvSigHint.setVisibility(View.VISIBLE);
				}
			} else if (child.action.equals("materials")) {
				Log.d("FO", "child.action == materials");
				TextView tvValue;

				// Material rows are inflated fresh on each bind rather than cached, since their
				// number and text change.
				layout = mInflater.inflate(R.layout.dispatch_material_row, parent, false);
				
				tvValue = (TextView) layout.findViewById(R.id.tvValue);
				tvValue.setText(child.value);
				TextView tvSaleAmt;
        		// The line amount is shown only with ViewSaleAmount access; otherwise its area is
        		// left invisible.
        		if (ACL.canOpenRight("ViewSaleAmount", ACL.ACLAccessRight.ACLFullAccess)) {
        			 tvSaleAmt = (TextView) layout.findViewById(R.id.tvSaleAmt);
        			NumberFormat nf = NumberFormat.getCurrencyInstance(DEFAULT_LOCALE);
        			tvSaleAmt.setText(nf.format(child.lineSaleTotal));
        		} else {
        			layout.findViewById(R.id.lnSaleAmt).setVisibility(View.INVISIBLE);
        		}			

			} else if (child.action.equals("materials_buttons")) {
				Log.d("FO", "child.action == materials_buttons");

				TextView tvTotalSaleAmt;
				View lnTotalSaleAmt;
				
				// The buttons row is cached, but the total is set again on each bind.
				if ( get("convertViewMaterilasButtons") == null) {
					layout = mInflater.inflate(R.layout.dispatch_detail_row_tx_last, parent, false);

					tvTotalSaleAmt = (TextView)layout.findViewById(R.id.tvTotalAmt);
					lnTotalSaleAmt = layout.findViewById(R.id.lnTotalSaleAmt);
					put("tvTotalSaleAmt",tvTotalSaleAmt);
					put("lnTotalSaleAmt",lnTotalSaleAmt);
					put("convertViewMaterilasButtons",layout);

				} else {
					tvTotalSaleAmt = (TextView) get("tvTotalSaleAmt");
					lnTotalSaleAmt = get("lnTotalSaleAmt");
					layout = get("convertViewMaterilasButtons");
				}
				
				Button btnAdd = (Button) layout.findViewById(R.id.btnAdd);
				Button btnRemove = (Button) layout.findViewById(R.id.btnRemove);
				lnTotalSaleAmt = layout.findViewById(R.id.lnTotalSaleAmt);
				// The group index is captured so the item picker returns it and AddMaterial
				// reloads that group.
				final int materialsGroupPosition = groupPosition;
				if (ACL.canOpenRight("ViewSaleAmount", ACL.ACLAccessRight.ACLFullAccess)) {
					NumberFormat nf = NumberFormat.getCurrencyInstance(DEFAULT_LOCALE);
					tvTotalSaleAmt.setText(nf.format(saleTotalAmount));
				} else {
					lnTotalSaleAmt.setVisibility(View.GONE);
				}

				if (hasWriteAccess == true && canReactivate == true) {
					btnAdd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								Intent it = new Intent(getApplicationContext(), ItemDirectoryActivity.class);
								it.putExtra("forMaterials", true);
								it.putExtra("groupPosition",materialsGroupPosition);
								it.putExtra("defaultWarehouseID", defaultWarehouseID);
								 startActivityForResult(it, ACTIVITY_MATERIALS);
						}
					});
					
					btnRemove.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Removal needs at least one line that is not yet invoiced; otherwise
							// a toast says there are no materials.
							if (materialsOptions.length>0)
							{
							removeMatsDialog = new AlertDialog.Builder(DispatchDetailActivity.this)
							 .setTitle("Remove Materials")
							.setMultiChoiceItems(materialsOptions, null, new DialogSelectionClickHandler())
							.setPositiveButton(getString(R.string.dialog_remove), new DialogButtonClickHandler())
							.setNegativeButton(getString(R.string.dialog_cancel), new DialogButtonClickHandler())
							.create();
							removeMatsDialog.show();
							}else {
								Toast.makeText(DispatchDetailActivity.this, R.string.No_materials, Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else {
					btnAdd.setVisibility(View.GONE);
					btnRemove.setVisibility(View.GONE);

				}
				// the buttons row is returned right away, without the label handling below
				return layout;
			} else if ("time".equals(child.action)) {
				final TextView tvValue;
				
				if (get("time") == null) {
					layout = mInflater.inflate(R.layout.dispatch_detail_row_dt, parent, false);
					tvValue = (TextView) layout.findViewById(R.id.tvValue);

					put("time",tvValue);
					put("convertViewTime",layout);
				} else {
					tvValue = (TextView) get("time");
					layout = get("convertViewTime");
				}
				
				// Hours as a decimal become h:mm. For 1.75, hours is 1 and minutes is round(105 −
				// 60) = 45, shown as "1:45".
				if (child.value != null && !child.value.equals("")) {
					double time;
					try {
						time = Double.parseDouble(child.value);
						int hours = (int)time;
						long minutes = Math.round((time*60) - (hours * 60));						
						tvValue.setText(String.format("%d:%02d", hours,minutes));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}
			} else if ("distance".equals(child.action)) {
				// The picker's listener is attached only on first inflation, like the text fields.
				if (get("distance") == null) {
					layout = mInflater.inflate(R.layout.dispatch_detail_row_td, parent, false);
					HorizontalNumberPicker numberPicker = (HorizontalNumberPicker) layout.findViewById(R.id.numberPicker);
					put("distance",numberPicker);
					put("convertViewDistance",layout);
					setOnNumberChangedListener(numberPicker, child, groupPosition, childPosition);
				} else {
					layout = get("convertViewDistance");
				}
				
			} else if ("attachments".equals(child.action)){
		
				// Attachment rows are inflated fresh on each bind.
				layout = mInflater.inflate(R.layout.dispatch_detail_attachments_element_v2, parent, false);
				
				final TextView details = (TextView)layout.findViewById(R.id.details);
				
				details.setText(child.value);

			} else if ("attachments_buttons".equals(child.action)) {
				Button addImage, removeImage;
				// The buttons row is built and cached once. Without write access the row is hidden.
				if ( get("convertViewAttachmentsBtn") == null) {
					layout = mInflater.inflate(R.layout.dispatch_detail_attachments_buttons, parent, false);
					addImage = (Button) layout.findViewById(R.id.addImage);
					removeImage = (Button) layout.findViewById(R.id.removeImage);
					put("addImage",addImage);
					put("removeImage",removeImage);
					put("convertViewAttachmentsBtn",layout);
				} else {
					addImage = (Button) get("addImage");
					removeImage = (Button) get("removeImage");
					layout = get("convertViewAttachmentsBtn");
				}
				if (hasWriteAccess) {
					addImage.setOnClickListener(new AddImageClickListener());
					removeImage.setOnClickListener(new RemoveAttachmentClickListener());
				} else {
					layout.setVisibility(View.GONE);
				}
			} else if ("loading".equals(child.action)) {
				if (get("convertViewLoading") == null) {
					layout = mInflater.inflate(R.layout.dispatch_detail_loading, parent, false);	
					put("convertViewLoading",layout);
				} else {
					layout = get("convertViewLoading");
				}
			}
			
			// Rows with an empty label hide the label view.
			TextView tvLabel = (TextView) layout.findViewById(R.id.tvLabel);
			
			if (tvLabel != null) {
				if (child.label.length()>0) {					
					tvLabel.setText(child.label);
					tvLabel.setVisibility(View.VISIBLE);
				} else {
					tvLabel.setVisibility(View.GONE);
				}
			}

			return layout;
		}

		public String getGroup(int groupPosition) {
			return listGroups.get(groupPosition);
		}

		public int getGroupCount() {
			return listGroups.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, final ViewGroup parent) {

			Log.d("FO", "getGroupView " + groupPosition + " isExpanded "
					+ isExpanded);

			// Group rows recycle convertView, unlike child rows.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.dispatch_detail_group_row,
						parent, false);
			}

			TextView tvGroupName = (TextView) convertView
					.findViewById(R.id.tvGroupName);

			tvGroupName.setText(getGroup(groupPosition));
			tvGroupName.setTypeface(Typeface.DEFAULT_BOLD);

			return convertView;

		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		public boolean hasStableIds() {
			return true;
		}

	}

	private class LoadSignature extends AsyncTask<Void, Void, Exception> {
		boolean internetEnabled = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isActivityFinished)
				pDialog = ProgressDialog.show(DispatchDetailActivity.this, null, getString(R.string.dialog_loading_file));
		}

		@Override
		protected Exception doInBackground(Void... params) {			
			Exception error = null;
			try {
				// Online, the file is always downloaded again. Offline, it fails only when no
				// local file exists.
				internetEnabled = Util.checkInternetConnection(DispatchDetailActivity.this);
				File file = new File(Config.getSignaturesFilePath(_id, svcOrderID));
				if (internetEnabled) {
					DataService.loadSignatureFile(_id, svcOrderID);
				}
				else if (!file.exists() && !internetEnabled) {
					throw new Exception("No internet connection");
				}
			} catch (Exception ex) {
				error = ex;
			} catch (OutOfMemoryError oom) {
				error = new Exception (getString(R.string.error_too_big_file));
			} 

			return error;
		}
		protected void onPostExecute(Exception result) {
			if (!isActivityFinished)
				Util.safeDismissDialog(pDialog);
			if (result != null) {
				Log.e("FO", "Error loading signature", result);
				if (internetEnabled) {
					displayToastErrorMessage(getString(R.string.error_loading_signature, result.getMessage()));
				} else {
					displayToastErrorMessage(getString(R.string.Please_check_your_network_connection));
				}
			} else {
				// Forces a fresh decode of the downloaded file on the next bind.
				if (mAdapter != null) {
					createNewSoftRef = true;
					mAdapter.notifyDataSetChanged();
				}
			}
			super.onPostExecute(result);
		}
	}

	abstract class RadioOnCheckedChangeListener 
	extends GenericOnCheckedChangedListener
	implements RadioGroup.OnCheckedChangeListener 
	{

		public RadioOnCheckedChangeListener(int groupPosition, int childPosition) {
			super(groupPosition, childPosition);
		}
		
	}

	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick( DialogInterface dialog, int clicked )
		{
			switch( clicked )
				{
				// Only the positive button acts; the negative one just closes the dialog.
				case DialogInterface.BUTTON_POSITIVE:
					AlertDialog alert = (AlertDialog) dialog;
					SparseBooleanArray sba = alert.getListView().getCheckedItemPositions();
					List <Integer> materialsToDelete = new ArrayList <Integer>();
					// Checked positions index both materialsOptions and materialsOptionIds, so
					// the two must stay parallel. The ID at each checked index is collected for
					// removal.
					for (int i = 0; materialsOptions.length > i; i++){
						if(sba.get(i))
						materialsToDelete.add(Integer.valueOf(materialsOptionIds[i]));
					}
					
				    // An empty selection still runs the task, which then only reloads the group.
				    new RemoveMaterials().execute( materialsToDelete.toArray(new Integer[materialsToDelete.size()]));
					break;
				}
		}
	}

	/**
	 * Holds the row position captured at creation.
	 */
	public abstract class GenericOnCheckedChangedListener {
		protected int groupPosition;
		protected int childPosition;

		public GenericOnCheckedChangedListener(int groupPosition, int childPosition) {

			this.groupPosition = groupPosition;
			this.childPosition = childPosition;
		}
	}

	private class RefreshAttachments extends AsyncTask<Long, Void, Exception> {

		private ProgressDialog progressDialog;
		private List<Integer> attachmentsToRemove;

		/**
		 * Constructor used after the remove dialog; the default one only refreshes.
		 */
		public RefreshAttachments(List<Integer> attachmentsToRemove) {
			this.attachmentsToRemove = attachmentsToRemove;
		}

		public RefreshAttachments() {
			super();
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// Puts a loading row in the group while the task runs.
			ArrayList<DispatchDetailAction> children = new ArrayList<DispatchDetailAction>();
			DispatchDetailAction action = new DispatchDetailAction();
			action.action = "loading";
			children.add(action);
			listGroupChildren.set(attachmentsGroupPosition, children);
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}

		@Override
		protected Exception doInBackground(Long... params) {

			long scheduleId = params[0];

			// For each removed id, its local files are deleted first. If a row was deleted or the
			// id is a server id, the delete is pushed when online, clearing its change entry on
			// success. It is queued in db_changes when offline or when the push fails.
			if (this.attachmentsToRemove != null) {
				for (int id : this.attachmentsToRemove) {
					File dir = Config
							.getAttachmentsDir(String.valueOf(id));
					FileUtil.removeDir(dir);

					if (db.delete("EFileLink", "_id = ?",
							new String[] { String.valueOf(id) }) > 0
							|| id > 0) {
						try {
							if (Util.checkInternetConnection(DispatchDetailActivity.this)) {
								if (scheduleId > 0)
									if (DataService.deleteToServer(
											"EFileLink", id))
										db.delete("db_changes",
												"table_name = ? AND record_id = ?",
												new String[] { "EFileLink",
														String.valueOf(id) });
									else
										DataService.recordDelete(db,
												"EFileLink", id);
							} else {
								if (scheduleId > 0)
									DataService.recordDelete(db,
											"EFileLink", id);
							}
						} catch (ServerException e) {
							Log.e("FO",
									"Error while deleting attachment", e);
							DataService.recordDelete(db, "EFileLink", id);
						}
					}
				}
			}

			try {
				// Everything below needs a connection and a synced schedule. Otherwise only the
				// local list is reloaded in onPostExecute.
				if (Util.checkInternetConnection(DispatchDetailActivity.this)) {
					if (scheduleId > 0) {
						Cursor cursor_db_changes = null;
						CustomCursorWrapper cursorWrapper = null;
						ArrayList<Integer> list_to_update = new ArrayList<Integer>();
						ArrayList<Integer> list_to_delete = new ArrayList<Integer>();

						try {
							// Collects the pending update and delete entries for attachment links.
							cursor_db_changes = db.query("db_changes",
									new String[] { "record_id",
											"change_type" },
									"table_name = ?",
									new String[] { "EFileLink" }, null,
									null, null);
							if (cursor_db_changes.moveToFirst()) {
								Log.d("FO",
										"PostDataToServer: cursor_db_changes.getCount() "
												+ cursor_db_changes
														.getCount());
								for (int i = 0; i < cursor_db_changes
										.getCount(); i++) { // get all
															// record_id
															// from db_changes
									int id = cursor_db_changes
											.getInt(cursor_db_changes
													.getColumnIndexOrThrow("record_id"));
									String change_type = cursor_db_changes
											.getString(cursor_db_changes
													.getColumnIndexOrThrow("change_type"));
									if (change_type.equals("update")) {
										list_to_update.add(id);
									}
									if (change_type.equals("delete")) {
										list_to_delete.add(id);
									}
									cursor_db_changes.moveToNext();
								}
							}
						} finally {
							DBUtil.safeCloseCursor(cursor_db_changes);
						}

						// process pending deletes
						if (list_to_delete != null)
							for (int id : list_to_delete) {
								// Pending deletes follow the same steps as the removals above.
								File dir = Config
										.getAttachmentsDir(String
												.valueOf(id));
								FileUtil.removeDir(dir);

								if (db.delete("EFileLink",
										"_id = ?",
										new String[] { String
												.valueOf(id) }) > 0
										|| id > 0) {
									try {
										if (Util
												.checkInternetConnection(DispatchDetailActivity.this)) {
											if (scheduleId > 0)
												if (DataService
														.deleteToServer(
																"EFileLink",
																id))
													db.delete("db_changes",
															"table_name = ? AND record_id = ?",
															new String[] {
																	"EFileLink",
																	String.valueOf(id) });
												else
													DataService
															.recordDelete(
																	db,
																	"EFileLink",
																	id);
										} else {
											if (scheduleId > 0)
												DataService
														.recordDelete(
																db,
																"EFileLink",
																id);
										}
									} catch (ServerException e) {
										Log.e("FO",
												"Error while deleting attachment",
												e);
										DataService.recordDelete(db,
												"EFileLink", id);
									}
								}
							}

						Cursor cursor = null;
						// send pending updates of rows with _id = record_id to the server
						if (list_to_update != null
								&& !list_to_update.isEmpty()) {
							// Each pending update is pushed, and its change entry is removed only
							// when the server accepts it.
							Log.d("FO",
									"PostDataToServer: list_to_update != null ");
							try {
								for (int id : list_to_update) {
									cursor = db.query("EFileLink",
											null, "_id = ? ",
											new String[] { String
													.valueOf(id) },
											null, null, null, null);

									if (cursor.moveToFirst()) {
										cursorWrapper = new CustomCursorWrapper(
												db, cursor,
												"EFileLink");

										String odata_xml = DataService
												.buildXMLData(db,
														cursorWrapper,
														"EFileLink",
														false);
										boolean putAccepted = false;
										try {
											putAccepted = DataService
													.putToServer(
															odata_xml,
															"EFileLink",
															id);

										} catch (ServerException e) {
											e.printStackTrace();
											Log.d("FO",
													"PostDataToServer: error inserting materials ");

										}
										if (putAccepted) {
											db.delete(
													"db_changes",
													"table_name = ? AND record_id = ?",
													new String[] {
															"EFileLink",
															String.valueOf(id) });
										}
									}
								}
							} finally {

								DBUtil.safeCloseCursor(cursor);
								DBUtil.safeCloseCursor(cursorWrapper);

							}
						}

						// Fetch attachments from the server
						JSONArray results = DataService
								.refreshDispatchAttachments(scheduleId);

						// Collect the ids of attachments stored locally
						List<Long> oldIdList = new ArrayList<Long>();
						// Server ids (_id > 0) stored for this schedule are collected, then those
						// rows are dropped and rebuilt from the server list. Negative, unsynced
						// rows stay.
						cursor = null;
						try {
							cursor = db.query("EFileLink", new String[] {
									"_id" }, "TransID=? AND TransType = ? "
									+ "AND _id > 0", new String[] {
									String.valueOf(scheduleId),
									"tblSvcOrderSched" }, null, null, null);

							while (cursor.moveToNext()) {
								oldIdList.add(cursor.getLong(cursor
										.getColumnIndex("_id")));
							}
						} finally {
							DBUtil.safeCloseCursor(cursor);
						}

						// remove old references first
						db.delete("EFileLink", "TransID=? AND TransType = ? "
								+ "AND _id > 0", new String[] {
								String.valueOf(scheduleId),
								"tblSvcOrderSched" });

						// Save refreshed attachments
						for (int i = 0; i < results.length(); i++) {
							JSONObject o = results.getJSONObject(i);
							ContentValues contentValues = Util
									.jsonToContentValues(o, "LinkID");

							// getAsLong returns a Long, so remove(Object) drops the matching id
							// rather than an index. Ids left in the list are no longer on the
							// server.
							oldIdList.remove(contentValues
									.getAsLong("_id"));
							if (db.replace("EFileLink", null, contentValues) == -1) {
								int affectedrows = db
										.update("EFileLink",
												contentValues,
												"_id=?",
												new String[] { contentValues
														.getAsString("_id") });
								if (affectedrows == 0) {
									Log.d("FO",
											"Unable to update attachment: "
													+ contentValues
															.toString());
								}
							}
						}

						// Remove files of attachments no longer on the server
						for (Long id : oldIdList) {
							// Deletes the local files of links the server no longer has.
							FileUtil.removeDir(Config
									.getAttachmentsDir(String.valueOf(id)));
						}
					}

					// without internet the attachments are not refreshed
				}
			} catch (Exception e) {
				return e;
			}
			// Any exception above is returned and shown after the list is reloaded.
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			// Runs even when an exception is returned, so the "loading" placeholder is always
			// replaced by what the database now holds. The list is changed on the UI thread,
			// which reads it.
			listGroupChildren.set(attachmentsGroupPosition, fetchAttachments());
			if (result != null && !isActivityFinished)
				displayToastErrorMessage(getString(
						R.string.error_loading_attachments,
						result.getMessage()));

			if (!isActivityFinished)
				Util.safeDismissDialog(this.progressDialog);

			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}

	private class RefreshHistory extends AsyncTask<String, Void, Void> {

		Exception exception;

		@Override
		protected Void doInBackground(String... args) {

			listGroupChildren.set(historyGroupPosition, fetchDispatchHistory());

			String dbTable = "RSvcOrderHistory";

			// if running with no data
			if (listGroupChildren.get(historyGroupPosition).size() == 0) {
				try {
					// The server is asked only when no local history exists.
					JSONArray results = DataService.refreshDispatchHistory(
							Long.parseLong(args[0]));

					if (results.length() == 0)
						Log.d("FO", "In refreshDispatchHistory - " + dbTable
								+ " : UP TO DATE");
					else {
						Log.d("FO", "In refreshDispatchHistory - " + dbTable
								+ " : NEEDS UPDATE");
						for (int i = 0; i < results.length(); i++) {
							JSONObject o = results.getJSONObject(i);

							ContentValues contentValues = Util
									.jsonToContentValues(o,
											"SvcHistoryID");

							if (db.replace(dbTable, null, contentValues) == -1) {
								// perform UPDATE operation
								int affectedrows = db
										.update(dbTable,
												contentValues,
												"_id=?",
												new String[] { contentValues
														.getAsString("_id") });
								if (affectedrows == 0) {
									// update failed, log the error
									Log.d("FO",
											"In refreshDispatchHistory - Unable to update="
													+ contentValues
															.toString());
								}
							}
						}
						listGroupChildren.set(historyGroupPosition,
							fetchDispatchHistory());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ServerException e) {
					e.printStackTrace();
					exception = e;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mAdapter.notifyDataSetChanged();
			if (exception != null && !isActivityFinished) {
				Toast.makeText(
					DispatchDetailActivity.this,
					"ERROR: " + exception.getMessage(),
					Toast.LENGTH_LONG
				).show();
			}
		}
	}

	private class RemoveAttachmentClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Lists every attachment link of the schedule, unsynced ones included.
			Cursor c = fetchAttachmentsCursor();
			if (c.moveToFirst()) {
				List<KeyVal> list = new ArrayList<KeyVal>();
				do {
					long id = c.getLong(c.getColumnIndex("_id"));
					String name = c.getString(c.getColumnIndex("FilePath"));
					// The id is narrowed to int for KeyVal.
					KeyVal keyVal = new KeyVal((int) id, FileUtil.getNameFromPath(name));
					list.add(keyVal);
				} while (c.moveToNext());

				@SuppressWarnings({ "unchecked", "rawtypes" })
				ArrayAdapter<KeyVal> adapter = new ArrayAdapter(DispatchDetailActivity.this,
																android.R.layout.simple_list_item_multiple_choice, list);
				new AttachmentRemoveDialog(DispatchDetailActivity.this, adapter, new AttachmentRemoveListenerImpl())
					.show();
			} else {
				Toast.makeText(DispatchDetailActivity.this, getString(R.string.no_attachments_to_remove), Toast.LENGTH_SHORT).show();
			}
		}

	}

	private class AttachmentRemoveListenerImpl implements AttachmentRemoveListenter {

		@Override
		public void onAttachmentsRemove(List<Integer> toRemoveList) {
			// An empty selection does nothing.
			if (toRemoveList != null && !toRemoveList.isEmpty()) {
				new RefreshAttachments(toRemoveList).execute(_id);
			}
		}
	}

	private class RefreshSignatures extends AsyncTask<Long, Void, Exception> {

		private long scheduleId = 0;
		private boolean downloadFile = false;

		public RefreshSignatures() {}

		public RefreshSignatures(boolean downloadFile) {
			this.downloadFile = downloadFile;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Online, the saved signature file is deleted first so a stale image can't show.
			// Offline, the local file is kept.
			File file = new File(Config.getSignaturesFilePath(_id, svcOrderID));
			if (file.exists() && Util.checkInternetConnection(DispatchDetailActivity.this)) {
				file.delete();
			}
		}

		@Override
		protected Exception doInBackground(Long... params) {
			scheduleId = params[0];
			Cursor myCursor = null;
			try {
				// Only a connected device with a synced schedule asks the server.
				if (Util.checkInternetConnection(DispatchDetailActivity.this)
						&& scheduleId > 0) {
					JSONArray results = DataService.refreshDispatchSignatures(scheduleId);

					for (int i = 0; i < results.length(); i++) {
						JSONObject o = results.getJSONObject(i);
						Log.d("FO", "refreshDispatchSignatures JSONObject " + o.toString());
						ContentValues contentValues = Util.jsonToContentValues(o, "ScheduleID");
						Log.d("ContentValues " + i, "ContentValues " + i + " " + contentValues.toString());
						if (db.update("ESchedBoard", contentValues, "_id = ?",
										new String[] { "" + scheduleId }) == -1) {
							int affectedrows = db.update("ESchedBoard", contentValues, "_id=?",
													new String[] { contentValues.getAsString("_id") });
							if (affectedrows == 0) {
								Log.d("FO", "Unable to update signature: " + contentValues.toString());
							}
						}
					}
				}
			} catch (Exception e) {
				return e;
			}
			// The flag is read again from the local row whether or not the server call ran.
			try {
				db = DataService.getWritableDatabase();
				myCursor = db.rawQuery(
							REFRESH_SIGNATURES_SQL,
										new String[] {
							String.valueOf(_id)
										});

				if (!myCursor.moveToFirst()) {
					// A toast can only be shown from the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(DispatchDetailActivity.this,
									R.string.error_cannot_open_schedule, Toast.LENGTH_LONG).show();
						}
					});
				} else {
					hasSignature = myCursor
									.getInt(myCursor
											.getColumnIndex("HasSignature")) == 1;
				}
			} finally {
				DBUtil.safeCloseCursor(myCursor);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception result) {
			if (result != null && !isActivityFinished) {
				displayToastErrorMessage(getString(R.string.error_loading_signature, result.getMessage()));
			} else {
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				// A file download follows only when the group-click constructor asked for it and a
				// signature exists.
				if (hasSignature && downloadFile) {
					new LoadSignature().execute();
				}
			}
			super.onPostExecute(result);
		}
	}

	private class RefreshMaterials extends AsyncTask<String, Void, Void> {

		Exception exception;

		@Override
		protected void onPreExecute() {
			// No notify here: at its first run from onCreate the adapter does not exist yet.
			ArrayList<DispatchDetailAction> children = new ArrayList<DispatchDetailAction>();
			DispatchDetailAction action = new DispatchDetailAction();
			action.action = "loading";
			children.add(action);
			listGroupChildren.set(materialGroupPosition, children);
			super.onPreExecute();
		}

		// Pushes pending local material changes recorded in db_changes to the server
		private void putDataOnServer() {
			CustomCursorWrapper cursorWrapper = null;
			ArrayList<Integer> list_to_delete = new ArrayList<Integer>();
			ArrayList<Integer> list_to_insert = new ArrayList<Integer>();
			ArrayList<Integer> list_to_update = new ArrayList<Integer>();
			Cursor cursor_db_changes = null;
			try {
				cursor_db_changes = db.query("db_changes",
												new String[] { "record_id", "change_type" }, "table_name = ?",
												new String[] { "ESvcOrderTrans" }, null, null,
												null);
				if (cursor_db_changes.moveToFirst()) {
					Log.d("FO", "PostDataToServer: cursor_db_changes.getCount() "
							+ cursor_db_changes.getCount());
					for (int i = 0; i < cursor_db_changes.getCount(); i++) {

						// Any change_type other than insert or delete is treated as an update.
						int id = cursor_db_changes.getInt(cursor_db_changes
								.getColumnIndexOrThrow("record_id"));
						String change_type = cursor_db_changes
								.getString(cursor_db_changes
										.getColumnIndexOrThrow("change_type"));

						if (change_type.equals("insert")) {
							list_to_insert.add(id);
						} else if (change_type.equals("delete")) {
							list_to_delete.add(id);
						} else
							list_to_update.add(id);

						cursor_db_changes.moveToNext();
					}
				}

			} finally {
				DBUtil.safeCloseCursor(cursor_db_changes);
			}

			// clear the removed items
			if (list_to_delete != null && !list_to_delete.isEmpty()) {
				Log.d("FO", "PostDataToServer: list_to_delete != null ");
				for (Integer id : list_to_delete) {
					Log.d("FO", "PostDataToServer: id " + id);
					// Only server ids are deleted remotely; negative ids are skipped.
					if (id > 0) {
						try {
							if (Util.checkInternetConnection(getApplicationContext())
									&& DataService.deleteToServer("ESvcOrderTrans", id)) {
								int i = db.delete("db_changes", "table_name = ? AND record_id = ?",
															new String[] { "ESvcOrderTrans", id + "" });
								// On success both the change entry and the local row are removed.
								int j = db.delete("ESvcOrderTrans", "_id=?", new String[] { id + "" });
								Log.d("FO",
										"PostDataToServer: push success! Deletions from db_changes table = "
												+ i);
								Log.d("FO", "PostDataToServer: push success! Deletions from ESvcOrderTrans table = "
											+ j);
							} else {
								Log.d("FO", "PostDataToServer: push to server failed.");
								DataService.recordDelete(db, "ESvcOrderTrans", id);
							}

						} catch (ServerException e) {
							Log.e("FO", e.getMessage());
							// If the server no longer has the record, pending updates for it are
							// dropped. Other failures queue the delete again.
							if (ServerExceptionType.RECORD_NOT_EXIST.equals(e
									.getType())) {
								db.delete("db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
											new String[] { "ESvcOrderTrans", "update", String.valueOf(id) });
							} else {
								DataService.recordDelete(db, "ESvcOrderTrans", id);
							}
						}
					}
				}
			}

			if (list_to_insert != null && !list_to_insert.isEmpty()) {
				Cursor cursor = null;
				Log.d("FO", "PostDataToServer: list_to_insert != null ");
				try {
					for (Integer id : list_to_insert) {
						cursor = db.query("ESvcOrderTrans", null, "_id = ?",
											new String[] { String.valueOf(id) }, null, null, null);
						// Rows already gone locally are skipped.
						if (cursor.moveToFirst()) {
							cursorWrapper = new CustomCursorWrapper(db, cursor, "ESvcOrderTrans");
							String odata_xml = DataService.buildXMLData(db,
									cursorWrapper, "ESvcOrderTrans",
									false);
							int responseID = 0;
							try {
								responseID = DataService.postToServer(
										odata_xml, "ESvcOrderTrans");

							} catch (ServerException e) {
								e.printStackTrace();
								Log.d("FO",
										"PostDataToServer: error inserting materials ");
							}
							// The change entry is cleared only when the server returns a positive
							// id. Entries of other tables with the same record_id stay.
							if (responseID > 0) {
								db.delete("db_changes", "table_name = ? AND record_id = ?",
											new String[] { "ESvcOrderTrans", String.valueOf(id) });
							}
						}
					}
				} finally {
					DBUtil.safeCloseCursor(cursor);
					DBUtil.safeCloseCursor(cursorWrapper);
				}
			}

			// Updates are pushed one row at a time, each with its own payload.
			if (list_to_update != null && !list_to_update.isEmpty()) {
				Cursor cursor = null;
				Log.d("FO", "PostDataToServer: list_to_insert != null ");
				try {
					for (Integer id : list_to_update) {
						cursor = db.query("ESvcOrderTrans", null, "_id = ?",
											new String[] { String.valueOf(id) }, null, null, null);
						if (cursor.moveToFirst()) {
							cursorWrapper = new CustomCursorWrapper(db, cursor, "ESvcOrderTrans");
							String odata_xml = DataService.buildXMLData(db,
									cursorWrapper, "ESvcOrderTrans",
									false);
							boolean putAccepted = false;
							try {
								putAccepted = DataService.putToServer(
										odata_xml, "ESvcOrderTrans", id);

							} catch (ServerException e) {
								e.printStackTrace();
								Log.d("FO",
										"PostDataToServer: error inserting materials ");
							}
							if (putAccepted) {
								db.delete("db_changes", "table_name = ? AND record_id = ?",
											new String[] { "ESvcOrderTrans", String.valueOf(id) });
							}
						}
					}
				} finally {
					DBUtil.safeCloseCursor(cursor);
					DBUtil.safeCloseCursor(cursorWrapper);
				}
			}

		}

		@Override
		protected Void doInBackground(String... args) {

			Log.d("FO", "In RefreshMaterials - doInBackground.");

			final String dbTable = "ESvcOrderTrans";
			String scheduleIdStr = args[0];
			Long scheduleId = Long.parseLong(scheduleIdStr);

			// Pending changes are pushed first, so the list fetched next reflects them.
			if (Util.checkInternetConnection(DispatchDetailActivity.this) && scheduleId > 0) {
				JSONArray results;
				try {
					putDataOnServer();
					results = DataService.refreshDispatchMaterials(scheduleId);
					// Local materials for the schedule are dropped and rebuilt from the response,
					// except rows whose change could not be sent yet: those keep their local values.
					db.delete(dbTable, "ScheduleID=? AND _id NOT IN (SELECT record_id FROM db_changes WHERE table_name = ?)",
							new String[] { scheduleIdStr, dbTable });
					// An empty response leaves only the rows kept by the delete above.
					if (results.length() > 0) {
						for (int i = 0; i < results.length(); i++) {
							ContentValues contentValues = Util.jsonToContentValues(
									results.getJSONObject(i), "SvcDetailID");
							// Rows with a pending change are not overwritten by the server's copy.
							if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM db_changes WHERE table_name = ? AND record_id = ?",
									new String[] { dbTable, contentValues.getAsString("_id") }) > 0)
								continue;
							Log.d("FO", "contentValues for materials "
									+ contentValues.toString());
							if (db.replace(dbTable, null, contentValues) == -1) {
								int affectedrows = db.update(dbTable, contentValues, "_id=?",
																new String[] { contentValues.getAsString("_id") });
								if (affectedrows == 0) {
									Log.d("FO", "In refreshDispatchMaterials - Unable to update=" + contentValues.toString());
								}
							}
						}

					}
				} catch (JSONException e) {
					// JSON and number errors are only logged, so no toast appears for them.
					e.printStackTrace();
				} catch (NumberFormatException e) {
					e.printStackTrace();
				} catch (ServerException e) {
					e.printStackTrace();
					exception = e;
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The group is reloaded from the local table whether or not the refresh ran, which
			// also replaces the loading placeholder. It is changed on the UI thread, which reads it.
			listGroupChildren.set(materialGroupPosition, fetchDispatchMaterials());
			mAdapter.notifyDataSetChanged();
			if (exception != null) {
				FlurryAgent.onError("Materials refreshing",
									exception.getMessage(), getClass().toString());

				if (!isActivityFinished) {
					Toast.makeText(
							DispatchDetailActivity.this,
							getString(R.string.error_loading_materials,
										exception.getMessage()),
										Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private class RefreshProblems extends AsyncTask<String, Void, Void> {

		Exception exception;
		// The rows for the group, handed to the list on the UI thread, which reads it.
		ArrayList<DispatchDetailAction> problems;

		@Override
		protected Void doInBackground(String... args) {
			// Local problems are read first, so the group has rows even offline or on failure.
			problems = fetchDispatchProblems();

			if (Util.checkInternetConnection(DispatchDetailActivity.this)) {
				final String dbTable = "RSvcOrderProblems";
				try {
					String orderId = args[0];
					JSONArray results = DataService.refreshDispatchProblems(Long.parseLong(orderId));
					// The order's local problems are replaced by the server list.
					db.delete(dbTable, "SvcOrderID=?", new String[] { orderId });
					for (int i = 0; i < results.length(); i++) {
						ContentValues contentValues = Util.jsonToContentValues(
								results.getJSONObject(i), "SvcProblemID");
						if (db.replace(dbTable, null, contentValues) == -1) {
							int affectedrows = db.update(dbTable, contentValues, "_id=?",
															new String[] { contentValues.getAsString("_id") });
							if (affectedrows == 0) {
								Log.d("FO", "In refreshDispatchProblems - Unable to update=" + contentValues.toString());
							}
						}
					}
					// Read again so the group shows the refreshed rows.
					problems = fetchDispatchProblems();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ServerException e) {
					e.printStackTrace();
					exception = e;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Set on the UI thread, which is the thread the list reads from.
			listGroupChildren.set(problemsGroupPosition, problems);
			mAdapter.notifyDataSetChanged();
			if (exception != null) {
				FlurryAgent.onError("Problems refreshing",
									exception.getMessage(), getClass().toString());
				if (!isActivityFinished) {
					Toast.makeText(
							DispatchDetailActivity.this,
							getString(R.string.error_loading_problems,
										exception.getMessage()),
										Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private class RemoveMaterials extends AsyncTask<Integer, Void, Void> {
		private ServerException serverException;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isActivityFinished) {
				pDialog = ProgressDialog.show(DispatchDetailActivity.this, "",
						"Saving changes. Please wait...");
			}
		}

		@Override
		protected Void doInBackground(Integer... materialsToDelete) {
			// Each id is deleted locally. If that removed a row and the id is a server id, the
			// delete is pushed or queued. Negative ids are only deleted locally.
			for (int id : materialsToDelete) {
				// Delete material from the database
				if (db.delete("ESvcOrderTrans", "_id=?", new String[] { ""
						+ id }) > 0) {
					if (id > 0) {
						try {
							boolean isNetworkAvailable = Util
									.checkInternetConnection(getApplicationContext());

							// Attempt to delete the material from server
							// (push to server) if network is available
							if (isNetworkAvailable
									&& DataService.deleteToServer(
											"ESvcOrderTrans", id)) {
								// Delete the row from db_changes table
								int rowsDeletedFromUpdatesTable = db.delete(
										"db_changes", "table_name = ? AND record_id = ?",
										new String[] { "ESvcOrderTrans",
												"" + id });
								Log.d("FO",
										"onSaveClickMaterials: push success! Deletions from db_changes table = "
												+ rowsDeletedFromUpdatesTable);
							} else {
								// Otherwise, record the deletion for a later sync
								Log.d("FO",
										"onSaveClickMaterials: push to server failed.");
								DataService.recordDelete(db, "ESvcOrderTrans",
										id);
							}
						} catch (ServerException e) {
							Log.e("FO", e.getMessage());
							// Only the last error is kept and shown.
							serverException = e;
							if (ServerExceptionType.RECORD_NOT_EXIST.equals(e.getType())) {
								//clear pending updates of the record from db_changes
								db.delete("db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
										new String[]{"ESvcOrderTrans", "update", String.valueOf(id)});

							}else{
								DataService.recordDelete(db, "ESvcOrderTrans",
										id);
							}
						}
					}
				}

			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// refresh material list
			listGroupChildren
					.set(materialGroupPosition, fetchDispatchMaterials());
			if (!isActivityFinished) {
				Util.safeDismissDialog(pDialog);
			}
			if(serverException != null){
                FlurryAgent.onError("Material removing", serverException.getMessage(), getClass().toString());
                displayToastErrorMessage(getString(R.string.error_removing_material, serverException.getMessage()));
			}

			mAdapter.notifyDataSetChanged();
		}

	}

	private class SaveChangeMapToDB extends AsyncTask<Void, Void, Void> {
        private ServerException serverException;
		private boolean isSilent;
		private Intent resultIntent;
		
		/**
		 * Silent mode shows no progress dialog. The intent, if any, starts after a save with no
		 * server error.
		 */
		public SaveChangeMapToDB(boolean silentMode, Intent resultIntent){
			this.isSilent = silentMode;
			this.resultIntent = resultIntent;
		}
		
		/**
		 * The default is silent with no follow-up screen.
		 */
		public SaveChangeMapToDB(){
			this.isSilent = true;
			this.resultIntent = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isSilent) {
				if (!isActivityFinished) {
					pDialog = ProgressDialog.show(DispatchDetailActivity.this,
							"", getString(R.string.schedule_saving_changes));
				}
			}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!isActivityFinished) {
				Util.safeDismissDialog(pDialog);
			}
            // The follow-up screen opens only when the save raised no server error.
            if(serverException != null){
                displayToastErrorMessage(getString(R.string.error_saving_schedule, serverException.getMessage()));
            }else if(resultIntent != null){
				startActivity(resultIntent);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.d("FO", "In saveChangeMapToDB with count = "
					+ scheduleChangeMap.size());
			// update database with changes made and store in db and build xml
			// data to push to server
			if (!scheduleChangeMap.isEmpty()) {
				ContentValues cv = new ContentValues();
				// put all values from scheduleChangeMap into cv
				for (String key : scheduleChangeMap.keySet()) {					
					try {
						Log.d("FO","key="  + key + " = " + scheduleChangeMap.get(key));
                        // Signature bytes exist only without SignatureService; every other value
                        // is text.
                        if(!CompatibilityManager.isFeaturePresent("SignatureService") && "CustSignature".equals(key)){
                            cv.put(key, (byte[])scheduleChangeMap.get(key));
                        } else {
                            cv.put(key, (String)scheduleChangeMap.get(key));
                        }
					} catch (ClassCastException ce) {
						ce.printStackTrace();
					}
				}
				Log.d("FO", "_id" + _id);

				// The local row is updated before the push, so the change survives a failed push.
				db.update("ESchedBoard", cv, "_id=?",
						new String[] { String.valueOf(_id) });

				// get data from db to build xml data to push to server
				Cursor cursor = db.query("ESchedBoard", null, "_id = ?",
						new String[] { "" + _id }, null, null, null);
				CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(db,
						cursor, "ESchedBoard");

				try {
					String odata_xml = DataService.buildXMLData(db,
							cursorWrapper, "ESchedBoard", true);

					// Online and accepted: the change entry is removed. Otherwise the update is
					// queued in db_changes for a later sync.
					boolean isNetworkAvailable = Util
							.checkInternetConnection(getApplicationContext());
					// Attempt to push to server if network is available
					if (isNetworkAvailable
							&& DataService.putToServer(odata_xml,
									"ESchedBoard", (int) _id)) {

						// Delete the row from db_changes table
						int rowsDeletedFromUpdatesTable = db.delete(
								"db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
								new String[] { "ESchedBoard", "update",
										"" + _id });
						Log.d("FO",
								"SaveChangeMapToDB: push success! Deletions from db_updates table = "
										+ rowsDeletedFromUpdatesTable);
					} else {
						// Otherwise, update db_changes table
						Log.d("FO",
								"SaveChangeMapToDB: push to server failed.");
						DataService.recordUpdate(db, "ESchedBoard", _id);
					}
				} catch (ServerException e) {
					Log.e("FO", e.getMessage());
                    serverException = e;
                    DataService.recordUpdate(db, "ESchedBoard", _id);
				}

				cursor.close();
				// Cleared after either outcome, since the changes now live in the local table.
				scheduleChangeMap.clear();
			}

			return null;
		}
	}

	private class SaveMaterials extends AsyncTask<Integer, Void, Void> {
        Exception exception;
		int esotID;
		int groupPosition;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isActivityFinished) {
				pDialog = ProgressDialog.show(DispatchDetailActivity.this, "",
						getString(R.string.schedule_saving_changes));
			}
		}

		@Override
		protected Void doInBackground(Integer... params) {
			// The parameters are the line id and the group index to reload.
			esotID = params[0];
			groupPosition = params[1];
			// get data from db to build xml data to push to server
			Cursor cursor = db.query("ESvcOrderTrans", null, "_id = ?",
					new String[] { "" + esotID }, null, null, null);
			CustomCursorWrapper cursorWrapper = new CustomCursorWrapper(db,
					cursor, "ESvcOrderTrans");

			try {
				String odata_xml = DataService.buildXMLData(db, cursorWrapper,
						"ESvcOrderTrans", true);

				boolean isNetworkAvailable = Util
						.checkInternetConnection(getApplicationContext());
				// Attempt to push to server if network is available. A line not yet on the server
				// (negative id) is sent by its pending insert instead.
				if (isNetworkAvailable && esotID > 0
						&& DataService.putToServer(odata_xml,
								"ESvcOrderTrans", esotID)) {
					// Delete the row from db_changes table
					int rowsDeletedFromUpdatesTable = db.delete("db_changes",
							"table_name = ? AND change_type = ? AND record_id = ?",
							new String[] { "ESvcOrderTrans", "update",
									"" + esotID });
					Log.d("FO",
							"onSaveClickMaterials: push success! Deletions from db_updates table = "
									+ rowsDeletedFromUpdatesTable);
				} else {
					// Otherwise, update db_changes table
					Log.d("FO",
							"onSaveClickMaterials: push to server failed; no internet connection");
					// Negative ids are not yet on the server, so no update is queued for them.
					if (esotID < 0) {
						Log.d("FO",
								"Record is not syncronized yet, skipping update");
					} else {
						DataService.recordUpdate(db, "ESvcOrderTrans", esotID);
					}
				}

			} catch (ServerException e) {
                Log.e("FO", "Error savign material", e);
                exception = e;
                // If the server has no such record, its pending update and the local row are both
                // dropped.
                if (ServerExceptionType.RECORD_NOT_EXIST.equals(e.getType())){
                    db.delete("db_changes", "table_name = ? AND change_type = ? AND record_id = ?",
                              new String[]{"ESvcOrderTrans", "update", "" + esotID});
                    db.delete("ESvcOrderTrans", "_id = ?",
                              new String[] { String.valueOf(esotID) });

                } else if (esotID < 0) {
                    Log.d("FO",
                            "Record is not syncronized yet, skipping update");
                } else {
                    DataService.recordUpdate(db, "ESvcOrderTrans",
                            esotID);
                }
			}

			// After closing the cursor, refreshMaterialAfterPost is called for this id whatever
			// the outcome.
			cursor.close();
			// after process query again for refreshData
			DataService.refreshMaterialAfterPost(db, esotID);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The group is reloaded from the local table on the UI thread.
			listGroupChildren.set(groupPosition, fetchDispatchMaterials());
			mAdapter.notifyDataSetChanged();
			if (!isActivityFinished) {
				Util.safeDismissDialog(pDialog);
			}
            if (exception != null) {
                FlurryAgent.onError("Materials saving", exception.getMessage(), getClass().toString());
                displayToastErrorMessage(getString(R.string.error_saving_material, exception.getMessage()));
            }
		}
	}
}
