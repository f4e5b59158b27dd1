package com.jalriza.controller.workorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.BaseExpandableListActivity;
import com.jalriza.DateTimeDialogListener;
import com.jalriza.KeyVal;
import com.jalriza.R;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.controller.item.ItemDirectoryActivity;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.Config;
import com.jalriza.widget.HorizontalNumberPicker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detail screen for one dispatch, shown as an expandable list whose rows are fixed by group and
 * child position. Each row's view and its input widget are cached under string keys, so every
 * field is inflated once and then reused for the life of the adapter.
 */
public class DispatchDetailActivity extends BaseExpandableListActivity 
									implements DateTimeDialogListener, DispatchTechListDialogListener, MaterialsDialogListener {

	/**
	 * Parses the timestamps held in the row values, e.g. the start and end rows, in the
	 * "yyyy-MM-dd'T'HH:mm:ss" form.
	 */
	static final SimpleDateFormat sdf_system = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	static final SimpleDateFormat sdf_datetime_display = new SimpleDateFormat("MMM d, yyyy h:mm aa");
	
	/**
	 * Finds a minus sign followed by digits in the technician ID list; the digits after the first
	 * match become techLeadID.
	 */
	static final java.util.regex.Pattern pattern = Pattern.compile("-([0-9]*)");

	private long _id;
	
	private int svcOrderID;
	
	protected Map<Integer,String> technicianMap;
	
	private boolean isSigTermsExist = false;

	/**
	 * Not reset between binds: if a technician list has no "-digits" entry, the previous lead ID
	 * stays in effect.
	 */
	private int techLeadID = 0;

	private boolean hasWriteAccess = false;

	private boolean canReactivate = true;
	
	/**
	 * Fixed locale for currency formatting, so sale amounts use the same currency symbol whatever
	 * the device setting.
	 */
	private Locale DEFAULT_LOCALE = Locale.US;

	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;
		
		/**
		 * Builds or reuses the view for one child row, chosen by child.action and then by exact
		 * group and child position. The positions here must match how the groups are filled,
		 * including the shifts caused by the TravelInfo and ScheduleAttachments features and by
		 * isSigTermsExist. Listeners are attached only when a row is first inflated, so rebinding
		 * never stacks a second listener on the same widget.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			
			Log.d("FO", "groupPosition " + groupPosition);
			
			DispatchDetailAction child = getChild(groupPosition, childPosition);
			
			// rows are cached by key and reused instead of relying on convertView
			View layout = convertView;

			// Child 2 is the start date and child 3 the end date. Their text is reformatted on
			// every bind, so a changed value shows even when the cached view is reused. On a parse
			// failure the stack trace is printed and layout stays as convertView.
			if (child.action.equals("datetime") && childPosition == 2) {
				Log.d("FO", "child.action == datetime");
				Log.d("FO", "child.action == datetime childPosition " + childPosition);

				try {						
					Date date = sdf_system.parse(child.value);
					TextView tvStartDateValue = null;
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
			
				if ( child.adapter.getCount() != 0) {
					ArrayAdapter<KeyVal> adapter = (ArrayAdapter<KeyVal>) child.adapter;
					// child.value holds the selected key as an integer string, and a non-numeric
					// value throws here. A negative index means the key is not in the adapter, and
					// the button text is left unchanged.
					int intDefault = getDefaultFromAdapter(adapter,Integer.parseInt(child.value));
					if (intDefault>=0) btnSpinner.setText(adapter.getItem(intDefault).value);
					
					// setting group position and child position
					child.listener.setGroupPosition(groupPosition);
					child.listener.setChildPosition(childPosition);
					
					// The builder is rebuilt on each bind so it picks up the current adapter and
					// listener. Each click creates and shows a fresh dialog from it.
					final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DispatchDetailActivity.this).setTitle(child.label).setAdapter(adapter, child.listener); 
					
					btnSpinner.setOnClickListener(new android.view.View.OnClickListener () {
		
						@Override
						public void onClick(View v) {
							dialogBuilder.create().show();		
						}
						
					});
					
				} else {
					// With nothing to choose from, the picker button is disabled rather than
					// opening an empty dialog.
					btnSpinner.setEnabled(false);
				}

			} else if (child.action.equals("edittext")) {
				EditText etValue;
				// With TravelInfo, group 1 has two more rows ahead of these fields, so slot
				// message and tech note sit at children 9 and 10 instead of 7 and 8.
				if (CompatibilityManager.isFeaturePresent("TravelInfo")) {
					if (groupPosition == 1 && childPosition == 9) {
						
						if ( get("slotMsg") == null) {
							layout = mInflater.inflate(R.layout.dispatch_detail_row_et, parent, false);
							etValue = (EditText) layout.findViewById(R.id.etValue);
							put("slotMsg",etValue);
							put("convertViewSlotMsg",layout);

							// The text watcher is given the row's positions so edits are reported
							// against the right field. It is only set on first inflation.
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

				// Group 2 fields keep the same positions whatever the feature flags are.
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
					
					// ScheduleAttachments adds a group, which moves the signature group from 4 to
					// 5. When signature terms exist they take child 0, which pushes the signer
					// name from child 1 to child 2.
					if(isSigTermsExist){
						if (groupPosition == 5 && childPosition == 2) {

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
						if (groupPosition == 5 && childPosition == 1) {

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
				RadioButton radioNo = (RadioButton) layout.findViewById(	R.id.radioYes);
				if (child.value == "1") {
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

					if (groupPosition == 2 && childPosition == 3) {

						if ( get("followUpRequired") == null) {
							layout = mInflater.inflate(R.layout.dispatch_detail_row_cb, parent, false);
							CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBox1);
							put("followUpRequired",checkBox);
							put("convertViewFollowUpRequired",layout);
							setOnCheckedChangeListener(checkBox, child, groupPosition, childPosition);

						} else {
							CheckBox checkBox = (CheckBox) get("followUpRequired");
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
							CheckBox checkBox = (CheckBox) get("toBeInvoiced");
							layout = get("convertViewToBeInvoiced");
						}		
					}

			} else if (child.action.equals("textview")) {
				Log.d("FO", "child.action == textview");
				
				TextView tvValue;
				
				if (groupPosition == 0 && childPosition == 0) {
					if ( get("custName") == null) {
						layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
						tvValue = (TextView) layout.findViewById(R.id.tvValue);
						put("custName",tvValue);
						put("convertViewCustName",layout);
						// Text is set only on inflation, so a later change to child.value does not
						// reach a cached view.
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
						if (groupPosition == 6 && childPosition == 0){
							if ( get("problems") == null) {
								layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
								tvValue = (TextView) layout.findViewById(R.id.tvValue);
								put("problems",tvValue);
								put("convertViewProblems",layout);
								tvValue.setText(child.value);

							} else {
								layout = get("convertViewProblems");
								tvValue = (TextView) get("problems");

							}
						}
						if (groupPosition == 5 && childPosition == 0) {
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
							
							// Empty terms hide the text entirely; non-empty terms are drawn at a
							// small size of 9.
							if(child.value.equals("")){
								tvValue.setVisibility(View.GONE);
							} else {
								tvValue.setTextSize(9);
							}						
						}
				}else {
						if (groupPosition == 5 && childPosition == 0)
						{	
							if (get("problems") == null) {
								layout = mInflater.inflate(R.layout.dispatch_detail_row_tx, parent, false);
								tvValue = (TextView) layout.findViewById(R.id.tvValue);
								put("problems",tvValue);
								put("convertViewProblems",layout);
								tvValue.setText(child.value);

							} else {
								layout = get("convertViewProblems");
								tvValue = (TextView) get("problems");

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

					// The accessory arrow is hidden for rows with no click action or that ask for
					// it to be hidden.
					if (child.onclick == 0 || child.hideAccessory) {
						ImageView imgView = (ImageView) layout.findViewById(R.id.imageView1);
						imgView.setVisibility(View.GONE);
					}


			} else if (child.action == "techlist") {
				Log.d("FO", "child.action == techlist");

				String techName = "";
				
				Matcher m = pattern.matcher(child.value);
				
				if(m.find()){
					techLeadID = Integer.parseInt(m.group(1));
				}
				
				Log.d("FO","Tech IDs are " + child.value + " techLeadID = " + techLeadID);
				
				// "0" stands for no assigned technicians and leaves the text empty. Otherwise the
				// value is a comma-separated list of integer IDs.
				if (!"0".equals(child.value)) {
					StringTokenizer st = new StringTokenizer(child.value, ",");			
				    while (st.hasMoreTokens()) {
				    	int intToken = Integer.parseInt(st.nextToken());			    	
				    	
				    	// Names are joined with ", " and the lead technician is marked with a
				    	// trailing "*".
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
				// With the signature service, the image is loaded from files rather than from
				// child.raw. The empty-file marker means no signature, and the hint stays visible.
				if (CompatibilityManager.isFeaturePresent("SignatureService")) {
					ivImage.setImageBitmap(null);
					// The view width is only known after layout, so the first load waits for a
					// global layout pass and records the width in imageWidth.
					final ViewTreeObserver vto = ivImage.getViewTreeObserver();
					vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							imageWidth = ivImage.getWidth();
							Log.d("FO", "options.outWidth OnGlobalLayoutListener " + imageWidth);
							// The setImage flag makes only the first layout pass trigger a load
							// here. Later binds load directly through the check below.
							if (!setImage && !emptyFile.exists()) {
								setImage(ivImage);								
							}
							setImage = true;
						}
					});					
					Log.d("FO", "options.outWidth " + imageWidth);
					if (setImage) {
						setImage(ivImage);
					} 
					
					// The hint shows when the empty marker exists or when neither a temp nor a
					// saved signature file is present.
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
						// If the raw bytes do not decode to a bitmap, the image and hint are left
						// as they were.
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

				// Material rows are not cached because there is one per material line, so each
				// bind inflates a new view.
				layout = mInflater.inflate(R.layout.dispatch_material_row, parent, false);
				
				tvValue = (TextView) layout.findViewById(R.id.tvValue);
				tvValue.setText(child.value);
				TextView tvSaleAmt;
        		// The sale amount needs full access to the ViewSaleAmount right. Without it the
        		// amount block is made INVISIBLE, which keeps the row's spacing, while the total
        		// row below uses GONE.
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
				final int materialsGroupPosition = groupPosition;
				if (ACL.canOpenRight("ViewSaleAmount", ACL.ACLAccessRight.ACLFullAccess)) {
					NumberFormat nf = NumberFormat.getCurrencyInstance(DEFAULT_LOCALE);
					tvTotalSaleAmt.setText(nf.format(saleTotalAmount));
				} else {
					lnTotalSaleAmt.setVisibility(View.GONE);
				}

				// Add and Remove are offered only with write access and while canReactivate holds;
				// otherwise both buttons are hidden.
				if (hasWriteAccess == true && canReactivate == true) {
					btnAdd.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								// Request code 2 identifies the item picker result. The group
								// position and default warehouse go along so the chosen item can
								// be added to this materials group.
								Intent it = new Intent(getApplicationContext(), ItemDirectoryActivity.class);
								it.putExtra("forMaterials", true);
								it.putExtra("groupPosition",materialsGroupPosition);
								it.putExtra("defaultWarehouseID", defaultWarehouseID);
								 startActivityForResult(it, 2);
						}
					});
					
					btnRemove.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Without any materials a toast is shown instead of an empty selection
							// dialog.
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
				
				// Null or empty time leaves the previous text in place.
				if (child.value != null && !child.value.equals("")) {
					double time;
					try {
						// The value is decimal hours; 1.75 becomes hours 1 and minutes round(105 -
						// 60) = 45, shown as "1:45".
						time = Double.parseDouble(child.value);
						int hours = (int)time;
						long minutes = Math.round((time*60) - (hours * 60));						
						tvValue.setText(String.format("%d:%02d", hours,minutes));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}

				}
			} else if ("distance".equals(child.action)) {
				if (get("distance") == null) {
					layout = mInflater.inflate(R.layout.dispatch_detail_row_td, parent, false);
					HorizontalNumberPicker numberPicker = (HorizontalNumberPicker) layout.findViewById(R.id.numberPicker);
					put("distance",numberPicker);
					put("convertViewDistance",layout);
					// The number-change listener is attached once, on first inflation, like the
					// text watchers.
					setOnNumberChangedListener(numberPicker, child, groupPosition, childPosition);
				} else {
					HorizontalNumberPicker tvValue = (HorizontalNumberPicker) get("distance");
					layout = get("convertViewDistance");
				}
				
			} else if ("attachments".equals(child.action)){
		
				// One attachment row per attachment, so these are inflated fresh on every bind.
				layout = mInflater.inflate(R.layout.dispatch_detail_attachments_element_v2, parent, false);
				
				final TextView details = (TextView)layout.findViewById(R.id.details);
				
				details.setText(child.value);

			} else if ("attachments_buttons".equals(child.action)) {
				Button addImage, removeImage;
				// The buttons row is built and cached only when the user has write access. Without
				// it the row is hidden.
				if ( get("convertViewAttachmentsBtn") == null && hasWriteAccess) {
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
			
			// Any row layout that has a label shows child.label, or hides the label when it is
			// empty.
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
		
	};

	/**
	 * Carries the row's group and child position through the base listener, so a handler knows
	 * which row changed.
	 */
	abstract class RadioOnCheckedChangeListener 
	extends GenericOnCheckedChangedListener
	implements RadioGroup.OnCheckedChangeListener 
	{

		public RadioOnCheckedChangeListener(int groupPosition, int childPosition) {
			super(groupPosition, childPosition);
		}
		
	}
	
	/**
	 * Handles the Remove Materials dialog. Only the positive button acts; cancel relies on the
	 * dialog dismissing itself.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick( DialogInterface dialog, int clicked )
		{
			switch( clicked )
				{
				case DialogInterface.BUTTON_POSITIVE:
					AlertDialog alert = (AlertDialog) dialog;
					SparseBooleanArray sba = alert.getListView().getCheckedItemPositions();
					List <Integer> materialsToDelete = new ArrayList <Integer>();
					// Checked positions index both materialsOptions and materialsOptionsArray, so
					// the two must stay parallel. The ID at each checked index is collected for
					// removal.
					for (int i = 0; materialsOptions.length > i; i++){
						if(sba.get(i))
						materialsToDelete.add(Integer.valueOf(materialsOptionsArray[i]));
					}
					
				    // Runs even when nothing is checked, in which case it is passed an empty
				    // array.
				    new RemoveMaterials().execute( materialsToDelete.toArray(new Integer[materialsToDelete.size()]));
					break;
				}
		}
	}
	
	private AlertDialog removeMatsDialog;
	
	/**
	 * Labels for the removal dialog. When empty, Remove shows a toast instead of the dialog.
	 */
	protected CharSequence[] materialsOptions;
	private float saleTotalAmount;
	private int defaultWarehouseID;
	
	/**
	 * Width of the signature view, measured on the first layout pass; stays 0 until then.
	 */
	private int imageWidth = 0;
	
	/**
	 * Becomes true after the first layout pass, after which binds load the signature image
	 * immediately.
	 */
	private boolean setImage = false;
	
}
