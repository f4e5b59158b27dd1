package com.jalriza.controller.workorder;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one ESchedBoard row as expandable groups in a fixed order: the schedule, Slot Details,
 * Labor, Materials, Attachments (only if present), Signature, Problems. Several listeners and
 * fields rely on these positions, so the order must be kept.
 */
public class DispatchDetailActivity extends BaseExpandableListActivity implements DateTimeDialogListener , DispatchTechListDialogListener,MaterialsDialogListener {
	
	protected SQLiteDatabase db;
	protected ExpandableListView expListView;
	protected List<ArrayList<DispatchDetailAction>> listGroupChildren;
	protected List<String> listGroups;
	private Cursor schdCursor;
	protected Map<Integer,String> technicianMap;
	protected Map<String, Object> scheduleChangeMap;
	private int svcOrderID;
	private long _id;
	private String techList;
	private long custID, custSiteID;
	private int custEquipID;
	private int agrmntID, residentID, techID, branchID, statusId,svcStatus;
	private int defaultWarehouseID;
	protected MyExpandableListAdapter mAdapter;
	private boolean isInstall = false,
					isSigTermsExist =false;
	// Used to specify which position in the listGroups and listGroupChildren is for the problems.
	private int problemsGroupPosition = 5;
	private boolean hasWriteAccess = false, isUsersSchedule = false, hasSlotTimeAccess = false, 
					isSchedulePosted = false, canReactivate = true, hasSignature = false;
	
	private KeyVal[] statusCodeArray = com.jalriza.model.Status.getStatuses(
			ACL.canOpenRight("CompleteOrCancelSlot", ACL.ACLAccessRight.ACLFullAccess)
			);
	private KeyVal[] subStatusCodeArray = com.jalriza.model.Status.getActiveSubStatuses(
            ACL.canOpenRight("CompleteOrCancelSlot", ACL.ACLAccessRight.ACLFullAccess)
		);
	
