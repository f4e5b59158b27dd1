/*
 * Shows one manufacturer's record, chosen by the "id" extra, as a title over a column of tappable
 * rows. onCreate reads that row from INVManufacturer and builds a list of DirectoryDetailAction
 * entries: the address with a geo: map link, then the contact, phones, fax, email and website.
 * Each optional entry is kept only when its value is non-empty. One row is inflated per entry into
 * the listViewActions layout, and each row stores its URI string in its view tag. A single shared
 * click listener opens that URI with an ACTION_VIEW intent. The cursor is closed once every row
 * has been built.
 */
package com.jalriza;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriza.serverdata.DataService;

import java.net.URLEncoder;
import java.util.ArrayList;

public class ManufacturerDirectoryDetailActivity extends BaseActivity {

	private LayoutInflater mInflater;
	
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.directory_detail);
	    
		mInflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		
		// The list screen passes the manufacturer's _id under this key.
		long _id = getIntent().getExtras().getLong("id");
		
		SQLiteDatabase db = DataService.getReadableDatabase();
		// The id is bound as a string argument; no ordering is given because at most one row is
		// expected.
		Cursor cursor = db.query("INVManufacturer", new String[] {"_id", "ManufactureName", "ContactName", "Address2",
				"City", "State", "PostalCode", "Phone1", "Phone2", "Website", "Email", "Fax"}, 
				"_id = ?", new String[] {"" + _id}, null, null, null);
		
		cursor.moveToFirst();
		
		// Logs every column name and value of the loaded row, for debugging.
		for(String col: cursor.getColumnNames()){
			Log.d("FO", col + ": " + cursor.getString(cursor.getColumnIndex(col)));
		}
		
		    TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			LinearLayout listViewActions = (LinearLayout) findViewById(R.id.listViewActions);
			
			tvTitle.setText(Util.getCleanedStringFromCursor(cursor, "ManufactureName"));
			
				ArrayList<DirectoryDetailAction> actions = new ArrayList<DirectoryDetailAction>();
	
				// The address entry has an empty label and is always added, even when the address
				// fields are blank.
				DirectoryDetailAction directionsAction = new DirectoryDetailAction();
				directionsAction.label = "";
				directionsAction.value = Util.getCleanedStringFromCursor(cursor, "ManufactureName") + "\n";
				directionsAction.value += Util.getCleanedStringFromCursor(cursor, "ContactName", "", "\n");
				directionsAction.value += Util.getCleanedStringFromCursor(cursor, "Address2", "", "\n");
				directionsAction.value += Util.getCleanedStringFromCursor(cursor, "City", "", ",");
				directionsAction.value += Util.getCleanedStringFromCursor(cursor, "State", " ", "");
				directionsAction.value += Util.getCleanedStringFromCursor(cursor, "PostalCode", " ", "");
				directionsAction.action = "Directions";	
				
				// Map query text: the address parts followed by the manufacturer name in
				// parentheses, which a geo: URI uses as the label for the searched place.
				String q = Util.getCleanedStringFromCursor(cursor, "Address2", "", ",");
				q += Util.getCleanedStringFromCursor(cursor, "City", "", ",");
				q += Util.getCleanedStringFromCursor(cursor, "State", " ", "");
				q += Util.getCleanedStringFromCursor(cursor, "PostalCode", " ", "");
				q += "(" + Util.getCleanedStringFromCursor(cursor, "ManufactureName") + ")"; 

				
				// geo:0,0 with a q parameter asks the map app to search for the text rather than
				// go to fixed coordinates. The single-argument URLEncoder.encode uses the platform
				// default charset and turns spaces into +.
				directionsAction.actionURL = "geo:0,0?q=" + URLEncoder.encode(q);
				actions.add(directionsAction);
					
				
				DirectoryDetailAction contactAction = new DirectoryDetailAction();
				contactAction.label =  "CONTACT";
				contactAction.value = Util.getCleanedStringFromCursor(cursor, "ContactName");
				contactAction.action = "Call Contact";				
				// This entry dials Phone1, the same number as the main-phone entry, and is shown
				// only when a contact name exists.
				contactAction.actionURL = "tel:" + Util.getCleanedStringFromCursor(cursor, "Phone1");
				// Each optional entry follows this pattern, so for example a manufacturer with no
				// fax gets no FAX row.
				if(contactAction.value.length() > 0)
					actions.add(contactAction);
				
				DirectoryDetailAction mainPhoneAction = new DirectoryDetailAction();
				mainPhoneAction.label =  "MAIN PHONE";
				mainPhoneAction.value = Util.getCleanedStringFromCursor(cursor, "Phone1");
				mainPhoneAction.action = "Call Main";
				mainPhoneAction.actionURL = "tel:" + mainPhoneAction.value;
				if(mainPhoneAction.value.length() > 0)
					actions.add(mainPhoneAction);
				
				DirectoryDetailAction faxAction = new DirectoryDetailAction();
				faxAction.label =  "FAX";
				faxAction.value = Util.getCleanedStringFromCursor(cursor, "Fax");
				faxAction.action = "Call Fax";
				faxAction.actionURL = "tel:" + faxAction.value;
				if(faxAction.value.length() > 0)
					actions.add(faxAction);
				
				DirectoryDetailAction altPhoneAction = new DirectoryDetailAction();
				altPhoneAction.label =  "ALT PHONE";
				altPhoneAction.value = Util.getCleanedStringFromCursor(cursor, "Phone2");
				altPhoneAction.action = "Call Alt";
				altPhoneAction.actionURL = "tel:" + altPhoneAction.value;
				if(altPhoneAction.value.length() > 0)
					actions.add(altPhoneAction);
				
				DirectoryDetailAction emailAction = new DirectoryDetailAction();
				emailAction.label =  "EMAIL";
				emailAction.value = Util.getCleanedStringFromCursor(cursor, "Email");
				emailAction.action = "Send Email";
				emailAction.actionURL = "mailto:" + emailAction.value;
				if(emailAction.value.length() > 0)
					actions.add(emailAction);
				
				DirectoryDetailAction websiteAction = new DirectoryDetailAction();
				websiteAction.label =  "WEBSITE";
				websiteAction.value = Util.getCleanedStringFromCursor(cursor, "Website");
				websiteAction.action = "Go to Site";
				// The stored website text is used as the URI as it stands, with nothing added.
				websiteAction.actionURL = websiteAction.value;
				if(websiteAction.value.length() > 0)
					actions.add(websiteAction);
				
				
				// One listener serves every row and reads the target URI from the tapped view's
				// tag.
				View.OnClickListener clickListener = new View.OnClickListener() {
					public void onClick(View v) 
					{
						Log.d("FO","In the onClick of the Listener ... ");
						if(v.getTag() != null)
						{
							String url = (String)v.getTag();
							// An empty URI does nothing, so a blank address string opens no app.
							if(url.length() == 0)
								return;
							
							Uri uri = Uri.parse(url);
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							
							try {
								startActivity(it);
							} catch (ActivityNotFoundException x) {
								// Raised when no installed app handles the URI's scheme; the user
								// sees a short message instead of a crash.
								Toast.makeText(ManufacturerDirectoryDetailActivity.this, R.string.No_application_assigned, Toast.LENGTH_SHORT).show();
							}
						}
					}
				};
				
				for(DirectoryDetailAction dda : actions){
					// Inflated without a parent; the layout params are supplied when the row is
					// added below.
					View v = mInflater.inflate(R.layout.directory_action_row, null);
					TextView tvLabel = (TextView)v.findViewById(R.id.tvLabel);
					TextView tvValue = (TextView)v.findViewById(R.id.tvValue);
					TextView tvActionLabel = (TextView)v.findViewById(R.id.tvActionLabel);
					
					tvLabel.setText(dda.label);
					tvValue.setText(dda.value);
					tvActionLabel.setText(dda.action);
					// The tag carries the URI the shared click listener opens.
					v.setTag(dda.actionURL);
					v.setClickable(true);
					v.setOnClickListener(clickListener);
					
					listViewActions.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
		
		// Closed only after every value has been read into the action entries.
		cursor.close();
	}
	
		
}
