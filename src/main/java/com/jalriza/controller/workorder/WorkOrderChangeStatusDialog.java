/*
 * Dialog for editing a schedule's status, substatus, start time and end time. A spinner holds
 * statuses, and a button opens a single-choice list of substatuses. Choosing a substatus moves the
 * spinner to its parent status. Status changes go through `setUpNewStatus`, which shifts the times
 * and realigns the substatus. The two time fields bound each other so the end cannot precede the
 * start. OK hands the chosen values to `OnDataChangeListener`.
 */
package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.model.Status;
import com.jalriza.serverdata.ACL;
import com.jalriza.widget.customfield.DateTimeField;

import java.util.Calendar;
import java.util.Date;

public class WorkOrderChangeStatusDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnDataChangeListener {
		void onDataChanged(int statusId, int substatusId, Date startDate, Date endDate);
	}	
	
    protected DateTimeField startTime;
    protected DateTimeField endTime;
    
    protected Spinner statusSp;
    protected Button sbStatusBtn;
    
    protected String startDate;
    protected String endDate;
    protected Integer statusId;
    protected Integer substatusId;
    protected KeyVal[] statusesList;
    protected KeyVal[] substatusesList;
    
    
    protected OnDataChangeListener delegate;
	
    public WorkOrderChangeStatusDialog(Context context, 
    		OnDataChangeListener callBack, 
    		int statusId, 
    		int substatusId, 
    		Date startDate, 
    		Date endDate) {
    	
        // The int substatus is boxed into the Integer parameter of the themed constructor.
        this(context, R.style.Theme_Dialog_Alert, callBack, statusId, substatusId, startDate, endDate);
    }
    
    public WorkOrderChangeStatusDialog(Context context, 
    		int theme, 
    		OnDataChangeListener callBack,
    		int statusId, 
    		Integer substatusId, 
    		Date startDate, 
    		Date endDate) {
    	super(context, theme);
    	delegate = callBack;
    	this.statusId = statusId;
    	// 0 means "no substatus" and is held as null here; `onClick` turns null back into 0.
    	if(substatusId == 0) {
    		substatusId = null;
    	}
    	this.substatusId = substatusId;

    	this.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
        this.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
       
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = inflater.inflate(R.layout.work_order_change_status, null);
    	
    	this.setView(view);

    	// Full access to "CompleteOrCancelSlot" decides which status set is offered, and the same
    	// check applies to active substatuses below.
    	statusesList = Status.getStatuses(ACL.getAccessRight("CompleteOrCancelSlot") == ACL.ACLAccessRight.ACLFullAccess);
    	
    	
		ArrayAdapter<KeyVal> adapter = new ArrayAdapter<KeyVal>(getContext(), android.R.layout.simple_spinner_item, statusesList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		statusSp = (Spinner) view.findViewById(R.id.spStatus);
		statusSp.setAdapter(adapter);
    	if(statusId > 0) {
    		statusSp.setSelection(getPositionFromArray(statusesList, statusId));
    	}
    		
    	statusSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		// The spinner reports its initial selection once after layout. The first callback only
    		// records the position, so `setUpNewStatus` runs only for later changes, whether the
    		// user makes them or `setSelection` does.
    		int currentStatusSelection = -1;
    	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    	    	if((currentStatusSelection != position) && (currentStatusSelection != -1)) {
    	    		currentStatusSelection = position;
    	    		KeyVal status = (KeyVal) parent.getAdapter().getItem(position);
        	    	setUpNewStatus(status.getKey());
    	    	} 
		
    	    	if(currentStatusSelection == -1) {
    	    		currentStatusSelection = position;
    	    	}
    	    }
    	    public void onNothingSelected(AdapterView<?> parent) {

    	    }
    	});
    	
    	// A schedule whose starting status is 1 cannot change status directly and gets only the
    	// unassigned substatuses.
    	if(statusId == 1) {
    		statusSp.setEnabled(false);
    		substatusesList = Status.getUnassignedSubStatuses();
    	}
    	else {
    		substatusesList = Status.getActiveSubStatuses(ACL.getAccessRight("CompleteOrCancelSlot") == ACL.ACLAccessRight.ACLFullAccess);
    	}

    	sbStatusBtn = (Button) view.findViewById(R.id.subStatusButton);
    	// With no substatuses the button stays disabled and no picker is built.
    	if(substatusesList == null || substatusesList.length == 0){
    		sbStatusBtn.setEnabled(false);
    	} else {
    		final ArrayAdapter<KeyVal> subStatusAdapter = new ArrayAdapter<KeyVal>(getContext(), android.R.layout.select_dialog_singlechoice, substatusesList);
    		subStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
    		if(this.substatusId != null && this.substatusId > 0) {
    			sbStatusBtn.setText(subStatusAdapter.getItem(getPositionFromArray(substatusesList, substatusId)). value);
    		}    	
    		
    		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext())
    	    .setAdapter(subStatusAdapter, new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog, int which) {
   		       		KeyVal kv = subStatusAdapter.getItem(which);

   		       		Status subStatus = Status.subStatusBySubStatusId(kv.getKey());
   		       		// `statusId` is the status the dialog opened with and is never reassigned. For
   		       		// status 1, substatuses whose parent status is not 1 are ignored without
   		       		// feedback. Otherwise the spinner jumps to the substatus's parent status
   		       		// before the choice is stored.
   		       		switch(WorkOrderChangeStatusDialog.this.statusId) {
   		       		case(1):
   		       			if(subStatus.schedStatusID == 1) {
   		       				statusSp.setSelection(getPositionFromArray(statusesList, subStatus.schedStatusID), true);
   		       				WorkOrderChangeStatusDialog.this.substatusId = kv.getKey();
   		       				sbStatusBtn.setText(kv.toString());
   		       			}
   		       			break;
   		    		default:
   		    			statusSp.setSelection(getPositionFromArray(statusesList, subStatus.schedStatusID), true);
   	    				WorkOrderChangeStatusDialog.this.substatusId = kv.getKey();
   	    				sbStatusBtn.setText(kv.toString());
   		    			break;
   		       		}
    	        } 
  
    	    });
    	

    		sbStatusBtn.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    			    AlertDialog dialog = dialogBuilder.create();
    			    dialog.show();   			    
    			}
    		});
    	}
    	
    	startTime = (DateTimeField)view.findViewById(R.id.edStartTime);
    	startTime.setCaption("Start Time");
    	startTime.setTextColor(Color.WHITE);
    	
    	endTime = (DateTimeField)view.findViewById(R.id.edEndTime);
    	endTime.setCaption("End Time");
    	endTime.setTextColor(Color.WHITE);

        // Each field caps the other, so the end picker cannot go before the start and the start
        // picker cannot go past the end.
        if (startDate != null) {
        	endTime.setMinDate(startDate);
        	startTime.setFieldDate(startDate);
        }
        
        if (endDate != null) {
        	startTime.setMaxDate(endDate);
        	endTime.setFieldDate(endDate);
        }
        
   		startTime.setFieldListener(new DateTimeField.DateTimeFieldListener() {
			public void onDateChange(Date newDate) {
				endTime.setMinDate(newDate);
			}
		});

        endTime.setFieldListener(new DateTimeField.DateTimeFieldListener() {
			public void onDateChange(Date newDate) {
				startTime.setMaxDate(newDate);
			}
		});
        
    }
    /**
     * Status 3 restarts the slot now while keeping its length: 09:00–11:00 chosen at 14:30 becomes
     * 14:30–16:30. Status 4 sets the end to now, but only if the start is already past. Otherwise
     * it warns, reverts the spinner to the opening status and returns before the substatus is
     * touched. Exceptions from reading the fields are printed and the substatus step still runs.
     */
    protected void setUpNewStatus(int newStatus) {
	    long currentTimestamp = new Date().getTime();
	    try {
		    Date dStartTime =  startTime.getFieldDate();
		    Date dEndTime =  endTime.getFieldDate();
		    Calendar newTime;
		    switch(newStatus) {
		    case(3):
		    	long diffTime = dEndTime.getTime()-dStartTime.getTime();
		    	newTime = Calendar.getInstance();
		    	startTime.setFieldDate(newTime.getTime());
		    	newTime.add(Calendar.MILLISECOND, (int) diffTime);
		    	endTime.setFieldDate(newTime.getTime());
		    	break;
		    case(4):
		    	if(currentTimestamp > dStartTime.getTime()) {
		    		Calendar newEndTime = Calendar.getInstance();
		    		endTime.setFieldDate(newEndTime.getTime());
		    	} else {
		       		Toast.makeText(getContext(), "NOTICE: Your change has not been saved. " +
		       			"The schedule's start time is after the current time. " +
		       			" Please adjust this before marking this job as completed. ", 
		    			Toast.LENGTH_LONG).show();
		       		statusSp.setSelection(getPositionFromArray(statusesList, statusId));
		       		return;
		    	}
		    	break;
		    default:
		    	break;
		    }
		    
	    } catch (Exception pe) {
	    	pe.printStackTrace();
	    }
	    // A substatus that belongs to another status is replaced by the new status's default, or
	    // cleared to the prompt text with id 0 when there is none.
	    if(this.substatusId != null){
  	       	if (!Status.isSubStatusFromStatus(this.substatusId, newStatus)) {
  	       		// as current substatus does not match the status, update the substatus
  	       		//  to match status
  	       		Status subStatus = Status.defaultSubStatusForStatus(newStatus);
  	       		if(subStatus != null){
  	   		 		sbStatusBtn.setText(subStatus.description);
  	   		 		this.substatusId = subStatus.id;
  	       		}else{
  	       			sbStatusBtn.setText(R.string.spinnerPrompt);
  	       			this.substatusId = 0;
  	       		}
  	       		
  	       	}
	    }
    }

	
    /**
     * Index of the first entry whose key equals `key`, or the array length when none matches.
     */
    private int getPositionFromArray(KeyVal[] keyVal ,Integer key) {
    	int i = 0;
    	for(KeyVal kv : keyVal) {
    		if(key.equals(kv.key)) break;
    		i++;
    	}
    	return i;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        
    }

	/**
	 * Only OK is handled. The status is read from the spinner's current selection rather than from
	 * `statusId`, and a missing substatus is sent as 0.
	 */
	public void onClick(DialogInterface dialog, int which) {
    	switch(which) {
    	case(DialogInterface.BUTTON_POSITIVE):
			if(delegate != null) {
				KeyVal newStatus = (KeyVal) statusSp.getAdapter().getItem(statusSp.getSelectedItemPosition());
				if(substatusId == null){
					substatusId = 0;
				}
				
				delegate.onDataChanged(newStatus.getKey(), substatusId, startTime.getFieldDate(),endTime.getFieldDate());
			}
    		break;
    	}
		
	}

 
}