	/**
	 * Loads the schedule named by the "id" extra and works out the user's write rights. It then
	 * builds every group and its rows, and attaches the list adapter. If no row is found, it shows
	 * an error and finishes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dispatch_detail);
		Log.d("FO", "getApplicationContext "+getApplicationContext().getApplicationContext().getCacheDir().toString());
		
		db = DataService.getWritableDatabase();
		
		scheduleChangeMap = new HashMap<String, Object>();
		
		Bundle extras = getIntent().getExtras();
		// Bundle.getLong returns 0 when "id" is missing. The extras bundle itself must be present.
		_id = extras.getLong("id");
		technicianMap=new HashMap<Integer, String>();
		// Only active employees are loaded, keyed by _id and queried in EmpCallName order.
		Cursor techcursor = db.query("EMPEmployeeCF", new String[]{ "_id", "EmpCallName" },  " IsActive = ? ", new String[]{"1"}, null, null, "EmpCallName");
        if (techcursor.moveToFirst() ) {
        	while (!techcursor.isAfterLast()) {
        		technicianMap.put(techcursor.getInt(techcursor.getColumnIndex("_id")), 
    			Util.getCleanedStringFromCursor(techcursor, "EmpCallName"));
    			techcursor.moveToNext();
        	}
        }
        techcursor.close();
        
        // The joins are LEFT OUTER, so the schedule row still comes back when its priority, site,
        // customer or equipment is missing. Those aliased columns are then null.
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
        	
			// The IsInstall column must not be null. Only the text "true", in any letter case,
			// marks an install.
			if(schdCursor.getString(schdCursor
					.getColumnIndex("IsInstall")).equalsIgnoreCase("true")){
				isInstall=true;
			}else{			
				isInstall=false;
			}			
        	Log.d("FO", "Status = " + Util.getCleanedStringFromCursor(schdCursor, "Status"));
        	
        	// Without the ReactivateSvcCall right, a non-install order whose service status is 4
        	// cannot be reactivated.
        	if(!ACL.canOpenRight("ReactivateSvcCall", ACL.ACLAccessRight.ACLFullAccess)){
	        	if( svcStatus == 4 && !isInstall )
	        	canReactivate = false;
        	}        	    

        	// If the schedule has been posted, user can NEVER alter it no matter what their rights are
        	if (statusId == 7) {
        		isSchedulePosted = true;
        	} else {
        		
        		// Admins get write access on any schedule that is not posted, whatever the tech
        		// list says.
        		if (ACL.isAdmin()) {
        			Log.d("FO", "This is an admin!");
        			hasWriteAccess = true;
        		} else {        	
        			// Check rights for every tech assigned to schedule
        			// Split list by ","
        			String techIdArray[] = techList.split(",");
        			
        			// Arrays.binarySearch only gives a valid result on a sorted array. The sort is
        			// by string, not number, so "12,5,30" becomes {"12","30","5"}, and employee 5
        			// is found at index 2.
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
	        				// Only the other assigned techs are checked: empty entries and the
	        				// current user are skipped. Each non-empty entry must parse as an int,
	        				// or parseInt throws.
	        				if ( !tid.equals("") && Integer.parseInt(tid) >= 0 && !tid.equals(String.valueOf(Config.getEmployeeId()))) {
	    	        				// Write access needs full schedule rights for every other
	    	        				// tech. The first tech without them sets access to false and
	    	        				// ends the loop. If there are no other techs, access stays
	    	        				// false.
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
        				
	        			// If the user is on the schedule but the other techs block access, the
	        			// ModifySlotIfOwnSched right decides instead.
	        			if(isUsersSchedule && !hasWriteAccess) {
	                		hasWriteAccess = ACL.getAccessRight("ModifySlotIfOwnSched") == ACL.ACLAccessRight.ACLFullAccess;
	                		Log.d("FO", "IN ModifySlotIfOwnSched check. Access = " + hasWriteAccess);
	                	}
	        			
        			} else {
        				// The user is the only tech on the schedule, so the SchedBoard right alone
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
        	
	        defaultWarehouseID = getDefaultWarehouseID();
        	
        	listGroupChildren = new ArrayList<ArrayList<DispatchDetailAction>>();
	        ArrayList<DispatchDetailAction> children;
	        children = new ArrayList<DispatchDetailAction>();
			listGroups = new ArrayList<String>();
	         // JOB DETAILS
	            
	            DispatchDetailAction action = new DispatchDetailAction();
	                        
	            action.dbfield = "CustName";
	            action.label = "CUSTOMER";
	            action.value = Util.getCleanedStringFromCursor(schdCursor, action.dbfield, "", "\n");
	            
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cAddress2", "", "\n");
	            
	            // A null third address line adds nothing, so no empty line is added.
	            action.value += schdCursor.isNull(schdCursor.getColumnIndex("cAddress3")) ? "" : Util.getCleanedStringFromCursor(schdCursor, "cAddress3", "", "\n");
	            
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cCity", "", ", "); 
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cState", " ");
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cPostalCode", " ", "\n");
	            
	            action.value += Util.getCleanedStringFromCursor(schdCursor, "cPhone");              
	            action.action =  "textview";
	            action.onclick = 7;           
	        	// Without full rights to open the customer, the row's accessory is hidden.
	        	if(!ACL.canOpenRight("Cust", ACL.ACLAccessRight.ACLFullAccess))
	        		action.hideAccessory = true;
	            children.add(action);
	            
	            DispatchDetailAction action1 = new DispatchDetailAction();
	            
	            action1.dbfield = "CustSiteID";
	            action1.label = "JOB SITE";
	            action1.value = Util.getCleanedStringFromCursor(schdCursor, "csSiteName", "", "\n");
	            
	            action1.value += Util.getCleanedStringFromCursor(schdCursor, "csAddress1", "", "\n");
	            
	            // The optional site address lines follow the same rule: a null line adds no text.
	            action1.value += schdCursor.isNull(schdCursor.getColumnIndex("csAddress2")) ? "" : Util.getCleanedStringFromCursor(schdCursor, "csAddress2", "", "\n");
	            action1.value += schdCursor.isNull(schdCursor.getColumnIndex("csAddress3")) ? "" : Util.getCleanedStringFromCursor(schdCursor, "csAddress3", "", "\n");
	            
	            action1.value += Util.getCleanedStringFromCursor(schdCursor, "csCity", "", ", "); 
	            action1.value += Util.getCleanedStringFromCursor(schdCursor, "csState", " ");
	            action1.value += Util.getCleanedStringFromCursor(schdCursor, "csPostalCode", " ", "\n");
	            
	            action1.value += Util.getCleanedStringFromCursor(schdCursor, "csPhone");              
	            action1.action =  "textview";
	            action1.onclick = 8;           
		        // The accessory is hidden unless the user has full rights to open the customer
		        // site.
		        if(!ACL.canOpenRight("CustSite", ACL.ACLAccessRight.ACLFullAccess))
			        	action1.hideAccessory = true;
		        children.add(action1);
		            
		        DispatchDetailAction action2 = new DispatchDetailAction();
		                   
		        action2.dbfield = "ResidentName";
		        action2.label = "RESIDENT";
	            String residentName = Util.getCleanedStringFromCursor(schdCursor, action2.dbfield, "", "");   
	            // If the schedule row carries no resident name, the name is looked up by
	            // ResidentID. A ResidentID of 0 means there is no resident, so no lookup is made.
	            if (residentName.equals("") && residentID != 0) {
	            	Cursor residentCursor = db.query("ARCustSiteResident", new String[]{ "ResidentName" }, "_id = ?", new String[]{ String.valueOf(residentID)},
	            			null, null, null);
	            	// The cursor is closed in finally, so it is released even if reading the name
	            	// throws.
	            	try {
	            		if (residentCursor.moveToFirst()) {
		            		residentName = Util.getCleanedStringFromCursor(residentCursor, "ResidentName");
		            	}
	            	} finally {
	            		residentCursor.close();
	            	}
	            }
	            action2.value = residentName;
		            
		        action2.action ="textview";             
		        children.add(action2);		            
		            
		        DispatchDetailAction action3 = new DispatchDetailAction();           
		        action3.dbfield =  "ShortDesc";
		        action3.label = "DESCRIPTION";
		        action3.value = Util.getCleanedStringFromCursor(schdCursor, action3.dbfield, "", "");
		           
		        action3.action = "textview";
		        children.add(action3);
		           
		        String schedTitle = "Schedule ";
		        // A negative _id gets the not-added title instead of a number.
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
	
		        DispatchDetailAction action4 = new DispatchDetailAction();	           
		        action4.label = "STATUS";	      	            
		        action4.dbfield = "Status";
		        action4.value = Util.getCleanedStringFromCursor(schdCursor,action4.dbfield,"","");	            
		        action4.action = "spinner";
		        // The status choices come from statusCodeArray. That array is built once per
		        // activity and depends on the CompleteOrCancelSlot right.
		        ArrayAdapter<KeyVal> statusAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, statusCodeArray);
		        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	            
		        action4.adapter =  statusAdapter;            
		        action4.onclick = 4;
			          
	            action4.listener =  new DispatchOnClickListener(statusAdapter){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				
					String currentVal = listGroupChildren.get(groupPosition).get(childPosition).value;
					KeyVal kv = keyVals.getItem(which);
					// Picking the value that is already selected does nothing. Keys are compared
					// as decimal strings.
					if(currentVal.compareTo(Integer.toString(kv.getKey())) !=0){
						DispatchDetailActivity.this.updatedStatus(kv.getKey(),getGroupPosition(), getChildPosition());
						Log.d("FO", "In OnItemSelected - keyval key = " + kv.getKey() + " and val = " + kv.toString() + " and groupPostion = " + groupPosition + " and childPosition = " + childPosition);
						mAdapter.notifyDataSetChanged();
					}
				}
			  };
		        
	            children.add(action4);
		        
		        // SUB STATUS	
	            
	        	DispatchDetailAction actionSubStatus = new DispatchDetailAction();	           
	        	actionSubStatus.label = "SUB STATUS";            
	        	actionSubStatus.dbfield = "SchedSubStatusID";
	            actionSubStatus.value = Integer.toString(schdCursor.getInt(schdCursor.getColumnIndex(actionSubStatus.dbfield)));	            
	            actionSubStatus.action = "spinner";	            
	            // The sub status choices also depend on the CompleteOrCancelSlot right, through
	            // subStatusCodeArray.
	            ArrayAdapter<KeyVal> subStatusAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, subStatusCodeArray);
	            subStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	            
	            actionSubStatus.adapter =  subStatusAdapter;            
	            actionSubStatus.onclick = 4;
		          
	            actionSubStatus.listener = new DispatchOnClickListener(subStatusAdapter) {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				String currentVal = listGroupChildren.get(groupPosition).get(childPosition).value;
	    				KeyVal kv = keyVals.getItem(which);
	    				// The new sub status is stored before the status check, so the map save
	    				// below records the new value.
	    				if(currentVal.compareTo(Integer.toString(kv.getKey())) !=0){	    					
	    					com.jalriza.model.Status subStatus = com.jalriza.model.Status.subStatusBySubStatusId(kv.getKey());
	    					listGroupChildren.get(groupPosition).get(childPosition).value = Integer.toString(kv.getKey());
	    					// Status must stay directly above Sub Status in the Slot Details
	    					// group. The parent status is read from childPosition - 1, so moving
	    					// or inserting a row between them would read and update the wrong
	    					// child.
	    					String curSatatus = listGroupChildren.get(groupPosition).get(childPosition-1).value;
	    					// A sub status belongs to one schedule status. If it differs from the
	    					// current status, the status row is changed too, so the pair always
	    					// matches.
	    					if(curSatatus.compareTo(Integer.toString(subStatus.schedStatusID)) !=0){
	    						DispatchDetailActivity.this.updatedStatus(subStatus.schedStatusID,getGroupPosition(), getChildPosition()-1);				
	    					}
	    					DispatchDetailActivity.this.saveChangesToMap(groupPosition, childPosition);	
	    					mAdapter.notifyDataSetChanged();
	    					
	    				}
	    			}  
	            };   
		        
	            children.add(actionSubStatus);
		        
		        //START TIME
		        
		        DispatchDetailAction action5 = new DispatchDetailAction();	           
		        action5.dbfield = "StartTime";
		        action5.label = "START TIME";
		        
		        action5.value = Util.getCleanedStringFromCursor(schdCursor, "StartTime");	
		        action5.action = "datetime";
		        action5.onclick = 2;
		        children.add(action5);	            
		        
		        //END TIME
		        DispatchDetailAction action6 = new DispatchDetailAction();	            
		        action6.dbfield = "EndTime";
		        action6.label = "END TIME";
                action6.value = Util.getCleanedStringFromCursor(schdCursor, "EndTime", "", "");	            
		        action6.action = "datetime";
		           
		        action6.onclick = 2;
		        children.add(action6);
		                
		        //TECH LIST
		        
		        DispatchDetailAction action7 = new DispatchDetailAction();	           
		        action7.label = "TECH LIST";
		        action7.dbfield = "TechList";		               
	            action7.value = techList;		                
		        action7.action = "techlist";
		  
		        action7.onclick = 5;	            
		        children.add(action7);	
		        
		        // PRIORITY		               
		        
		        DispatchDetailAction action8 = new DispatchDetailAction();		             
		        action8.label = "PRIORITY";
		        action8.dbfield = "Priority";
		       
		        Cursor priorCursor = fetchAllPriorities();

	            // Here this array holds priorities. It is reassigned to repair codes for the Labor
	            // group below.
	            KeyVal[] repairCodekeyVals = Util.makeKeyValsFromCursor(priorCursor, "_id", "Description");
	            
	            priorCursor.close();
	            
	            ArrayAdapter<KeyVal> priorityAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, repairCodekeyVals);
	            priorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	              
	  
	            action8.adapter = priorityAdapter;
	            action8.value = Integer.toString(schdCursor.getInt(schdCursor.getColumnIndex(action8.dbfield)));	          
	            action8.onclick = 4;
	            action8.action = "spinner";		           
	            	            
	            action8.listener = new DispatchOnClickListener(priorityAdapter){
	          		@Override
	          		public void onClick(DialogInterface dialog, int which) {
	          			KeyVal kv = keyVals.getItem(which);
	          			// Choosing the same priority again changes nothing and saves nothing.
	          			if(listGroupChildren.get(groupPosition).get(childPosition).value.compareTo(Integer.toString(kv.getKey())) !=0){
	          				
	          				listGroupChildren.get(groupPosition).get(childPosition).value = Integer.toString(kv.getKey());   							
         					DispatchDetailActivity.this.saveChangesToMap(groupPosition, childPosition);	
	          				Log.d("FO", "In OnItemSelected - kayval key = " + kv.getKey() + " and val = " + kv.toString() + " and groupPostion = " + groupPosition + " and childPosition = " + childPosition);
	          				mAdapter.notifyDataSetChanged();
	          			}
	          		}
	          	};        		
	            
	            children.add(action8);
	            
	         // CUSTOMER EQUIPMENT
	            
	            DispatchDetailAction action9 = new DispatchDetailAction();
	            action9.label = "CUSTOMER EQUIPMENT";
	            action9.value = Util.getCleanedStringFromCursor(schdCursor, "cePartName", "", "");
	            action9.action = "textview";
	            
	            children.add(action9);
                // Travel Details
	            if (CompatibilityManager.isFeaturePresent("TravelInfo")) {
	                DispatchDetailAction actionTravelTime = new DispatchDetailAction();
	                actionTravelTime.dbfield = "TotalTravelTime";
	                actionTravelTime.label = getString(R.string.schedule_travel_duration);
	                actionTravelTime.value = Util.getCleanedStringFromCursor(schdCursor, actionTravelTime.dbfield);
	                actionTravelTime.action = "time";
	    	        actionTravelTime.onclick = 11;
	                children.add(actionTravelTime);

	                DispatchDetailAction actionTravelDistance = new DispatchDetailAction();
	                actionTravelDistance.dbfield = "TotalTravelDistance";
	                actionTravelDistance.label = getString(R.string.schedule_miles_traveled);
	                actionTravelDistance.value = Util.getCleanedStringFromCursor(schdCursor, actionTravelDistance.dbfield);
	                actionTravelDistance.action = "distance";
	                children.add(actionTravelDistance);
	            }
	    		            
	            // SLOT MESSAGE
	            
	            DispatchDetailAction action10 = new DispatchDetailAction();   
	            
	            action10.dbfield = "SlotMessage";
	            action10.label = "SLOT MESSAGE";
	            action10.value = Util.getCleanedStringFromCursor(schdCursor, action10.dbfield, "", "");
	            action10.action = "edittext";
	            
	            children.add(action10);
	            
	            // TECH NOTE
	            
	            DispatchDetailAction action11 = new DispatchDetailAction();              
	            action11.dbfield = "TechNote";
	            action11.label = "TECH NOTE";
	            action11.value =Util.getCleanedStringFromCursor( schdCursor, action11.dbfield, "", "");
	            
	            action11.action = "edittext";
	            
	            children.add(action11);
		        
	            listGroups.add("Slot Details");
	            listGroupChildren.add(children);  
	            
	            //////////////////////////////////////////////////////////////////////////////////////////////////////////////
				// Labor
				//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	            
	            children = new ArrayList<DispatchDetailAction>();
	            // REPAIR CODE
	            
	            DispatchDetailAction action12 = new DispatchDetailAction();		                
	            action12.label = "LABOR CODE";
	            action12.dbfield = "RepairCodeID";	  
	            
	            Cursor repairCursor = fetchAllRepairCodes();

	            repairCodekeyVals = Util.makeKeyValsFromCursor(repairCursor, "_id", "RepairCode");
	            
	            repairCursor.close();
	            
	            ArrayAdapter<KeyVal> repairCodeAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, repairCodekeyVals);
	            repairCodeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	              
	  
	            action12.adapter = repairCodeAdapter;
	            action12.value = Integer.toString(schdCursor.getInt(schdCursor.getColumnIndex(action12.dbfield)));	          
	            action12.onclick = 4;
	            action12.action = "spinner";
	   
	            action12.listener = new DispatchOnClickListener(repairCodeAdapter){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							KeyVal kv = keyVals.getItem(which);
		        			if(listGroupChildren.get(groupPosition).get(childPosition).value.compareTo(Integer.toString(kv.getKey())) !=0){
		        				
		        				listGroupChildren.get(groupPosition).get(childPosition).value = Integer.toString(kv.getKey());
		        				
		        				String selection = "_id = ?";
	        					String[] selectionArgs = { Integer.toString(kv.getKey()) }; 
	        					// The limit is "1", so at most one repair code row is read for the
	        					// chosen key.
	        					Cursor cursor = db.query("SVCRepairCode", new  String[] { "_id", "RepairCode", "Description" }, selection, selectionArgs, null, null, "_id", "1");
	        					if (cursor.moveToFirst()) {
	        						// Append the labor code's description to the following child
	        						DispatchDetailAction action = listGroupChildren.get(groupPosition).get(childPosition + 1);
	        						action.value += Util.getCleanedStringFromCursor(cursor, "Description") + " ";
	        						
	        					}
	        					cursor.close();
	        					
	        					// The labor code and the invoice description it changed are both
	        					// written to the change map.
	        					DispatchDetailActivity.this.saveChangesToMap(groupPosition, childPosition);
	        					DispatchDetailActivity.this.saveChangesToMap(groupPosition, childPosition+1);
	        					mAdapter.notifyDataSetChanged();
		        			}
			
						}            
	            };	              
	            
	            children.add(action12);
	            
	         // INVOICE DESCRIPTION
	            
	            DispatchDetailAction action13 = new DispatchDetailAction();	                
	            action13.dbfield = "InvoiceDesc";
	            action13.label = "INVOICE DESCRIPTION";
	            action13.value = Util.getCleanedStringFromCursor(schdCursor, action13.dbfield, "", ""); 
	            action13.action = "edittext";	                
	    
	            children.add(action13);
	            
	            // LABOR DESCRIPTION	            
	                      
	            DispatchDetailAction action14 = new DispatchDetailAction();	            
	            action14.dbfield = "RepairDesc";
	            action14.label = "LABOR DESCRIPTION";
	            action14.value = Util.getCleanedStringFromCursor(schdCursor, action14.dbfield, "", "");
	             
	            action14.action = "edittext";	              
	              
	            children.add(action14);
	            
	        // FOLLOW UP REQUIRED
	       
	            DispatchDetailAction action15 = new DispatchDetailAction();	                
	            action15.dbfield = "FollowUpRequired";
	            action15.label = "FOLLOW UP REQUIRED";
	            action15.value = Util.getCleanedStringFromCursor(schdCursor, action15.dbfield, "", "");  
	            action15.action = "checkbox";
	                
	            children.add(action15);
	            
	         // FOLLOW UP LABOR CODE
	            
	            DispatchDetailAction action16 = new DispatchDetailAction();	                
	            action16.label = "FOLLOW UP LABOR CODE";
	            action16.dbfield = "FollowUpRepairCodeID";
	                              
	            // The follow-up spinner reuses the repair-code array built for LABOR CODE, so both
	            // spinners list the same codes.
	            ArrayAdapter<KeyVal> followUpAdapter = new ArrayAdapter<KeyVal>(this, android.R.layout.select_dialog_item, repairCodekeyVals);
	            followUpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	               
	            action16.adapter = followUpAdapter;
	            action16.value =  Integer.toString(schdCursor.getInt(schdCursor.getColumnIndex(action16.dbfield)));
	            action16.onclick = 4;
	            action16.action = "spinner";
	            action16.listener = new DispatchOnClickListener(followUpAdapter) {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							KeyVal kv = keyVals.getItem(which);
		        			// Choosing the same follow-up code again changes nothing and saves
		        			// nothing.
		        			if(listGroupChildren.get(groupPosition).get(childPosition).value.compareTo(Integer.toString(kv.getKey())) !=0){
		        				
		        				listGroupChildren.get(groupPosition).get(childPosition).value = Integer.toString(kv.getKey());    							
	         					DispatchDetailActivity.this.saveChangesToMap(groupPosition, childPosition);
	         					mAdapter.notifyDataSetChanged();
		        			}
		        							
						} 							
	            };	
	            
	            children.add(action16);
	            
	            // FOLLOW UP MESSAGE
	            
	            DispatchDetailAction action17 = new DispatchDetailAction();	
	            
	            action17.dbfield = "FollowUpMsg";                
	            action17.label = "FOLLOW UP MESSAGE";
	            action17.value = Util.getCleanedStringFromCursor(schdCursor, action17.dbfield, "", "");
	            
	            action17.action = "edittext";
	            
	            children.add(action17);
	            
	            // TO BE INVOICED
	            
	            DispatchDetailAction action18 = new DispatchDetailAction();         
	            
	            action18.dbfield = "ToBeInvoiced";
	            action18.label = "TO BE INVOICED";
	            action18.value = Util.getCleanedStringFromCursor(schdCursor, action18.dbfield, "", "");
	            action18.action = "checkbox";
	            
	            children.add(action18);
	            
	            listGroups.add("Labor");
	            listGroupChildren.add(children);
	            
	            
	            children = new ArrayList<DispatchDetailAction>();            
	            listGroups.add("Materials");
	            listGroupChildren.add(children);	
    			// The Materials group starts empty. RefreshMaterials fills it for this schedule.
    			new RefreshMaterials().execute(String.valueOf(_id));
	            
	            if (CompatibilityManager.isFeaturePresent("ScheduleAttachments")) {
	            	children = new ArrayList<DispatchDetailAction>();
	            	listGroups.add(getString(R.string.schedule_attachments));
	            	listGroupChildren.add(children);
	            	new RefreshAttachments().execute(_id);
	            	
	            	// The attachments group sits before Signature and Problems and pushes each of
	            	// them down by one. Problems moves from 5 to 6, and Signature from 4 to 5.
	            	problemsGroupPosition = 6;
	            }
	            
	            	// SIGNATURE
	            
	            children = new ArrayList<DispatchDetailAction>();
	            
	            // Without SignatureService, the signature comes from the schedule row's blob. With
	            // it, RefreshSignatures loads the signature separately.
	            if (!CompatibilityManager.isFeaturePresent("SignatureService")) {
	            	byte[] signature = schdCursor.getBlob(schdCursor.getColumnIndex("CustSignature"));
	            	hasSignature = signature != null;            
	            } else {
	            	new RefreshSignatures().execute(_id);
	            }
	            
	            
	            // Only the first MICCompanyPref row supplies the signature terms.
	            Cursor prefcursor = db.query("MICCompanyPref", new String[]{"SchedSignatureTerms"},  null , null, null, null, null);
	            if (prefcursor.moveToFirst() ) { // records found
	            	
	            	DispatchDetailAction action19 = new DispatchDetailAction();
	            	action19.dbfield = "SchedSignatureTerms";
	                    	
	            	action19.label = "SIGNATURE TERMS";
	            	action19.value = Util.getCleanedStringFromCursor(prefcursor, action19.dbfield);
	            	
	            	action19.action = "textview";
					// The terms row is added only when the terms text is not empty. When it is
					// added, the signature and name rows each move down one position in the
					// Signature group.
					if (!action19.value.equals("")) {
						isSigTermsExist = true;
						children.add(action19);
					}
	            }
	            prefcursor.close();
	            DispatchDetailAction action20 = new DispatchDetailAction();	
	            
	            action20.dbfield = "CustSignature";
	                    	
	            action20.label = "CUSTOMER SIGNATURE";            
	            action20.action = "imageview";
	            // With SignatureService, action20.raw is left unset here.
	            if(!CompatibilityManager.isFeaturePresent("SignatureService")) {
	            	action20.raw = schdCursor.getBlob(schdCursor.getColumnIndex(action20.dbfield));
	            	Log.d("action.raw ", "action.raw "+action20.raw);
	            }
	            Log.d("action.raw ", "action.raw "+action20.raw);
	            action20.onclick = 6;		        
	            children.add(action20);
	            
	            DispatchDetailAction action21 = new DispatchDetailAction();	                    
	            action21.dbfield = "NameOfSig";
	            action21.label = "SIGNATURE NAME";
	            action21.value = Util.getCleanedStringFromCursor(schdCursor, action21.dbfield);
	            
	            action21.action = "edittext";	            
	    		
	            children.add(action21);
	            
	            listGroups.add("Signature");
	            listGroupChildren.add(children);
				
	            children = new ArrayList<DispatchDetailAction>();
	            listGroups.add("Problems");
	            listGroupChildren.add(children);
	            // Problems are loaded by service order ID, not by the schedule _id used for the
	            // other groups.
	            new RefreshProblems().execute(""+svcOrderID);
	            
			mAdapter = new MyExpandableListAdapter(this);
			setListAdapter( mAdapter );	
			expListView = getExpandableListView();
			expListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
			
			Drawable groupIndicator = getResources().getDrawable(R.drawable.expandable_icon);
			expListView.setGroupIndicator(groupIndicator);
			// Only the first group, the schedule details, opens expanded.
			getExpandableListView().expandGroup(0);			
			
			expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					
					// Download the signature when its group is being expanded
					if (groupPosition == 5) { // Signature
						if (!parent.isGroupExpanded(groupPosition) && CompatibilityManager.isFeaturePresent("SignatureService")) {
							boolean internetEnabled = Util.checkInternetConnection(DispatchDetailActivity.this);
							if (internetEnabled) {
								new RefreshSignatures(true).execute(_id);
							}
						}
					}
					
					// Returning false leaves the group click unhandled, so the list still expands
					// or collapses the group.
					return false;
				}
			});
			
			registerForContextMenu(this.getExpandableListView());
			// Every value has already been copied from schdCursor, so it can be closed here. The
			// listeners above do not read from it.
			schdCursor.close();

			// Users without write access are told once, when the screen opens. A posted schedule
			// gets its own message.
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
	
}
