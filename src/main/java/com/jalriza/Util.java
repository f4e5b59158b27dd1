/*
 * Static helpers shared across the app: reading cleaned strings and key/value arrays from SQLite
 * cursors, turning HTTP responses into strings, files or typed ServerExceptions, rewriting and
 * Base64-decoding files in chunks, converting JSON objects into ContentValues, and building the
 * technician list SQL from ACL schedule rights. The class keeps no state of its own, and several
 * methods read shared settings from Config and ACL. On a 500 reply, parseResponse hands the body
 * to tryParseErrorMessage, which tries parseErrorMessageFromXml and then HTML stripping, and
 * checks the resulting message with isMatch. The key/value builders move the cursor they are
 * given, so callers should not rely on its position afterwards.
 */
package com.jalriza;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalriza.common.ServerException;
import com.jalriza.common.ServerExceptionType;
import com.jalriza.serverdata.ACL;
import com.jalriza.serverdata.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.odata4j.repack.org.apache.commons.codec.binary.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Util {
	/**
	 * Reads a column from the cursor's current row; both SQL NULL and the literal text "null" come
	 * back as "", so callers never get null.
	 */
	public static String getCleanedStringFromCursor(Cursor c, String columnName) {
		String retVal = c.getString(c.getColumnIndex(columnName));
		if (retVal == null || retVal.equals("null"))
			retVal = "";
		return retVal;
	}
	/**
	 * Unlike the two-argument form, this checks for SQL NULL with isNull before reading, and adds
	 * returnPrefix only to a real value: "12" with prefix "#" gives "#12", while NULL or "null"
	 * give "" without the prefix.
	 */
	public static String getCleanedStringFromCursor(Cursor c, String columnName, String returnPrefix) {
		String retVal;
		if (c.isNull(c.getColumnIndex(columnName))) {
			retVal = "";
		}
		else {
			retVal = c.getString(c.getColumnIndex(columnName));
			if (retVal.equals("null"))
				retVal = "";
			else
				retVal = returnPrefix + retVal;
		}
		return retVal;
	}
	/**
	 * Same rule applied to both ends: the value "5" with prefix "(" and postfix ")" becomes "(5)",
	 * while NULL or "null" give "", so no empty brackets appear.
	 */
	public static String getCleanedStringFromCursor(Cursor c, String columnName, String prefix, String postfix) {
		String retVal;
		if (c.isNull(c.getColumnIndex(columnName))) {
			retVal = "";
		}
		else {
			retVal = c.getString(c.getColumnIndex(columnName));
			if (retVal.equals("null"))
				retVal = "";
			else
				retVal = prefix + retVal + postfix;
		}
		return retVal;
	}

	/**
	 * Turns a server reply into its body text or a ServerException. A missing entity counts as a
	 * session error. On a 500, the body is read first as JSON {error:{message}} and otherwise
	 * through tryParseErrorMessage. On a 200, the full body is returned, and network failures
	 * while reading map to timed-out or connection errors. Any other status drains the entity and
	 * returns response.toString(), not the body.
	 */
	public static String parseResponse(HttpResponse response) throws ServerException {
		int responseCode = response.getStatusLine().getStatusCode();
		if (response.getEntity() == null) {
			throw new ServerException(ServerExceptionType.SESSION_ERROR);
		}
		else if (responseCode == 500) {
			// Starts as "" so a failed read still reaches the parse steps below; an empty body
			// then ends as SERVER_ERROR with an empty message.
			String responseString = "";
			try {
				responseString = EntityUtils.toString(response.getEntity());
			} catch (IOException e) {
				e.printStackTrace();
			}
			String errorMsg;
			try {
				errorMsg = new JSONObject(responseString).getJSONObject("error").getString("message");
			}
			catch (JSONException e) {
				// The body is not JSON, so it goes to the XML parser, which itself falls back to
				// stripping HTML markup.
				Log.d("FO", "JSONException so it is XML");
				errorMsg = tryParseErrorMessage(responseString);
			}
			Log.d("FO", "Fail! Response is: " + errorMsg);
			// The class [[A-Z][0-9]\-] accepts only uppercase letters, digits and hyphens inside
			// the braces. DOTALL in isMatch lets the surrounding .* span line breaks, so the
			// phrase may sit anywhere in a multi-line message. A match becomes SESSION_ERROR; any
			// other message becomes SERVER_ERROR carrying the text.
			if (isMatch(errorMsg, ".*(Session \\{[[A-Z][0-9]\\-]*\\} could not be found).*")) {
				throw new ServerException(ServerExceptionType.SESSION_ERROR);
			}
			throw new ServerException(ServerExceptionType.SERVER_ERROR, errorMsg);
		}
		else if (responseCode == 200 || responseCode == 500) {
			// HTTP 200
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				// Copies the whole entity into memory; consumeContent then finishes the stream so
				// the connection is released.
				response.getEntity().writeTo(outputStream);
				response.getEntity().consumeContent();
				outputStream.close();
				return outputStream.toString();
			} catch (ConnectTimeoutException e) {
				throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
			} catch (SocketTimeoutException e) {
				throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
			} catch (SocketException e) {
				e.printStackTrace();
				throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
			} catch (IOException e) {
				e.printStackTrace();
				throw new ServerException(e.getMessage());
			}
		}
		else {
			try {
				// Drains the body so the connection is released even though the content is
				// dropped.
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response.toString();
		}
	}

	/**
	 * Writes the body of a 200 reply to destinationDir/fileName and returns that file. 401 becomes
	 * a session error, while 404 and 500 carry localized text from the app resources. Any other
	 * status drains the entity and returns null, so callers must check for null.
	 */
	public static File saveResponseToFile(HttpResponse response, File destinationDir, String fileName) throws ServerException {
		int responseCode = response.getStatusLine().getStatusCode();
		Context context = FieldOneApplication.getContext();
		Log.d("FO", String.format("Received file response: %d", responseCode));
		if (responseCode == 404) {
			throw new ServerException(context.getString(R.string.error_file_not_found));
		}
		else if (responseCode == 401) {
			throw new ServerException(ServerExceptionType.SESSION_ERROR);
		}
		else if (responseCode == 500) {
			throw new ServerException(context.getString(R.string.error_downloading_file));
		}
		else if (responseCode == 200) {
			File outputFile;
			try {
				// The result of mkdirs is not checked; if the directory is missing, the
				// FileOutputStream below fails and the IOException handler turns that into a
				// ServerException.
				destinationDir.mkdirs();
				outputFile = new File(destinationDir, fileName);
				// An existing file with the same name is truncated and overwritten.
				FileOutputStream outputStream = new FileOutputStream(outputFile);
				response.getEntity().writeTo(outputStream);
				response.getEntity().consumeContent();
				outputStream.close();
			} catch (ConnectTimeoutException e) {
				throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
			} catch (SocketTimeoutException e) {
				throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
			} catch (SocketException e) {
				e.printStackTrace();
				throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
			} catch (UnknownHostException e) {
				e.printStackTrace();
				throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
			} catch (IOException e) {
				e.printStackTrace();
				throw new ServerException(e.getMessage());
			}
			try {
				// Failures at this point are only logged, so the written file is still returned.
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return outputFile;
		}
		else {
			try {
				response.getEntity().consumeContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Copies the characters between offSetStart and offSetEnd of a UTF-8 file into another file,
	 * turning the two-character sequences \/, \r and \n into a slash, a carriage return and a
	 * newline. Offsets count characters, not bytes, because skipping and reading happen on the
	 * reader. A missing source or destination file is only logged; other I/O errors propagate.
	 */
	public static void getFileContentFromJSON(File source, File destination, int offSetStart, int offSetEnd) throws IOException {
		try {
			int BUFFER_SIZE = 99840;
			char[] buffer = new char[BUFFER_SIZE];
			FileInputStream fileInputStream = new FileInputStream(source);
			FileOutputStream fileOutputStream = new FileOutputStream(destination);
			InputStreamReader input = new InputStreamReader(fileInputStream, "UTF-8");
			OutputStreamWriter output = new OutputStreamWriter(fileOutputStream, "UTF-8");

			int cur = offSetStart;
			input.skip(offSetStart);
			int numRead;
			while (cur < offSetEnd) {
				// Shrinks the final buffer so the read stops near offSetEnd: with start 0 and end
				// 100000, the first pass reads up to 99840 chars and the next buffer holds 160.
				if (offSetEnd - cur < BUFFER_SIZE) {
					BUFFER_SIZE = offSetEnd - cur;
					buffer = new char[BUFFER_SIZE];
				}
				numRead = input.read(buffer);
				if (numRead < 0)
					break;
				cur += numRead;
				StringBuilder sb = new StringBuilder(BUFFER_SIZE+1).append(buffer, 0, numRead);
				// When a chunk ends on a backslash, one more char is read and kept in the same
				// string, so an escape split across two reads is still replaced; cur counts that
				// extra char too.
				if (buffer[numRead-1] == '\\') {//last char is escape
					cur += input.read(buffer, 0, 1);//read the escaped char too
					sb.append(buffer[0]);
				}
				String str = sb.toString();
				// replaceAll takes regexes, so each backslash is doubled: "\\\\/" matches the two
				// characters backslash and slash.
				str = str.replaceAll("\\\\/", "/");
				str = str.replaceAll("\\\\r", "\r");
				str = str.replaceAll("\\\\n", "\n");
				output.write(str);
			}
			input.close();
			output.close();
			fileInputStream.close();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Base64-decodes source into destination one buffer at a time; a missing file is only logged,
	 * and other I/O errors propagate.
	 */
	public static void decodeBase64File(File source, File destination) throws IOException {
		int BUFFER_SIZE = 4056;
		byte[] buffer = new byte[BUFFER_SIZE];
		try {
			FileInputStream fileInputStream = new FileInputStream(source);
			FileOutputStream fileOutputStream = new FileOutputStream(destination);
			int numRead;
			while ((numRead = fileInputStream.read(buffer, 0, BUFFER_SIZE)) >= 0) {
				// On a short read, the tail left over from the previous chunk is set to zero
				// bytes, because the whole buffer, not just numRead bytes, is passed to the
				// decoder.
				if (numRead < BUFFER_SIZE)
					Arrays.fill(buffer, numRead, BUFFER_SIZE, (byte) 0);
				byte[] decodedBuffer = Base64.decodeBase64(buffer);
				fileOutputStream.write(decodedBuffer);
			}
			fileInputStream.close();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Linear search that returns the first index of myInt, or -1 when the value is absent or the
	 * array is empty.
	 */
	public static int getArrayIndex(int[] myArray, int myInt)
	{
	    int ArraySize = Array.getLength(myArray);
	    int ret = -1;

	    for (int i=0; i<ArraySize; i++)
	    {
	        if (myArray[i] == myInt)
	        {
	            ret = i;
	            break;     // got it, no need to continue
	        }
	    }
	    return ret;
	}
	
	/**
	 * Puts delim only between items, so {"a","b","c"} with "," gives "a,b,c"; an empty array gives
	 * "" and a null item appears as "null". By contrast, join returns null for an empty array.
	 */
	public static String implode(String[] ary, String delim) {
	    String out = "";
	    for(int i=0; i<ary.length; i++) {
	        if(i!=0) { out += delim; }
	        out += ary[i];
	    }
	    return out;
	}
	
	/**
	 * List form of implode with the same results; an empty list gives "".
	 */
	public static String implode(List<String> ary, String delim) {
	    String out = "";
	    for(int i=0; i<ary.size(); i++) {
	        if(i!=0) { out += delim; }
	        out += ary.get(i);
	    }
	    return out;
	}
	
	/**
	 * Same result as getArrayIndex: the first matching index, or -1.
	 */
	public static int findElement(int[] nums, int element){
		for(int i=0;i<nums.length;i++)
			if(nums[i]==element)
				return i;
		return -1;
		}
	
    /**
     * Sets the ListView's height so every row fits at once, by measuring each adapter view and
     * adding their heights. One divider height is added per row, so 3 rows of 40px with 1px
     * dividers give 123. Does nothing when no adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView lv) {
        ListAdapter ladapter = lv.getAdapter();
        if (ladapter == null) {
            return;
        }

        int totalHeight = 0;
        // AT_MOST with the list's current width lets rows wrap as they would on screen; before the
        // list has been laid out, getWidth returns 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), android.view.View.MeasureSpec.AT_MOST);
        for (int i = 0; i < ladapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for each row, so no recycled
            // view affects the measurement.
            View listItem = ladapter.getView(i, null, lv);
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = lv.getLayoutParams();
        params.height = totalHeight + (lv.getDividerHeight() * (ladapter.getCount()));
        lv.setLayoutParams(params);
        lv.requestLayout();
    }    
	
	/**
	 * Builds one KeyVal per row from an int key column and a string value column, starting at the
	 * first row; the cursor ends up past the last row.
	 */
	public static KeyVal[] makeKeyValsFromCursor(Cursor c, String keyStr, String valStr) {
		KeyVal[] keyValObj = new KeyVal[c.getCount()];
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			keyValObj[i] = new KeyVal(c.getInt(c.getColumnIndex(keyStr)), c.getString(c.getColumnIndex(valStr)));
			c.moveToNext();            
		}
		return keyValObj;
	}
	
	/**
	 * Adds one leading entry (-1, firstPromptStr) before the rows, so index i+1 holds row i; 3
	 * rows give an array of 4.
	 */
	public static KeyVal[] makeKeyValsFromCursor(Cursor c, String keyStr, String valStr, String firstPromptStr) {
		KeyVal[] keyValObj = new KeyVal[c.getCount()+1];
		keyValObj[0] = new KeyVal(-1, firstPromptStr);
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			keyValObj[i+1] = new KeyVal(c.getInt(c.getColumnIndex(keyStr)), c.getString(c.getColumnIndex(valStr)));
			c.moveToNext();
		}
		return keyValObj;
	}
	
    public static TechKeyVal[] makeTechKeyValsFromCursor(Cursor c, String keyStr, String valStr, String isLeaderStr){
    	// Keeps every row, with its access flags filled in.
    	return makeTechKeyValsFromCursor(c,keyStr,valStr,isLeaderStr,false);    	
    }

    /**
     * Builds a TechKeyVal per row. Crew lead is set when the leader column is above zero. Both
     * read and write schedule access are set when the ACL grants full access or the row is
     * Config's employee id; read-only rights set read access alone. With excludeNoAccess, rows
     * without read access are skipped, so the result can be shorter than the cursor. The cursor is
     * moved back to its first row at the end.
     */
    public static TechKeyVal[] makeTechKeyValsFromCursor(Cursor c, String keyStr, String valStr, String isLeaderStr, boolean excludeNoAccess) {
    	List<TechKeyVal> keyValObj = new ArrayList<TechKeyVal>();
    	c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			boolean crewLead = c.getInt(c.getColumnIndex(isLeaderStr)) > 0;

			boolean scheduleReadAccess = false;
			boolean scheduleWriteAccess = false;
			int employeeID = c.getInt(c.getColumnIndex(keyStr));
			ACL.ACLAccessRight scheduleRight = ACL.getScheduleRight(String.valueOf(employeeID));

			if (scheduleRight.equals(ACL.ACLAccessRight.ACLFullAccess) || employeeID == Config.getEmployeeId()) {
				scheduleWriteAccess = true;
				scheduleReadAccess = true;
			}
			else if (scheduleRight.equals(ACL.ACLAccessRight.ACLReadOnly)) {
				scheduleReadAccess = true;
			}

			// Reduces to keeping the row unless exclusion is on and read access is missing.
			if (!excludeNoAccess || (excludeNoAccess && scheduleReadAccess))
				keyValObj.add(new TechKeyVal(c.getInt(c.getColumnIndex(keyStr)), c.getString(c.getColumnIndex(valStr)), crewLead, scheduleWriteAccess, scheduleReadAccess));
			
			c.moveToNext();
		}
		c.moveToFirst();
		return keyValObj.toArray(new TechKeyVal[keyValObj.size()]);
	}

	/**
	 * Copies each JSON field into ContentValues as a string. __metadata is skipped,
	 * membershipIdField is stored under _id, the text "null" becomes SQL NULL, and fields named in
	 * Config.blobFields are Base64-decoded to bytes. A field that throws JSONException is left out
	 * without notice. Example: {"Id":"7","Note":"null"} with membershipIdField "Id" gives _id=7
	 * and Note=NULL.
	 */
	public static ContentValues jsonToContentValues(JSONObject j, String membershipIdField) {
		ContentValues cv = new ContentValues();
		JSONArray names = j.names();
		
		for (int i = 0; i < names.length(); i++) {
			try {
				String key = names.getString(i);
				// binarySearch below needs a sorted array, so the shared array is sorted in place
				// on every pass.
				Arrays.sort(Config.blobFields);//Just to be sure
				
				if (key.equals("__metadata")) {
					continue;
				}
				else if (key.equals(membershipIdField)) {
					cv.put("_id", j.getString(key));
				}
				else if ("null".equals(j.getString(key))) { 
					cv.putNull(key);
				}
				else if(Config.blobFields != null && Arrays.binarySearch(Config.blobFields, key) >=0){
					cv.put(key, Base64.decodeBase64(j.getString(key)));
				}
				else {
					cv.put(key, j.getString(key));
				}
			} catch (JSONException e) {
			}
		}
		return cv;
	}

	/**
	 * Keeps only two fields: membershipIdField stored as _id, and idField under its own name;
	 * every other field, including __metadata, is dropped.
	 */
	public static ContentValues jsonToContentValues(JSONObject j, String membershipIdField, String idField) {
		ContentValues cv = new ContentValues();
		JSONArray names = j.names();

		for (int i = 0; i < names.length(); i++) {
			try {
				String key = names.getString(i);
				Arrays.sort(Config.blobFields);//Just to be sure

				if (key.equals("__metadata")) {
					continue;
				}
				else if (key.equals(membershipIdField)) {
					cv.put("_id", j.getString(key));
				}
				else if (key.equals(idField)) {
					cv.put(idField , j.getString(key));
				}
			} catch (JSONException e) {
			}
		}
		return cv;
	}
	/**
	 * A null element matches a null entry, and equals is used otherwise; an empty array gives
	 * false.
	 */
	public static boolean stringArrayContains(String[] strArray, String element) {
		boolean isContained = false;
		for (String curElement : strArray) {
			if (curElement == null ? element == null : curElement.equals(element)) {
				isContained = true;
				break;
			}
		}
		return isContained;
	}

	/**
	 * True only when an active network exists and is connected or connecting; any failure reaching
	 * the service is logged and treated as offline.
	 */
	public static boolean checkInternetConnection(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnectedOrConnecting()) {
				return true;
			}
		} catch (Exception e) {
			Log.e("FO", "Cannot access ConnectivityManager", e);
		}
		return false;
	}

	/**
	 * Returns null for an empty array, unlike implode; {"a","b"} with ", " gives "a, b".
	 */
	public static String join(String[] s, String glue) {
		int k = s.length;
		if (k == 0)
			return null;
		StringBuilder out = new StringBuilder();
		out.append(s[0]);
		for (int x = 1; x < k; ++x)
			out.append(glue).append(s[x]);
		return out.toString();
	}

	/**
	 * Booleans print as true and false, so {true,false} with "," gives "true,false"; an empty
	 * array gives null.
	 */
	public static String join(boolean[] s, String glue) {
		int k = s.length;
		if (k == 0)
			return null;
		StringBuilder out = new StringBuilder();
		out.append(s[0]);
		for (int x = 1; x < k; ++x)
			out.append(glue).append(s[x]);
		return out.toString();
	}

	/**
	 * Non-admins see only the employees whose schedule right is above positionToClose: 2 normally,
	 * or 1 when read-only rights are shown too. For example, rights {5:3, 7:2} with showReadOnly
	 * give "AND _id IN (5,7) ". When no id qualifies and there is no own access, "AND 0 " is
	 * added, so no employee is returned.
	 */
	public static String buildTechFilterSQL(boolean hasOwnScheduleAccess, boolean showReadOnly) {
		StringBuilder sBuilder = new StringBuilder();
			int positionToClose = 2;
		if (showReadOnly)
			positionToClose = 1;

		sBuilder.append("SELECT _id, EmpName, EmpCallName, IsTech, IsCrewLeader FROM EMPEmployeeCF ");
		sBuilder.append(" WHERE IsActive = 1 AND IsTech = 1 ");
		// Admins get no id filter and see every active technician.
		if (!ACL.isAdmin()) {
			boolean firstSwitch = true;
			boolean bUseMultiRankSwitch = false;
			Map<String, Integer> scheduleRights = ACL.getScheduleRightsMap();
			for (String curKey : scheduleRights.keySet()) {
				// Map iteration order sets the order of ids in the IN list; entries with a null
				// right are skipped.
				if ((scheduleRights.get(curKey) != null) && scheduleRights.get(curKey).intValue() > positionToClose) {
					//Add open paren if needed otherwise add comma
					sBuilder.append((firstSwitch?"AND _id IN (":",")).append(curKey);
					firstSwitch = false;
					bUseMultiRankSwitch = true;
				}
			}
			if (hasOwnScheduleAccess == true) {
				// The own id is appended even when it is already in the rights map, so it may
				// appear twice, which IN accepts.
				sBuilder.append((firstSwitch?"AND _id IN (":",")).append(Config.getEmployeeId());
				bUseMultiRankSwitch = true;
			}
			// The parenthesis is closed only when at least one id was appended, which keeps the
			// SQL balanced; with no id, no employee matches.
			if (bUseMultiRankSwitch)
				sBuilder.append(") ");
			else
				sBuilder.append("AND 0 ");
		}
		// The spaces around each fragment keep the pieces apart however the branches combine.
		sBuilder.append(" ORDER BY IsCrewLeader DESC, EmpCallName ");
		Log.d("FO", "THE SQL is = " + sBuilder.toString());
		return sBuilder.toString();
	}

	/**
	 * Replaces & first, so the entities added for < and > are not escaped again: "a<b&c" becomes
	 * "a&lt;b&amp;c".
	 */
	public static String insertEscapeChars(String string){
		string = string.replace("&", "&amp;");
		string = string.replace("<", "&lt;");
		string = string.replace(">", "&gt;");
		return string;
	}

	/**
	 * Reads the body line by line and joins the lines without newlines, so "a\nb" comes back as
	 * "ab". Decoding uses the platform default charset, and read errors are logged and return
	 * whatever was read so far.
	 */
	public static String parseHttpResponseToString(HttpResponse httpResponse) {
		 StringBuilder stringBuilder = new StringBuilder();
		 String line;
		 try {
			 InputStream inputStream = httpResponse.getEntity().getContent();
			 BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));

			 while ((line = r.readLine()) != null) {
				 stringBuilder.append(line);
			 }
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} 

		 return stringBuilder.toString();
	 }

	/**
	 * Walks the XML and returns the last text seen inside a message element, matched by local name
	 * because the parser is namespace-aware. Returns "" when there is no such element; on a parse
	 * error, any text found before the error is kept.
	 */
	public static String parseErrorMessageFromXml(String message){
		boolean bMessage = false;
		String retVal = "";
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(message));

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG && "message".equals(xpp.getName())){
					bMessage = true;
				} else if(eventType == XmlPullParser.END_TAG && "message".equals(xpp.getName())){
					bMessage = false;
				} else if(eventType == XmlPullParser.TEXT && bMessage){
					retVal = xpp.getText();
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Null or empty input is returned unchanged; otherwise the XML message is tried first and, if
	 * that is empty, the input with its HTML markup removed.
	 */
	public static String tryParseErrorMessage(String message) {
		if (message != null && !message.equals("")) {
			String errorMsg = parseErrorMessageFromXml(message);
			if (errorMsg.equals(""))
				errorMsg = Html.fromHtml(message).toString();
			message = errorMsg;
		}
		return message;
	}

	/**
	 * 
	 * @param sText
	 *            - the text to be tested
	 * @param sRegex
	 *            - the regualr expression to use as the pattern
	 *            
	 * @description - this will test if the regular expression is a match for the text
	 * 
	 *                if sText is null or invalid the method will return false;
	 * @return true if the whole text matches the expression
	 */
	public static boolean isMatch(String sText, String sRegex) {
		boolean bRetval = false;
		try {
			//Compile the regular expression with the dot-all flag
			Pattern patt = Pattern.compile(sRegex, java.util.regex.Pattern.DOTALL);
			Matcher matcher = patt.matcher(sText);
			bRetval = matcher.matches();
		} catch (RuntimeException e) {//If the regular expression is invalid this will crash the app
		}
		return bRetval;
	}

	/**
	 * Sets seconds and milliseconds to zero on a Calendar in the default time zone, so
	 * 10:15:42.300 becomes 10:15:00.000; null stays null and arg itself is not changed.
	 */
	public static Date clearDate(Date arg) {
		Date retVal = null;
		if (arg != null) {
			Calendar c = Calendar.getInstance();
			c.setTime(arg);
			//Clear seconds and milliseconds
			c.clear(java.util.Calendar.SECOND);
			c.clear(java.util.Calendar.MILLISECOND);
			retVal = c.getTime();
		}
		return retVal;
	}

	/**
	 * Reads the debuggable flag from the app's own ApplicationInfo; if the package is not found,
	 * the result stays false.
	 */
	public static boolean isDebuggable(Context ctx){
		boolean debuggable = false;
		PackageManager pm = ctx.getPackageManager();
		try{
			ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
			debuggable = (0 != (appinfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE ));
		}catch(PackageManager.NameNotFoundException e){
			/*debuggable variable will remain false */
		}
		return debuggable;
	}

	/**
	 * Reads the stream to its end into memory. The buffer holds at least 1024 bytes, or more when
	 * available() reports more. The stream is left open for the caller.
	 */
	public static byte[] inputStreamToByteArray(InputStream is) throws IOException{
	    ByteArrayOutputStream bo = new ByteArrayOutputStream();
	    byte[] b = new byte[Math.max(is.available(), 1024)];
	    while (true) {
	        int r = is.read(b,0,b.length);
	        if (r == -1) break;
	        bo.write(b, 0, r);
	    }
	    bo.flush();
	    byte[] ret = bo.toByteArray();
	    bo.close();
	    return ret;
	}

	/**
	 * Dismisses only a non-null dialog that is showing, and logs rather than throws if dismiss
	 * fails.
	 */
	public static void safeDismissDialog(ProgressDialog dialog){
		if (dialog != null) {
			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					Log.w("FO", "Error when trying to dismiss dialog", e);
				}
			}
		}
	}
	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageAvailable() {
	    // Only MEDIA_MOUNTED gives true; a read-only mount sets the available flag but still
	    // returns false, because both flags are required.
	    String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    } else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	        mExternalStorageAvailable = mExternalStorageWriteable = false;
	    }
	    return (mExternalStorageAvailable && mExternalStorageWriteable);
	}
}
