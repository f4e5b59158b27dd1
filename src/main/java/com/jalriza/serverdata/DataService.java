/*
 * Keeps a local SQLite copy of server data in step with a remote server that is reached over
 * JSON-RPC at /JSON and over OData feeds under /odata/... . Login, logout and other server calls
 * go through JSONPost and postPage. Table reads go through OData2JSON and executeGetRequest on one
 * shared HttpClient. Local edits go back as Atom XML from buildXMLData through putToServer,
 * postToServer and deleteToServer. All of these read server, port, credentials and the session id
 * from the static Config, and most of them react to a session error by calling logBackIn once and
 * repeating the request once. The single DatabaseHelper owns the database file. Its onCreate
 * builds the bookkeeping tables, and createDBContent builds the data tables from server metadata.
 */
package com.jalriza.serverdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.jalriza.CustomCursorWrapper;
import com.jalriza.DBUtil;
import com.jalriza.FieldOneApplication;
import com.jalriza.FileUtil;
import com.jalriza.LoginActivity;
import com.jalriza.R;
import com.jalriza.Util;
import com.jalriza.common.DatabaseCreationException;
import com.jalriza.common.ServerException;
import com.jalriza.common.ServerExceptionType;
import com.jalriza.common.SessionAuthenticationBehavior;
import com.jalriza.compatibility.CompatibilityManager;
import com.jalriza.compatibility.ServerFeature;
import com.jalriza.controller.workorder.WorkOrderValidationHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.sun.jersey.core.util.ReaderWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.core4j.Func1;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.odata4j.consumer.ODataConsumer;
import org.odata4j.consumer.behaviors.OClientBehavior;
import org.odata4j.jersey.consumer.ODataJerseyConsumer;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.repack.org.apache.commons.codec.binary.Base64;

/**
 * Guice binds this class as a singleton, so every injected user shares the instance field db.
 * Almost everything else is static and reads Config, so the static methods can be called without
 * an instance.
 */
@Singleton public class DataService extends BaseExample {

    /**
     * Service name written into the Atom category term for tables listed in MISC_ITEMS;
     * serviceNameByTableName picks between this and WORK_ORDER_SERVICE.
     */
    protected static final String MISC_SERVICE = "MiscService";

    /**
     * Default service name in the Atom category term; serviceNameByTableName uses it for every
     * table that is not in MISC_ITEMS, lookup tables included.
     */
    protected static final String WORK_ORDER_SERVICE = "WorkOrderService";

    /**
     * putToServer and deleteToServer match the parsed error message against this pattern and raise
     * RECORD_NOT_EXIST instead of a plain SERVER_ERROR. Three messages count: a missing record ID,
     * a timestamp or identity column update, and a record modified elsewhere. The leading and
     * trailing wildcards let the match sit anywhere inside the message.
     */
    public static final String ACCESS_TO_NONEXISTENT_RECORD_PATTERN
            = "^.*((No Record found with ID: \\d*)"
            + "|(Cannot update a timestamp column\\.[.\\s]*Cannot update identity column '\\w*'\\.)"
            + "|(This record has been modified by a different user, or has been changed outside of the current screen since you have last opened this record\\.[.\\\\s]*)).*$";

    /**
     * postToServer turns a failed POST whose error message matches this into DATA_DUPLICATION, so
     * callers can tell a uniqueness clash apart from other server errors.
     */
    public static final String DATA_DUPLICATION_PATTERN = "^The field '.*' must be unique throughout the company file.\\s*.*";

    /**
     * The class inside the braces is the union of A-Z, 0-9 and '-', so it matches upper-case IDs
     * such as "Session {1A2B-3C4D} could not be found". The same text with lower-case letters in
     * the ID does not match. putToServer, postToServer, deleteToServer and fillSchemasList use it
     * to detect an expired session.
     */
    public static final String SESSION_ERROR_PATTERN = ".*(Session \\{[[A-Z][0-9]\\-]*\\} could not be found).*";

    /**
     * Timestamp format for Atom updated elements and for the CheckDate in validateAgreement. The
     * 'Z' is a literal character and no time zone is set on this formatter, so the device's
     * default zone supplies the clock time.
     */
    static final SimpleDateFormat sdf_server = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Set lazily from the shared DatabaseHelper by checkFileLogin, readUserData and checkDatabase.
     * writeUserData uses it without that check, so one of those must have run first.
     */
    private SQLiteDatabase db;

    /**
     * Passed to SQLiteOpenHelper. onUpgrade only logs, so raising this number runs no migration
     * and leaves the schema as it is.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Key material for the DES cipher in checkFileLogin and writeUserData. Both must use the same
     * phrase, or stored passwords stop matching and offline login fails.
     */
    private String secretKeyphrase = "Field One Secret Pass";

    /**
     * Created on first use by getClient and then reused by every executeGetRequest call. postPage,
     * putToServer, postToServer, deleteToServer, uploadFile and downloadFile build their own
     * clients instead.
     */
    protected static HttpClient HTTP_CLIENT;

    /**
     * Path prefixes appended to getUrlPrefixNoAuth. urlPrefixByTableName picks one per table, and
     * createDBContent builds one OData consumer per prefix.
     */
    protected static String LOOKUP_URL_PREFIX = "/odata/lookup";
    protected static String WORK_ORDER_URL_PREFIX = "/odata/workorder";
    protected static String AR_URL_PREFIX = "/odata/ar";
    protected static String INVENTORY_URL_PREFIX = "/odata/inventory";
    protected static String MISC_URL_PREFIX = "/odata/misc";

    /**
     * Tables created from lookup metadata and, unlike the other groups, filled with rows during
     * database creation. "SVCSchedSubStatus" is listed twice; only contains() is ever applied to
     * these lists, so the repeat changes nothing.
     */
    protected static String[] LOOKUP_ITEMS = new String[] {
    	"ARCustomer", "ARCustSite", "ARCustSiteLink", "ARCustSiteResident", "ARContactCF", "INVVendor",
    	"INVManufacturer", "ARCustEquip", "INVPartsCF", "INVPartCatagory", "INVPartSubCatagory", "SVCPriority",
    	"SVCRepairCode", "SVCProblemCode", "SVCSchedSubStatus", "INVWarehouse", "INVUnitMeasure", "EMPEmployeeCF",
    	"EMPLocation", "MICCompanyPref", "SVCSchedSubStatus", "ARContact"
    };

    /**
     * Work-order tables. createDBContent creates them empty from metadata, and later calls such as
     * refreshDispatch fill them. urlPrefixByTableName maps these names to WORK_ORDER_URL_PREFIX.
     */
    protected static String[] WORK_ORDER_ITEMS = new String[] {
    	"ESchedBoard", "ESvcOrderTrans", "ESvcPurRequisition", "ESvcPurRequisitionParts", "RSvcOrderHistory",
    	"RSvcOrderProblems", "EOrderType"
    };

    protected static String[] AR_ITEMS = new String[] {
    	"ESiteResident"
    };

    protected static String[] INVENTORY_ITEMS = new String[] {
    	"EParts"
    };

    protected static String[] MISC_ITEMS = new String[] {
    	"EFileLink"
    };

    /**
     * Page size for the ESchedBoard request loop in refreshDispatch. A page shorter than this ends
     * the loop.
     */
    private static final int DISPATCH_REQUEST_COUNT = 45;

    /**
     * Attempts allowed for the $count request of each lookup table during creation. Only timeouts
     * are retried; executeGetRequest throws other connection errors at once.
     */
    private static final int INITIAL_SYNC_REQUEST_RETRY_COUNT = 4;

    /**
     * Primary part of the progress shown to the login screen. onCreate sets it to 0, and
     * checkDatabase and checkFileLogin set it to 100.
     */
    private static int currentProgress = 0;
    
    /**
     * Part of the progress that createFromConsumer adds while lookup rows are loading.
     * getCurrentProgress reports the sum of both fields.
     */
    private static int currentSecondaryProgress = 0;

    public void connect(Context c) {
    }

    /**
     * The injected Context is not stored. Every context used here comes from
     * FieldOneApplication.getContext().
     */
    @Inject
    public DataService(Context c) {
    }

    public static String getUrlPrefix() {
        return "http://" + Config.getDbFile() + "%5C" + Config.getUserName().toLowerCase() + ":"
                + Config.getPassword() + "@" + Config.getServer() + ":" + Config.getPort();
    }

    /**
     * Base of every JSON and OData URL in this class. The session is carried in a "sessionid"
     * header, so the credentials are left out of the URL.
     */
    public static String getUrlPrefixNoAuth() {
        return "http://" + Config.getServer() + ":" + Config.getPort();
    }

    /**
     * The same name feeds the SQLiteOpenHelper constructor, deleteDatabase and the SD-card copies,
     * so the database file follows whatever Config.getDbFile returns at that moment.
     */
    public static String getDatabaseName() {
        return Config.getDbFile() + ".db";
    }

    public static Context getContext() {
    	return FieldOneApplication.getContext();
    }

    /**
     *
     * @return instance of HttpClient that handles SSL/https connections
     */
    public static HttpClient getClient() {
		// Lazy creation with no locking, so the first calls from two threads could each build a
		// client before one of them is kept. Later calls get the stored client.
		if (null == HTTP_CLIENT) {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf-8");
			// With expect-continue off, request bodies are sent at once instead of after waiting
			// for an interim 100 response.
			params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

			SchemeRegistry http_registry = new SchemeRegistry();
			http_registry.register(new Scheme("http",
					PlainSocketFactory.getSocketFactory(), 80));
			SSLSocketFactory sslSocketFactory = SSLSocketFactory
					.getSocketFactory();
			// Registers both plain HTTP on port 80 and HTTPS on port 443. HTTPS uses the platform
			// socket factory with the browser-compatible host name rule, which accepts wildcard
			// certificates.
			sslSocketFactory
					.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			http_registry.register(new Scheme("https", sslSocketFactory, 443));
			// 8 s to connect and 18 s of read inactivity. A timeout surfaces in executeGetRequest
			// as ConnectTimeoutException or SocketTimeoutException and is retried there.
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(params,
					timeoutConnection);
			int timeoutSocket = 18000;
			HttpConnectionParams.setSoTimeout(params, timeoutSocket);
			// The thread-safe pool lets the one shared client serve requests from several threads
			// at the same time.
			ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(
					params, http_registry);
			HTTP_CLIENT = new DefaultHttpClient(mgr, params);
		}
		return HTTP_CLIENT;
	}

    public static void resetCurrentProgress() {
    	currentProgress = 0;
    	currentSecondaryProgress = 0;
    }

    /**
     * During lookup loading currentProgress is 0, so this is the secondary value alone. For
     * example, 0 plus 58 reports 58. When checkDatabase ends it sets 100 and 0, so the result is
     * 100.
     */
    public static int getCurrentProgress() {
    	return currentProgress + currentSecondaryProgress;
    }

    /**
     * Записывает в базу информацию об изменении записи
     * @param db
     * @param table имя таблицы, над которой проведена операция
     * @param recordId ID записи, вызвавшей событие
     * @param changeType тип события (insert, update, delete)
     * @return
     */
    private static long recordChange ( SQLiteDatabase db, String table, long recordId, String changeType ) {
    	// db_changes has UNIQUE(table_name, change_type, record_id) ON CONFLICT IGNORE. A second
    	// update of the same record adds no row and keeps the first date_added. date_added is
    	// local time without a zone suffix. refreshDispatch reads record_id to leave records with
    	// pending changes alone.
    	ContentValues cv = new ContentValues();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    	String date_added = sdf.format( new Date() );
    	cv.put("table_name", table );
    	cv.put("change_type",  changeType);
    	cv.put("record_id", recordId );
    	cv.put("date_added", date_added );
    	return db.insert("db_changes", null, cv);
    }

    /**
     * Записывает в базу информацию о вставке записи {@link DataService#recordChange(SQLiteDatabase, String, long, String)}
     * @param db
     * @param table имя таблицы, над которой проведена операция
     * @param recordId ID записи(вставленной или измененной), вызвавшей событие
     */
    public static long recordInsert ( SQLiteDatabase db, String table, long recordId ) {
    	// The only wrapper that hands the db.insert result back to the caller; recordUpdate and
    	// recordDelete drop it.
    	return recordChange( db, table, recordId, "insert" );
    }

    /**
     * Записывает в базу информацию об изменении записи {@link DataService#recordChange(SQLiteDatabase, String, long, String)}
     * @param db
     * @param table имя таблицы, над которой проведена операция
     * @param recordId ID записи(вставленной или измененной), вызвавшей событие
     */
    public static void recordUpdate ( SQLiteDatabase db, String table, long recordId ) {
    	recordChange( db, table, recordId, "update" );
    }

    /**
     * Записывает в базу информацию об удалении записи {@link DataService#recordChange(SQLiteDatabase, String, long, String)}
     * @param db
     * @param table имя таблицы, над которой проведена операция
     * @param recordId ID записи, вызвавшей событие
     */
    public static void recordDelete ( SQLiteDatabase db, String table, long recordId ) {
    	recordChange( db, table, recordId, "delete" );
    }

    /**
     * Исполняет запрос к серверу по протоколу JSON и возвращает результат запроса
     * @param method
     * @param params
     * @param relogin - заново логиниться на сервере, если сервер вернул ошибку сессии
     * @return результат запроса
     * @throws IOException
     * @throws ServerException
     * @throws JSONException
     */
    public static JSONObject JSONPost(String method, JSONObject params, boolean relogin) throws IOException, ServerException, JSONException {
    	// Uses an 8000 ms connect timeout, which the overload below turns into an 18000 ms read
    	// timeout.
    	return JSONPost(method, params, 8000, relogin);
    }
    /**
     * Sends a JSON-RPC 2.0 envelope whose "id" member carries the session ID rather than a request
     * counter. The read timeout is always the connect timeout plus 10000 ms.
     */
    public static JSONObject JSONPost(String method, JSONObject params, int timeoutConnection, boolean relogin)
    		throws IOException, ServerException, JSONException {
        
    	try {
            JSONObject dataObj = new JSONObject();

            dataObj.put("jsonrpc", "2.0");
            dataObj.put("id", Config.getSessionId());
            dataObj.put("method", method);
            dataObj.put("params", params);

            // The whole params object is hidden from the log whenever it has a "Password" key, so
            // login calls never print credentials.
            Log.d("FO", "URL = " + getUrlPrefixNoAuth() + "/JSON Method = " + method + " Params = "
            		+ (params.has("Password") ? "<hidden>" : params.toString()));

            String ret = null;
            
            try {
				ret = postPage(getUrlPrefixNoAuth() + "/JSON",dataObj.toString(), timeoutConnection, timeoutConnection + 10000);
			
	            Log.d("FO", "In JSONPost with postPage response = " + ret);
            } catch (ServerException e) {
            	// Login and logout call this with relogin false, so logBackIn, which itself calls
            	// JSONPost, cannot start a relogin loop. If logBackIn returns false, ret stays
            	// null and the method returns null, so callers must expect null.
            	if (relogin && e.getType().equals(ServerExceptionType.SESSION_ERROR)) {
            		Log.d("FO", "Server error - trying to re-login.");
            		if (logBackIn(false)) {
            			// The envelope still holds the old session ID, so "id" is replaced before
            			// the one repeat request is serialized.
            			dataObj.put("id", Config.getSessionId());
            			ret = postPage(getUrlPrefixNoAuth() + "/JSON",dataObj.toString(), timeoutConnection, timeoutConnection + 10000);
            		}
                } else {
                	throw e;
                }
            }

            JSONObject retJSON = null;
            if ( ret == null ) return null;
            retJSON = new JSONObject(ret);
            Log.d("FO", "retJSON=" + retJSON.toString(5) );
            
            return retJSON;
        } catch (JSONException e) {
            e.printStackTrace();
            
            throw e;
        } catch (IOException e) {
        	e.printStackTrace();
            
        	throw e;
        } catch (ServerException e) {
        	e.printStackTrace();
            
        	throw e;
        }
    }

    /**
     * Отправляет POST-запрос и возвращает текст ответа
     * @param url
     * @param postData
     * @param timeoutConnection
     * @param timeoutSocket
     */
    public static String postPage(String url, String postData, int timeoutConnection, int timeoutSocket) throws IOException, ServerException {
       // Builds a new DefaultHttpClient on every call with the given timeouts, so JSON calls never
       // share the pooled client from getClient.
       String returnString;
       HttpParams httpParameters = new BasicHttpParams();
       HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
       HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
       DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
       HttpContext localContext = new BasicHttpContext();

       Log.d("FO", "HttpPost URL = " + url);
       HttpPost httpPost = new HttpPost(url);
       StringEntity tmp = null;
       HttpResponse response;

       try {
           tmp = new StringEntity(postData, "UTF-8");
       } catch (java.nio.charset.UnsupportedCharsetException e) {
           System.out.println("HTTPHelp : UnsupportedEncodingException : " + e);
       }

       httpPost.setEntity(tmp);

       // Util.parseResponse turns the response into a string and can throw ServerException, for
       // example the SESSION_ERROR that JSONPost looks for. Network failures become typed
       // ServerExceptions: timeouts become CONNECTION_TIMED_OUT, and socket or DNS errors become
       // CONNECTION_ERROR. IOException has to stay the last catch, because it is the supertype of
       // the specific ones before it.
       try {
           response = httpClient.execute(httpPost,localContext);
           returnString = Util.parseResponse(response);
       } catch (IllegalArgumentException e) {
           Log.e("FO", "IllegalArgumentException: " + e.toString(), e);
           System.out.println("HTTPHelp : IOException : " + e);
           throw e;
       } catch (ConnectTimeoutException e) {
		   e.printStackTrace();
		   throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
       } catch (SocketTimeoutException e) {
		   e.printStackTrace();
		   throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
       } catch (SocketException e) {
           e.printStackTrace();
           throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
       } catch (UnknownHostException e) {
           e.printStackTrace();
           throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
       }  catch (IOException e) {
           Log.e("FO", "IOException: " + e.toString(), e);
           System.out.println("HTTPHelp : IOException : " + e);
           throw e;
       }

       Log.d("FO", "Post Response: " + response.toString());

       return returnString;

    }

    /**
     * Config's session ID is cleared whether or not the server answered. The result is true only
     * when the logout call returned a reply.
     */
    public boolean logout() {
        JSONObject params = new JSONObject();
        JSONObject ret = null;
        boolean result = false;

        try {
            ret = JSONPost("LoginManager.Logout", params, false);
            params.put("SessionID", Config.getSessionId());
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }

        Config.setSessionId(null);

        if (ret != null)
            result = true;

    	return result;
    }

    /**
     * Logs in again with the stored credentials and stores the new session ID in Config, so later
     * requests and retries pick it up. With silent true a ServerException gives false; with silent
     * false it is rethrown after being logged. IO and JSON failures always give false.
     */
    public static boolean logBackIn(boolean silent) throws ServerException {
        JSONObject result;
        AppData appData;

        try {
            JSONObject params = new JSONObject();
            params.put("UserName", Config.getUserName());
            params.put("Password", Config.getPassword());
            params.put("DBName", Config.getDbFile());

            // Login options as CRLF-separated key=value lines. checkLogin sends the same text, so
            // the two must be kept in step.
            params.put("Params", "ClientType=5\r\nMachineID=GetUniqueDeviceIdentifier\r\nFileVersion=4.56\r\nUseCompression=1\r\nUseEncryption=1\r\nDeviceType=Android");
            result = JSONPost("LoginManager.Login", params, false);

            Config.setSessionId(result.getString("id"));
            // Only servers with HTTP_SERVICE send a Params block that can carry
            // FileTransferHTTPPort. That port then goes into the attachment and signature URLs
            // built from Config.getFileServerPort.
            if (CompatibilityManager.isFeaturePresent(ServerFeature.HTTP_SERVICE)) {
            	appData = new AppData();
                appData.parseParams(result.getString("Params"));
                if ( appData.isParamExist("FileTransferHTTPPort") ) {
                    Config.setFileServerPort(appData.getParam("FileTransferHTTPPort"));
                }
            }
            return true;
        } catch (IOException e) {
        	e.printStackTrace();
        	FieldOneApplication.logException(e);
            return false;
        } catch (JSONException e) {
        	e.printStackTrace();
            return false;
        } catch (ServerException e) {
        	e.printStackTrace();
            String details = String.format("Username: %s; Session ID %s; Database Name: %s", Config.getUserName(),
            		Config.getSessionId(), Config.getDbFile());
            FieldOneApplication.logEvent("Relogin", "Failed", details, e);
            if (!silent) {
            	throw e;
            }
            return false;
        }
    }

    /**
     * JSON login call
     * @return профиль работника
     * @throws IOException
     * @throws ServerException если на сервере произошел сбой бд или не установлено соединение
     */
    public JSONObject checkLogin() throws IOException, ServerException {
        // Sends the same login request as logBackIn but with relogin true, and stores no session
        // ID. The raw reply goes back to the caller. A JSONException while building params is
        // swallowed, and the method then returns null.
        boolean dbAccessible = Util.checkInternetConnection(getContext());
        File fileCheckDb = new File(Config.dbPath + getDatabaseName());
        
        JSONObject ret = null;
        JSONObject params = new JSONObject();
        try {
            params.put("UserName", Config.getUserName());
            params.put("Password", Config.getPassword());
            params.put("DBName", Config.getDbFile());
            params.put("Params", "ClientType=5\r\nMachineID=GetUniqueDeviceIdentifier\r\nFileVersion=4.56\r\nUseCompression=1\r\nUseEncryption=1\r\nDeviceType=Android");
            
            ret = JSONPost("LoginManager.Login", params, true);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        	throw e;
        } catch (ServerException e) {
        	e.printStackTrace();
        	throw e;
        }

        return ret;
    }
    
    /**
     * Для логина оффлайн.
     */
    public boolean checkFileLogin() {
    	
        // Offline login: marks progress complete and clears the employee ID, so success depends
        // only on finding a matching user_data row.
        currentProgress = 100;
        currentSecondaryProgress = 0;
        
        Config.setEmployeeId(0);

        if (db == null) db = this.getWritableDatabase();

        //check if file already exists
        File fileCheckDb = getContext().getDatabasePath(Config.getDbFile() + ".db");
        if (fileCheckDb.exists()) {

                //Encrypt password
                String encryptedPwd = "";
                
                // Encrypts the typed password exactly as writeUserData does and compares the
                // Base64 text in SQL. This works only because the same password under the same key
                // always gives the same ciphertext.
                try {
                    DESKeySpec keySpec = new DESKeySpec(secretKeyphrase.getBytes("UTF8"));
                    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                    SecretKey key = keyFactory.generateSecret(keySpec);
                    
                    String password = Config.getPassword();
                    byte[] cleartext = null;
                    if (password != null) {
                    	cleartext = password.getBytes("UTF8");
                    }
                    
                    Cipher cipher = Cipher.getInstance("DES");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    encryptedPwd = Base64.encodeBase64String(cipher.doFinal(cleartext));
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                Cursor c;
                try {
                	c = db.query("user_data", null, " Username = ? AND Password = ? ",
                			 new String[] {Config.getUserName(),encryptedPwd}, null, null, null);
                } catch (SQLiteException e) {
                	Log.e("FO", "Error while loggin in offline");
                	e.printStackTrace();
                	return false;
                }
                
                // Restores the session ID and the two rights maps that writeUserData saved as Gson
                // JSON, so ACL checks behave as after the last online login.
                if (c != null && c.moveToFirst()) {
                    Gson gson = new Gson();
                    Config.setEmployeeId(c.getInt(c.getColumnIndex("_id")));
                    Config.setSessionId(c.getString(c.getColumnIndex("ServerSessionID")));

                    String rights = c.getString(c.getColumnIndex("AccessRightsMap"));
                    ACL.setAccessRightsMap(gson.fromJson(rights, new TypeToken<Map<String, Integer>>(){}.getType()));
                    
                    rights = c.getString(c.getColumnIndex("ScheduleRightsMap"));
                    ACL.setScheduleRightsMap(gson.fromJson(rights, new TypeToken<Map<String, Integer>>(){}.getType()));
                }
                c.close();
        }
            //return true of false depending on user existance.
        if (Config.getEmployeeId() > 0) return true;

        return false;
    }

    @Deprecated
    public static Map<String, Integer> parseRights(String sUserRights, String sGroupRights) {

        Map<String, Integer> userAccessRights = new HashMap<String, Integer>();
        Map<String, Integer> groupRights = new HashMap<String, Integer>();

        StringTokenizer tokenizer = new StringTokenizer(sGroupRights, "\r\n");
        while (tokenizer.hasMoreTokens()) {
            String[] nameVals = tokenizer.nextToken().trim().split("=");
            if (nameVals.length > 1) groupRights.put(nameVals[0], Integer.parseInt(nameVals[1]));
            else groupRights.put(nameVals[0], 1);
        }

        tokenizer = new StringTokenizer(sUserRights, "\r\n");
        while (tokenizer.hasMoreTokens()) {
            String[] nameVals = tokenizer.nextToken().trim().split("=");
            if (nameVals.length < 2 || "0".equals(nameVals[1].trim())) {
                if (groupRights.get(nameVals[0]) != null) {
                    userAccessRights.put(nameVals[0], groupRights.get(nameVals[0]));
                } else {
                    userAccessRights.put(nameVals[0], 1);
                }


            }else userAccessRights.put(nameVals[0], Integer.parseInt(nameVals[1]));
        }

        return userAccessRights;
    }

    /**
     *
     * @return Массив с именами баз данных, которые возвращает сервер
     * @throws ServerException
     */
    public Object[] getDatabases() throws ServerException {

    	// Returns null when offline, on IO or JSON errors, or when the reply has neither "result"
    	// nor "error". Otherwise it returns two parallel arrays: index 0 holds the display names
    	// (right of '='), index 1 the values (left of '='). For example, "1=Main\r\n2=Test" gives
    	// {"Main","Test"} and {"1","2"}. A line without '=' throws ArrayIndexOutOfBoundsException,
    	// which is not caught here.
    	Object[] os = null; // 0 = dbnames; 1 = dbvalues

        if (Util.checkInternetConnection(getContext())) {
            JSONObject params = new JSONObject();
            try {
                params.put("LicenseID", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject ret=null;
            try {
                ret = JSONPost("LoginManager.GetDBNames", params, false);
                if ( ret != null ) {
		            JSONObject result = getJSONResultOrThrow(ret, "result");
		                
		            if (result.getString("Result") != null) {
		                String dbnames_unparsed[] = result.getString("Result").split("\r\n");
		                String dbnames[] = new String[dbnames_unparsed.length];
		                String dbvalues[] = new String[dbnames_unparsed.length];
		                int i = 0;
		                // format of a each row:
		                // db value = DB name
		                // need to parse and split into two different arrays.
		                for ( String s : dbnames_unparsed) {
		                    String parsed[] = s.split("=");
		                    dbnames[i] = parsed[1];
		                    dbvalues[i] = parsed[0];
		                    i++;
		                }
		                return os = new Object[] {dbnames, dbvalues};
		            }
                }
                
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
            	e1.printStackTrace();
            }
        }

        return os;
    }

    /**
     * Получить данные о просроченных платежах для заказчика
     * @param custID ID заказчика
     * @return
     */
    public static Hashtable<String, Double> getARAgingForCustomer(int custID) {
    	// Asks for customer aging with site ID 0 and reads the "CustAging" property of the result.
    	return getARAging(custID, 0, "CustAging");
    }

    /**
     * Получить данные о просроченных платежах для площадки
     * @param siteID ID площадки
     * @return
     */
    public static Hashtable<String, Double> getARAgingForJobSite(int siteID) {

        // Asks for site aging with customer ID 0 and reads the "SiteAging" property.
        return getARAging(0, siteID, "SiteAging");
    }

    /**
     * Parses CRLF-separated bucket=amount lines into a table; for example,
     * "Current=10.5\r\nOver30=0" gives {Current=10.5, Over30=0.0}. Every failure is caught,
     * ServerException included, so the result can be empty or hold only the lines parsed before
     * the error.
     */
    private static Hashtable<String, Double> getARAging(int custID, int siteID, String getName) {
        JSONObject result;
        JSONObject params = new JSONObject();

        Hashtable<String, Double> retAging = new Hashtable<String, Double>();
        try {
            params.put("CustID", custID);
            params.put("SiteID", siteID);

            JSONObject ret = JSONPost("ARManager.GetARAging", params, true);

            result = ret.getJSONObject("result");
            String pieces[] = result.getString(getName).split("\r\n");
            for ( String piece: pieces ) {
                String parts[] = piece.split("=");
                retAging.put ( parts[0], Double.valueOf(parts[1]) );
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return retAging;
    }

    /**
    * Opens the local database and, if it has just been created, fills it with data from the server.
    * */
    public void checkDatabase(Context c, Handler handler) throws DatabaseCreationException {

        // The helper must get the handler before getWritableDatabase, because the static
        // getWritableDatabase reuses that same instance. Opening a missing file runs onCreate,
        // which sets isNewDatabase only when online. A failed download deletes the database and
        // its file cache, so the next call starts again from onCreate.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(getContext(), handler);
        db = this.getWritableDatabase();
        
        if (dbHelper.isNewDatabase()) {
        	try {
        	dbHelper.createDBContent(db);	
        	} catch (ServerException e) {
        		deleteDatabase();
        		throw new DatabaseCreationException(e.getMessage(), e);
        	} catch (Exception e) {
        		deleteDatabase();
        		throw new DatabaseCreationException(e.getMessage(), e);
        	}
        	
        }
        
        currentProgress = 100;
        currentSecondaryProgress = 0;
    }

    /**
     * Saves what offline login needs, keyed by employee ID, so replace keeps one row per employee.
     * The password is stored as DES ciphertext in Base64 that checkFileLogin can compare. The
     * rights maps are stored as Gson JSON.
     */
    public void writeUserData() {

        Gson gson = new Gson();
        
        String encrypedPwd = "";
        
        try {
            DESKeySpec keySpec = new DESKeySpec(secretKeyphrase.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            
            String password = Config.getPassword();
            byte[] cleartext = null;
            if (password != null) {
                cleartext = password.getBytes("UTF8");
            }
            
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            encrypedPwd = Base64.encodeBase64String(cipher.doFinal(cleartext));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        ContentValues cv = new ContentValues();
        cv.put("_id", Config.getEmployeeId());
        cv.put("Username", Config.getUserName());
        cv.put("Password", encrypedPwd);
        cv.put("ServerSessionID", Config.getSessionId());
        cv.put("ScheduleRightsMap", gson.toJson(ACL.getScheduleRightsMap()));
        cv.put("AccessRightsMap", gson.toJson(ACL.getAccessRightsMap()));
        
        db.replace( "user_data", null, cv );

    }

    /**
     * Each simpleQuery call throws SQLiteDoneException when no user_data row matches the current
     * user name. Call this only after writeUserData has stored a row for that user.
     */
    public void readUserData() {

        String query = "SELECT ServerSessionID FROM user_data WHERE Username = ?;";
        Gson gson = new Gson();

        if (db == null) db = this.getWritableDatabase();

        SQLiteStatement stmt = db.compileStatement(query);
        stmt.bindString(1, Config.getUserName());
        Config.setSessionId(stmt.simpleQueryForString());

        query = "SELECT _id FROM user_data WHERE Username = ?;";
        stmt = db.compileStatement(query);
        stmt.bindString(1, Config.getUserName());
        Config.setEmployeeId((int)stmt.simpleQueryForLong());
        
        query = "SELECT AccessRightsMap FROM user_data WHERE Username = ?;";
        stmt = db.compileStatement(query);
        stmt.bindString(1, Config.getUserName());
        String rights = stmt.simpleQueryForString();
        ACL.setAccessRightsMap(gson.fromJson(rights, new TypeToken<Map<String, Integer>>(){}.getType()));

        query = "SELECT ScheduleRightsMap FROM user_data WHERE Username = ?;";
        stmt = db.compileStatement(query);
        stmt.bindString(1, Config.getUserName());
        rights = stmt.simpleQueryForString();
        ACL.setScheduleRightsMap(gson.fromJson(rights, new TypeToken<Map<String, Integer>>(){}.getType()));

    }

    /**
     * Both accessors go through the singleton helper, whose database name was fixed when it was
     * built. After Config.getDbFile changes, destroyDatabase must run before these open the new
     * file.
     */
    public static SQLiteDatabase getWritableDatabase(){
    	return DatabaseHelper.getInstance(FieldOneApplication.getContext()).getWritableDatabase();
    }

    public static SQLiteDatabase getReadableDatabase(){
    	return DatabaseHelper.getInstance(FieldOneApplication.getContext()).getReadableDatabase();
    }
    
    /**
     * Closes and drops the helper. The next accessor builds a new one from the current database
     * name.
     */
    public static void destroyDatabase() {
    	DatabaseHelper.closeInstance();
    }

    /**
     * Полностью удаляет базу пользователя
     */
    public static void deleteDatabase() {
    	// The helper is closed first so no open handle remains on the file being deleted. The file
    	// cache goes only when the server supports SCHEDULE_ATTACHMENTS, since that is where
    	// downloaded attachments are kept.
    	destroyDatabase();
    	getContext().deleteDatabase(getDatabaseName());
    	// Remove files related to database
    	if (CompatibilityManager.isFeaturePresent(ServerFeature.SCHEDULE_ATTACHMENTS)) {
    		File dir = new File(Config.getCurrentFileCachePath());
    		FileUtil.removeDir(dir);
    	}
    }

    /**
     * Полностью удаляет указанную базу пользователя
     */
    public static void deleteDatabase(String databaseName) {
    	// Null or empty names return before the current helper is closed, so nothing changes for
    	// them.
    	if (databaseName == null || databaseName.equals("")) {
    		return;
    	}
    	destroyDatabase();
    	getContext().deleteDatabase(databaseName + ".db");
		if (CompatibilityManager.isFeaturePresent(ServerFeature.SCHEDULE_ATTACHMENTS)) {
			File dir = new File(Config.getFileCachePath(databaseName));
			FileUtil.removeDir(dir);
		}
    }

    /**
     * Копирование БД с носителя в локальную базу данных
     */
    public void copyDBFromSDCard() {
    	// Copies the database file from the external storage root into Config.dbPath. Any failure
    	// is only logged, so a missing source leaves the local file as it was.
    	try {
        	InputStream myInput = new FileInputStream(Environment.getExternalStorageDirectory().getPath() + "/" + getDatabaseName());
            OutputStream myOutput = new FileOutputStream( Config.dbPath + getDatabaseName());

            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer))>0){
                myOutput.write(buffer, 0, length);
            }

            myOutput.flush();
            myOutput.close();
            myInput.close();
            Log.d("FO","copied");
        } catch (Exception e) {
        	Log.d("FO","exception=" + e);
        }
    }

    /**
     * Копирование БД приложения на внешний носитель
     */
    public void copyDBToSDCard(Context context) {
		// Writes the current database file to Android/data/<package> on external storage.
		// FileOutputStream truncates, so an existing copy is replaced. Errors are only logged.
		try {
			InputStream myInput = new FileInputStream(context.getDatabasePath(DataService.getDatabaseName()));
			File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" +
					context.getPackageName());
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File newFile = new File(dir, DataService.getDatabaseName());
			if(!newFile.exists()){
				try {
					newFile.createNewFile();
				} catch ( IOException e ) {
					Log.d("FO", "File creation failed for " + newFile);
				}
			}
			OutputStream myOutput = new FileOutputStream(newFile);

			 byte[] buffer = new byte[1024];
	            int length;
	            while ((length = myInput.read(buffer))>0){
	                myOutput.write(buffer, 0, length);
	            }

	            myOutput.flush();
	            myOutput.close();
	            myInput.close();
	            Log.d("FO","copied");
	        } catch ( Exception e ) {
				Log.e("FO", "Cannot copy DB to external storage", e);
			} 
	}

    private static JSONArray OData2JSON(String urlPrefix, String dbTable,
									String extraparams) throws ServerException {
    	// Passing top 0 turns off paging, so the server decides how many rows come back.
    	return OData2JSON(urlPrefix, dbTable, 0, 0, extraparams);
    }

    /**
     * Загружает с сервера значения в JSON формате посредством REST
     * @param urlPrefix префикс для URL сервиса
     * @param dbTable таблица, из которой нужно загружать данные
     * @param skip смещение от начала списка, 0 - начало
     * @param top максимальное количество запрашиваемых строк
     * @param extraparams дополнительные параметры
     * @return
     * @throws ServerException
     */
    private static JSONArray OData2JSON(String urlPrefix, String dbTable,
								int skip, int top, String extraparams) throws ServerException {

    	/**
    	 * Строка URL для клиентского запроса
    	 */
    	String url;
    	/**
    	 * Объект запроса
    	 */
        HttpGet get;
        /**
        * Объект ответа
        */
        HttpResponse response;
        JSONObject json;
        JSONArray results;
        String userPassword;
        String encoded;

        try {
            // Table names starting with "cmd" get no "?$format=json", so their extraparams must
            // start with '?'; every other caller starts with '&'. With top above zero, paging is
            // appended; for example, skip 90 and top 45 add "&$skip=90&$top=45".
            url = getUrlPrefixNoAuth() + urlPrefix + "/" + dbTable;
            
            if ( ! dbTable.startsWith("cmd") ) {
            	url += "?$format=json";
            }
            url += extraparams;
            
            if (top > 0) {
            	url += "&$skip=" + skip + "&$top=" + top;
            }

            Log.d("FO", "OData2JSON URL = " + url);

            userPassword =  Config.getDbFile()+"\\" + Config.getUserName() + ":" + Config.getPassword();
            encoded = Base64.encodeBase64String(userPassword.getBytes());
            encoded.replaceAll("\r\n?", "");

            get = new HttpGet(url);
            // The server knows the session from this header. The relogin branch below replaces it
            // with setHeader before the one repeat.
            get.addHeader("sessionid", Config.getSessionId());
            
            response = executeGetRequest(get);
            String ret = "";
            
            // A session error triggers one relogin and one repeat of the same request. Any other
            // ServerException, or a failed relogin that throws, leaves this method. A relogin that
            // returns false leaves ret empty, which gives an empty array below.
            try {
                ret = Util.parseResponse(response);
            } catch (ServerException e) {
            	Log.e("FO", "Error message is " + e.getMessage());
            	if (e.getType().equals(ServerExceptionType.SESSION_ERROR)) {
            		Log.d("FO", "Server error - trying to re-login.");
            		if (logBackIn(false)) {
            			get.setHeader("sessionid", Config.getSessionId());
            			ret = Util.parseResponse(executeGetRequest(get));
            		}
                } else {
                	throw e;
                }
            }

            if ( ret == null ) return new JSONArray();
            json = new JSONObject(ret);
            
            // Returns the rows under d.results, throws SERVER_ERROR for an "error" reply, and
            // returns null when neither member is present.
            return getJSONResultOrThrow(json);
            
        } catch (UnsupportedEncodingException e) {
        	e.printStackTrace();
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (JSONException e) {
        	e.printStackTrace();
        }

        //##TODO Throw exception instead of returning what we have been given if error occured
        return new JSONArray();
    }

    public static JSONArray refreshDispatchMaterials( long _scheduleId ) throws ServerException {

		JSONArray results;
        String dbTable = "ESvcOrderTrans";
        // For schedule 42 this gives "&$filter=ScheduleID%20eq%2042%20and%20TransType%20eq%201",
        // with spaces already percent-encoded because the string is put into the URL unchanged.
        String extraparams = "&$filter=ScheduleID%20eq%20" + _scheduleId + "%20and%20TransType%20eq%201";
        Log.d("FO", "In refreshDispatchMaterials - extrparams = " + extraparams);
		results = new JSONArray();

		try {
			results = OData2JSON(WORK_ORDER_URL_PREFIX, dbTable, extraparams);
		} catch (ServerException e) {
			e.printStackTrace();
			throw e;
		}

		return results;
    }

	public static JSONArray refreshDispatchProblems(long _svcOrderId) throws ServerException {

		JSONArray results;
		String dbTable = "RSvcOrderProblems";
		// "@SvcOrderNums" starts with '@', so it goes to the server as a query parameter rather
		// than a column filter, as the note in refreshDispatch explains.
		String extraparams = "&$filter=@SvcOrderNums%20eq%20" + _svcOrderId;
		Log.d("FO", "In refreshDispatchProblems - extrparams = " + extraparams);
		results = new JSONArray();

		try {
			results = OData2JSON(WORK_ORDER_URL_PREFIX, dbTable, extraparams);
		} catch (ServerException e) {
			e.printStackTrace();
			throw e;
		}

		return results;
	}

	public static JSONArray refreshDispatchHistory(long _svcOrderId) throws ServerException {

		JSONArray results;
		String dbTable = "RSvcOrderHistory";
		String extraparams = "&$filter=@SvcOrderNums%20eq%20" + _svcOrderId;
		Log.d("FO", "In refreshDispatchHistory - extrparams = " + extraparams);
		results = new JSONArray();

		try {
			results = OData2JSON(WORK_ORDER_URL_PREFIX, dbTable, extraparams);
		} catch (ServerException e) {
			e.printStackTrace();
			throw e;
		}

		return results;
	}

    public static void refreshDispatch(SQLiteDatabase db, Date date) throws ServerException {
    	refreshDispatch(db, date, null);
    }

    public static void refreshDispatch(SQLiteDatabase db, Date date, String techId) throws ServerException {
    	refreshDispatch(db, date, techId, null);
    }

    /**
     * Populate a date-specific dispatch list from remote database,
     * but records that have pending updates shuould be left as they are
     * @param db
     * @param date
     * @param techId
     * @throws ServerException
     */
    public static void refreshDispatch(SQLiteDatabase db, Date date, String techId, String statusID) throws ServerException {

		// Offline, the method returns at once, with no error and no local change.
		if (Util.checkInternetConnection(getContext())) {
			JSONArray results;
			int skip = 0;
			int top = DISPATCH_REQUEST_COUNT;
			long start;
			long end;
	        String dbTable = "ESchedBoard";
	        String attachmentTable = "EFileLink";
	        String materialsTable = "ESvcOrderTrans";
	        String transType = "tblSvcOrderSched";
	        // Filters starting with '@' are passed to the server as query parameters
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// The date is formatted in the device's default zone and spans the whole day, from
			// 00:00:00 to 23:59:59. The optional tech and status filters are joined with "and".
			String extraparams = "&$filter=@StartDate%20eq%20'" + sdf.format(date)
            	+ "T00:00:00'%20and%20@EndDate%20eq%20'"+ sdf.format(date) + "T23:59:59'";
			if (techId != null && !techId.equals("")) {
				extraparams += ("%20and%20@TechID%20eq%20'" +	techId + "'");
			}
			if (statusID != null && !statusID.equals("")) {
				extraparams += ("%20and%20@Status%20eq%20'" +	statusID + "'");
			}
			// Servers with SIGNATURE_SERVICE are asked not to send blobs in the list; signatures
			// are fetched on their own.
			if (CompatibilityManager.isFeaturePresent(ServerFeature.SIGNATURE_SERVICE)) {
				extraparams += "%20and%20@LoadBlobs%20eq%200";
			}
			Log.d("FO", "In refreshDispatch - extrparams = " + extraparams);
			
			// contains the list of "_id"s of schedule records saved from JSON request
			ArrayList<String> savedItems = new ArrayList<String>();

			Cursor cursor = null;

			// Создаем список ссылок на записи, измененные на клиенте
			ArrayList<Long> pendingRecords = new ArrayList<Long>();
			// Records any change type for ESchedBoard that is still in db_changes. These local
			// edits must survive the refresh.
			cursor = db.query(
					"db_changes",
					new String[] {
							"record_id"
					},
					"table_name = ?", new String[] {
							dbTable
					}, null,
					null, null);
			while (cursor.moveToNext()) {
				pendingRecords.add(cursor.getLong(cursor.getColumnIndex("record_id")));
			}

			start = Calendar.getInstance().getTimeInMillis();
			// Pages of DISPATCH_REQUEST_COUNT rows. For example, 100 rows come as 45, 45 and 10,
			// and the short third page ends the loop. Exactly 90 rows need one more request, which
			// comes back empty and ends the loop.
			while (true) {
				results = OData2JSON(WORK_ORDER_URL_PREFIX, dbTable, skip, top, extraparams);
				if (results == null || results.length() == 0) {
					Log.d("FO", "In refreshDispatch - " + dbTable + " : UP TO DATE");
				} else {
					Log.d("FO", "In refreshDispatch - " + dbTable + " : NEEDS UPDATE");
	
		            for (int i = 0; i < results.length(); i++) {
						try {
							JSONObject o = results.getJSONObject(i);
							Long id = o.getLong("ScheduleID");
								
							// A pending record counts as saved, so the deletion step keeps it, but
							// the server copy is not written over the local edit.
							if (pendingRecords.contains(id)) {
								Log.d("FO", "Schedule " + id + " is pending to put");
	                            savedItems.add(id.toString());
								// we not going to sync this record with updated from server
								continue;
							} else {
								// The fallback update reads "_id" from the values, so the
								// ScheduleID key is expected under the _id column that createTable
								// uses for keys.
								ContentValues contentValues = Util.jsonToContentValues(o, "ScheduleID");
								// _id is an INTEGER PRIMARY KEY and therefore the rowid. The
								// returned rowid equals the schedule ID, so savedItems holds
								// schedule IDs on both branches.
								long rowid = db.replace(dbTable, null, contentValues);
		
								if (rowid == -1) {
									int affectedrows = db.update(dbTable, contentValues, "_id=?", new String[] {
											contentValues.getAsString("_id")
									});
									if (affectedrows == 0) {
										Log.d("FO", "In RefreshDispatch - Unable to update=" + contentValues.toString());
									} else {
										savedItems.add(contentValues.getAsString("_id"));
									}
								} else {
									savedItems.add(Long.toString(rowid));
								}
							}
						} catch (Exception e) {
							Log.d("FO", "In RefreshDispatch - Exception thrown=" + e.toString());
							FieldOneApplication.logException(e);
						}
		            }
				}
	            if (results == null || results.length() < top) {
	            	break;
	            }
	            skip += top;
			}
			end = Calendar.getInstance().getTimeInMillis();
			Log.d("FO", "Elapsed dispath list loading time: " + (end - start));
            // Выбираем сохраненные локально записи за эту дату
			
			cursor = db.query(dbTable, new String[] {
					"_id"
	            	}, "StartTime LIKE ?", new String[] {
	            			sdf.format(date)+"%"
            		}, null, null, null);

			ArrayList<String> toRemoveIdsList = new ArrayList<String>();
			ArrayList<String> iterationList = new ArrayList<String>();
	
			while (cursor.moveToNext()) {
				toRemoveIdsList.add(cursor.getString(cursor.getColumnIndex("_id")));
				iterationList.add(cursor.getString(cursor.getColumnIndex("_id")));
			}
			cursor.close();
	
			// Не удаляем те записи, которые в сете результатов
			for (String string : iterationList) {
				if (savedItems.contains(string)) {
					toRemoveIdsList.remove(string);
				}
			}
	
			// Удаляем записи, которые не попали в выборку результатов
			String idListString = "";
	
			for (String string : toRemoveIdsList) {
				db.delete(dbTable, "_id = ?", new String[] {
						string
				});
	
				if (!idListString.equals("")) {
					idListString += ",";
				}
				idListString += string;
			}
	
			// Удаляем материалы
			if (!idListString.equals("")) {
				db.delete(materialsTable, "ScheduleID IN (" + idListString + ")",	null);

				if (CompatibilityManager.isFeaturePresent(ServerFeature.SCHEDULE_ATTACHMENTS)) {
					cursor = null;
					String attIdListString = "";
					try {
						cursor = db.query(
								attachmentTable, new String[] {
									"_id"
								}, "TransType = ? AND TransID IN (" + idListString + ")",
								new String[] {
									transType
								}, null, null, null);
						while (cursor.moveToNext()) {
							String id = cursor.getString(cursor.getColumnIndex("_id"));
							if (!attIdListString.equals("")) {
								attIdListString += ",";
							}
							attIdListString += id;
							FileUtil.removeDir(Config.getAttachmentsDir(id));
						}
					} finally {
						DBUtil.safeCloseCursor(cursor);
					}
					if (!attIdListString.equals("")) {
						db.delete(attachmentTable, "_id IN (" + attIdListString + ")", null);
					}
				}
			}
			// Drops db_changes rows whose ESchedBoard record no longer exists locally after the
			// deletions above.
			cleanupDbChanges(db, dbTable);
		}
	}

    /**
     * Request from server and replace the material record that we have just posted
     *
     * @param db
     * @param id
     */
    public static void refreshMaterialAfterPost( SQLiteDatabase db, int id ) {
    	// Fetches one entity by key, ESvcOrderTrans(id). A single-entity reply carries the object
    	// directly under "d", not under d.results. No relogin is tried, and every error, a session
    	// error included, is only printed.
    	JSONObject results;
        String dbTable = "ESvcOrderTrans";
        String extraparams = "";
		Log.d("FO", "In refreshMaterialAfterPost - extrparams = " + extraparams);
		String userPassword;
		String url;
		HttpGet get;
		String encoded;
        HttpResponse response;
        String ret;

		try {
			url = getUrlPrefixNoAuth() + WORK_ORDER_URL_PREFIX + "/" + dbTable;
			url += "(" + id + ")";
			url += "?$format=json";

			Log.d("FO", "OData2JSON URL = " + url);

			userPassword = Config.getDbFile() + "\\" + Config.getUserName() + ":" + Config.getPassword();
			encoded = Base64.encodeBase64String(userPassword.getBytes());
			encoded.replaceAll("\r\n?", "");

			get = new HttpGet(url);
			get.addHeader("sessionid", Config.getSessionId());

			response = executeGetRequest(get);
			ret = Util.parseResponse(response);
			JSONObject json = new JSONObject(ret);

			if ( ret == null ) {
				results = new JSONObject();
			} else {
				results = json.getJSONObject("d");
			}
	
			if (results == null || results.length() == 0) {
				Log.d("FO", "In refreshMaterialAfterPost - " + dbTable + " : UP TO DATE");
			} else {
				Log.d("FO", "In refreshMaterialAfterPost - " + dbTable + " : NEEDS UPDATE");
	
				// SvcDetailID is the key of this table, so it is mapped to _id. replace then
				// overwrites the local row that has the same key.
				ContentValues contentValues = Util.jsonToContentValues( results, "SvcDetailID");
				long rowid = db.replace(dbTable, null, contentValues);
				int affectedrows;
				if (rowid == -1) {
					affectedrows = db.update(dbTable, contentValues, "_id=?",
							new String[]{contentValues.getAsString("_id")});
					if (affectedrows == 0) {
						Log.d("FO", "In refreshMaterialAfterPost - Unable to update=" + contentValues.toString());
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public static JSONArray refreshWorkOrderTypes(SQLiteDatabase db) throws ServerException {
        String dbTable = "EOrderType";
		JSONArray results = new JSONArray();

		try {
			results = OData2JSON(WORK_ORDER_URL_PREFIX, dbTable, "");
		} catch (ServerException e) {
			Log.e("FO", "Error while loading Work Order types", e);
			throw e;
		}

		return results;
    }

    /**
     * Loads file information for schedule
     * @param scheduleId schedule Id
     * @return
     * @throws ServerException
     */
	public static JSONArray refreshDispatchAttachments(long scheduleId) throws ServerException {
        // Asks only for attached files of this schedule, without blobs. The file contents are
        // fetched later by loadAttachmentFile.
        String extraparams = "&$filter=@LoadBlobs%20eq%200%20and%20TransID%20eq%20" + scheduleId +
										"%20and%20TransType%20eq%20'tblSvcOrderSched'%20and%20IsAttached%20eq%201";

		JSONArray results = new JSONArray();

		try {
			results = OData2JSON(MISC_URL_PREFIX, "EFileLink", extraparams);
		} catch (ServerException e) {
			Log.e("FO", "Error while loading schedule attachments", e);
			throw e;
		}

		return results;
	}

	/**
	 * Loads signature information for schedule
	 * @param scheduleId
	 * @return
	 * @throws ServerException
	 */
	public static JSONArray refreshDispatchSignatures(long scheduleId) throws ServerException {
		String extraparams = "&$filter=@ScheduleID%20eq%20" + scheduleId;
		if (CompatibilityManager.isFeaturePresent(ServerFeature.HTTP_SERVICE)) {
			extraparams += "%20and%20@LoadBlobs%20eq%200";
		}
		// $select limits each returned row to the HasSignature property.
		extraparams += "&$select=HasSignature";

		JSONArray results = new JSONArray();

		try {
			results = OData2JSON(WORK_ORDER_URL_PREFIX, "ESchedBoard", extraparams);
		} catch (ServerException e) {
			Log.e("FO", "Error while loading schedule signatures", e);
			throw e;
		}

		return results;
	}

	/**
	 * Loads attachment from server to pass it to onscreen viewer
	 * @param workOrderId
	 * @param scheduleId
	 * @param attachmentId
	 * @return Cached file
	 * @throws ServerException
	 */
	public static File loadAttachmentFile(long workOrderId, long scheduleId, long attachmentId, String fileName) throws ServerException {
		// Uses the file-transfer port that logBackIn stored. For example, work order 7, schedule
		// 12 and attachment 3 give ".../workorder/7/slot/12/attachment/3". An IOException gives
		// null, while a ServerException from downloadFile reaches the caller without a relogin.
		File file = null;
		String URL = String.format(
			"http://%s:%s/workorder/%d/slot/%d/attachment/%d",
			Config.getServer(), Config.getFileServerPort(),
			workOrderId, scheduleId, attachmentId);

		try {
			file = downloadFile(URL, Config.getAttachmentsDir(String.valueOf(attachmentId)), fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}

	/**
	 * Loads signature from server to pass it to file system
	 * @param scheduleId
	 * @return
	 * @throws ServerException
	 */
	public static File loadSignatureFile(long scheduleId, int workOrderId) throws ServerException {
		// The local file name comes from Config.getSignaturesFileName, and the file goes into that
		// schedule's signature directory. IOException gives null.
		File file = null;
		String fileName = Config.getSignaturesFileName(scheduleId, workOrderId);
		String URL = String.format(
			"http://%s:%s/workorder/%d/slot/%d/signature",
			Config.getServer(), Config.getFileServerPort(),
			workOrderId, scheduleId);

		try {
			file = downloadFile(URL, Config.getSignatureDir(String.valueOf(scheduleId)), fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return file;
	}

	/**
	 * Push total attachment file
	 * @param workOrderId
	 * @param scheduleId
	 * @param attachmentId
	 * @param file
	 * @throws ServerException
	 * @throws IOException
	 */
    public static void uploadAttachmentFile(long workOrderId, long scheduleId, long attachmentId, File file) throws ServerException, IOException {
    	// uploadFile reports HTTP 401 as SESSION_ERROR. That leads to one relogin and one repeat.
    	// The boolean result of either upload is ignored, and a relogin that returns false ends
    	// the method silently.
    	String URL = String.format(
			"http://%s:%s/workorder/%d/slot/%d/attachment/%d",
			Config.getServer(), Config.getFileServerPort(),
			workOrderId, scheduleId, attachmentId);

    	try {
    		uploadFile(URL, file, false);
    	} catch (ServerException e) {
    		if (e.getType().equals(ServerExceptionType.SESSION_ERROR)) {
    			if (logBackIn(false)) {
    				uploadFile(URL, file, false);
    			}
    		} else {
    			throw e;
    		}
    	}
    }

    /**
     * Push signature to server
     * @param workOrderId
     * @param scheduleId
     * @param file
     * @throws ServerException
     * @throws IOException
     */
    public static boolean uploadSignatureFile(int workOrderId, long scheduleId, File file, boolean isFileEmpty) throws ServerException, IOException {
    	// True only when the first upload, or the one repeat after a relogin, got 200, 201 or 202.
    	// With isFileEmpty true the POST has no body, and file is not read.
    	boolean success = false;
    	String URL = String.format(
			"http://%s:%s/workorder/%d/slot/%d/signature",
			Config.getServer(), Config.getFileServerPort(),
			workOrderId, scheduleId);

    	try {
    		if (uploadFile(URL, file, isFileEmpty)) {
    			success = true;
    		}
    	} catch (ServerException e) {
    		if (e.getType().equals(ServerExceptionType.SESSION_ERROR)) {
    			if (logBackIn(false)) {
    				if (uploadFile(URL, file, isFileEmpty)) {
    					success = true;
    				}
    			}
    		} else {
    			throw e;
    		}
    	}
    	
    	return success;
    }

    /**
     * Builds one OData Atom entry. For a PUT, the id and edit link use cur.getInt(0), so the key
     * must be the cursor's first column. _id is written under the server's key name from
     * pk_references, the reverse of the renaming in createTable. For example, an integer column
     * Qty holding 5 becomes <d:Qty m:type="Edm.Int32">5</d:Qty>. A string equal to "null" is sent
     * as m:null, and booleans are written as their integer value.
     */
    public static String buildXMLData( SQLiteDatabase db, CustomCursorWrapper cur, String tableName,
		boolean isPut ) {
    	StringBuilder sb = new StringBuilder();
        cur.moveToFirst();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    	sb.append("<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">\n");

    	if (isPut) {
			sb.append("<id>" + DataService.getUrlPrefixNoAuth() + urlPrefixByTableName(tableName) + "/" + tableName + "(" + cur.getInt(0) + ")</id>\n");
		}
		sb.append("<title type=\"text\"></title>\n");
    	sb.append("<updated>" + sdf_server.format( new Date() ) +"</updated>\n");
    	sb.append("<author><name/></author>\n");

    	if (isPut) {
			sb.append("<link rel=\"edit\" title=\"" + tableName + "\" href=\"" + tableName + "(" + cur.getInt(0) + ")\"></link>\n");
		}

    	sb.append("<category term=\"" + serviceNameByTableName(tableName) + "." + tableName + "\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"></category>\n");
    	sb.append("<content type=\"application/xml\">\n");
    	sb.append("<m:properties>\n");
        if (cur.moveToFirst()) {
    		while (!cur.isAfterLast()) {

    			Cursor pk_cursor;
                for (int i = 0; i < cur.getColumnCount(); i ++) {

    				if ("_id".equals(cur.getColumnName(i))) {

    					pk_cursor = db.query("pk_references", new String[] { "pk_name" }, " table_name = ? ",
    							new String[] { tableName }, null, null, null);
                		pk_cursor.moveToFirst();
    					sb.append("<d:" + pk_cursor.getString(0) + " m:type=\"Edm.Int32\">"
    							+ cur.getInt(i) + "</d:" + pk_cursor.getString(0) + ">\n");
                		pk_cursor.close();
    				} else {
    					sb.append("<d:" + cur.getColumnName(i));
    					// column type codes of CustomCursorWrapper; the boxed index calls its getType(Integer), not Cursor.getType(int)
    	                switch ( cur.getType(Integer.valueOf(i)) ) {
    	                 case CustomCursorWrapper.FIELD_TYPE_STRING:
    	                     sb.append(" m:type=\"Edm.String\"");
    	                     sb.append(
    	                    		 ( cur.isNull(i) || "null".equals(cur.getString(i)) )
    	                    		 ? " m:null=\"true\">"
    	                    		 : ( ">" + Util.insertEscapeChars( cur.getString(i) ) )
	                    	 );
    	                     break;
    	                 case CustomCursorWrapper.FIELD_TYPE_INTEGER:
    	                     sb.append(" m:type=\"Edm.Int32\"");
    	                     sb.append( cur.isNull(i) ? " m:null=\"true\">" : ( ">" + cur.getInt(i) ) );
    	                     break;
    	                 case CustomCursorWrapper.FIELD_TYPE_FLOAT:
    	                     sb.append(" m:type=\"Edm.Double\"");
    	                     sb.append( cur.isNull(i)	? " m:null=\"true\">" : ( ">" + cur.getFloat(i) ));
    	                     break;
    	                 case CustomCursorWrapper.FIELD_TYPE_BLOB:
    	                     sb.append(" m:type=\"Edm.Binary\"");
    	                     sb.append( cur.isNull(i) ? " m:null=\"true\">"
    	                    		 : ( ">" + Base64.encodeBase64String(cur.getBlob(i)) ) );
    	                     break;
    	                 case CustomCursorWrapper.FIELD_TYPE_BOOLEAN:
    	                     sb.append(" m:type=\"Edm.Boolean\"");
    	                     sb.append( cur.isNull(i) ? " m:null=\"true\">" : ( ">" + cur.getInt(i) ));
    	                     break;
    	                 default:
    	                     break;
    	                }
    	                sb.append("</d:" + cur.getColumnName(i) + ">\n");
    				}
                }
        		cur.moveToNext();
            }
        }
    	sb.append("</m:properties>\n");
    	sb.append("</content>\n");
    	sb.append("</entry>\n");

        return sb.toString();
    }

    /**
     * Checked in this order, and any name in no list falls back to the lookup prefix. For example,
     * "EParts" maps to /odata/inventory and "ARCustomer" to /odata/lookup.
     */
    public static String urlPrefixByTableName( String tableName ) {
    	String urlPrefix = LOOKUP_URL_PREFIX;
		if (Arrays.asList(INVENTORY_ITEMS).contains(tableName)) {
			urlPrefix = INVENTORY_URL_PREFIX;
		} else if (Arrays.asList(WORK_ORDER_ITEMS).contains(tableName)) {
			urlPrefix = WORK_ORDER_URL_PREFIX;
		} else if (Arrays.asList(AR_ITEMS).contains(tableName)) {
			urlPrefix = AR_URL_PREFIX;
		} else if (Arrays.asList(MISC_ITEMS).contains(tableName)) {
			urlPrefix = MISC_URL_PREFIX;
		}
		return urlPrefix;
    }

    public static final String serviceNameByTableName(String tableName) {
    	String serviceName = WORK_ORDER_SERVICE;
    	if (Arrays.asList(MISC_ITEMS).contains(tableName)) {
			serviceName = MISC_SERVICE;
		}
		return serviceName;
    }

	/**
     *
     * @param postdata
     * @param tableName
     * @param recordID
     * @return true if record is put successfully
     * @throws ServerException
     */
    public static boolean putToServer( String postdata, String tableName, int recordID ) throws ServerException {
    	boolean success = true;
    	String targetURL = getUrlPrefixNoAuth() + urlPrefixByTableName(tableName) + "/" + tableName + "(" + recordID + ")";

    	System.out.println( postdata );
       	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
    	HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        HttpURLConnection connection = null;
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpHost targetHost = new HttpHost(Config.getServer(), Integer.parseInt( Config.getPort()), "http");
        HttpPut httpput = new HttpPut(targetURL);

        try{
            httpclient.getCredentialsProvider().setCredentials(
            		new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(Config.getDbFile()+"\\" + Config.getUserName() + ":" + Config.getPassword()));
            
            StringEntity se = new StringEntity(postdata, "UTF-8");
            se.setContentType("application/atom+xml");
            
            System.out.println(se.toString());
            
            httpput.addHeader("Accept", "application/atom+xml");
            httpput.setHeader("Content-Type", "application/atom+xml");
            httpput.setHeader("sessionid", Config.getSessionId());
            httpput.setEntity(se);
            HttpResponse httpResponse = httpclient.execute(targetHost, httpput);

            Log.d("FO", "PUT response code is: " + httpResponse.getStatusLine().getStatusCode());

            // On failure the error message decides the outcome. A session error leads to a relogin
            // and one repeat; the repeat throws SERVER_ERROR unless it returns 204, and a failed
            // relogin gives false. A missing or changed record gives RECORD_NOT_EXIST with a
            // localized message. Anything else gives SERVER_ERROR.
            if (httpResponse.getStatusLine().getStatusCode() != 204) {
            	String xmlString = EntityUtils.toString(httpResponse.getEntity());
            	Log.d("FO", "PUT failed! Response is: " + xmlString);
            	
            	String errormessage = Util.tryParseErrorMessage(xmlString);
            	String details = String.format("Table: %s; URL: %s; Record ID: %d; Error message: %s", tableName, targetURL, recordID, errormessage);
            	FieldOneApplication.logEvent("Put to server request", null, details, null);
            	
            	if ( Util.isMatch(errormessage, SESSION_ERROR_PATTERN) ) {
            		Log.d("FO", "Server error - trying to re-login.");
            		if (logBackIn(false)) {
            			httpput.setHeader("sessionid", Config.getSessionId());
            			httpResponse = httpclient.execute(targetHost, httpput);
            			if (httpResponse.getStatusLine().getStatusCode() != 204) {
            				xmlString = EntityUtils.toString(httpResponse.getEntity());
            				errormessage = Util.tryParseErrorMessage(xmlString);
            				throw new ServerException(ServerExceptionType.SERVER_ERROR, errormessage);
            			} else {
			            	details = String.format("Table: %s; Record ID: %d", tableName, recordID);
			            	FieldOneApplication.logEvent("Put to server request", "Put OK", details, null);
            			}
                    } else {
                    	success = false;
                    }
                } else if ( Util.isMatch(errormessage, ACCESS_TO_NONEXISTENT_RECORD_PATTERN) ) {
                	throw new ServerException(ServerExceptionType.RECORD_NOT_EXIST,
                			getContext().getString(R.string.error_update_unexistent_record, recordID));
                } else {
                	throw new ServerException(ServerExceptionType.SERVER_ERROR, errormessage);
                }
            }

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
        }  catch (IOException e) {
        	String details = String.format("Table: %s; URL: %s; Record ID: %d", tableName, targetURL, recordID);
        	FieldOneApplication.logEvent("Put to server request", "Put failed", details, e);
            success = false;
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }

        return success;
    }

    /**
     * Expects 201 Created and returns the new key parsed from the response body. It returns 0 when
     * no key is found, including after IO or protocol errors, which are only printed.
     */
    public static int postToServer( String postdata, String tableName) throws ServerException {
    	int responseID = 0;
    	String targetURL = getUrlPrefixNoAuth() + urlPrefixByTableName(tableName) + "/" + tableName;

    	Log.d("FO", "POST url = " +targetURL);

    	System.out.println( postdata );
        HttpURLConnection connection = null;
        HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
    	HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpHost targetHost = new HttpHost(Config.getServer(), Integer.parseInt( Config.getPort() ), "http");
        HttpPost httppost = new HttpPost(targetURL);

        try{
            httpclient.getCredentialsProvider().setCredentials(  new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(Config.getDbFile()+"\\" + Config.getUserName() + ":" + Config.getPassword()));
            StringEntity se = new StringEntity(postdata, "UTF-8");
            se.setContentType("application/atom+xml");
            System.out.println(se.toString());
            httppost.addHeader("Accept", "application/atom+xml");
            httppost.setHeader("Content-Type", "application/atom+xml");
            httppost.setHeader("sessionid", Config.getSessionId());
            httppost.setHeader("format", "json");
            httppost.setEntity(se);
            HttpResponse httpResponse = httpclient.execute(httppost);

            Log.d("FO", "POST response is: "+ httpResponse.getStatusLine().getStatusCode());

            String xmlString = EntityUtils.toString(httpResponse.getEntity());

            Log.d("FO", "Post response is: "+ xmlString);
            if (httpResponse.getStatusLine().getStatusCode() != 201) {
                Log.d("FO", "POST failed");
            
                String errormessage = Util.tryParseErrorMessage(xmlString);
                // After a relogin, a repeat that gets 201 falls through to the key parsing on the
                // new body. A relogin that returns false also falls through, and the error body is
                // parsed.
                if ( Util.isMatch(errormessage, SESSION_ERROR_PATTERN) ) {
            		Log.d("FO", "Server error - trying to re-login.");
            		if (logBackIn(false)) {
            			httppost.setHeader("sessionid", Config.getSessionId());
            			httpResponse = httpclient.execute(targetHost, httppost);
            			xmlString = EntityUtils.toString(httpResponse.getEntity());
            			if (httpResponse.getStatusLine().getStatusCode() != 201) {
            				errormessage = Util.tryParseErrorMessage(xmlString);
            			
            				if (Util.isMatch(errormessage, DATA_DUPLICATION_PATTERN)) {
            					throw new ServerException(ServerExceptionType.DATA_DUPLICATION, errormessage);
				            } else {
			            		throw new ServerException(ServerExceptionType.SERVER_ERROR, errormessage);
				            }
            			}
                    }
                } else if (Util.isMatch(errormessage, DATA_DUPLICATION_PATTERN)) {
                	throw new ServerException(ServerExceptionType.DATA_DUPLICATION, errormessage);
                } else {
            		throw new ServerException(ServerExceptionType.SERVER_ERROR, errormessage);
                }
            }

            // Scans the body for entries like ESvcOrderTrans('5821')< and keeps the last match,
            // here 5821. The table name goes into the regex as it is.
            Pattern p = Pattern.compile(tableName+"\\('([0-9]+)'\\)<");
            Matcher m = p.matcher(xmlString);
            while (m.find()) {
            	String id = m.group(1);
                responseID = Integer.valueOf(id);
            }

            Log.d("FO", "POST response ID is: " + responseID);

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
        }  catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(connection != null) connection.disconnect();
        }

        return responseID;
    }

    /**
     * To delete record from server;
     *
     * @param tableName
     * @param recordID
     * @throws ServerException
     */
    public static boolean deleteToServer(String tableName, int recordID) throws ServerException {

    	// Expects 200. Session errors lead to one relogin and one repeat, and a missing or changed
    	// record gives RECORD_NOT_EXIST, as in putToServer. Protocol and IO errors give false.
    	boolean success = true;
    	String targetURL = getUrlPrefixNoAuth() + urlPrefixByTableName(tableName) + "/" + tableName + "(" + recordID + ")";

    	Log.d("FO", "DELETE url = " +targetURL);

    	HttpURLConnection connection = null;
    	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
    	HttpConnectionParams.setSoTimeout(httpParameters, 30000);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        HttpHost targetHost = new HttpHost(Config.getServer(),
                Integer.parseInt( Config.getPort() ), "http");
        HttpDelete httpdelete = new HttpDelete(targetURL);

        try{
            httpclient.getCredentialsProvider().setCredentials(
                    new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(Config.getDbFile()+"\\" +
                            Config.getUserName() + ":" + Config.getPassword()));

            httpdelete.addHeader("Accept","application/atom+xml");
            httpdelete.setHeader("Content-Type", "application/atom+xml");
            httpdelete.setHeader("sessionid", Config.getSessionId());
            HttpResponse httpResponse = httpclient.execute(targetHost, httpdelete);

            Log.d("FO", "DELETE response is: " + httpResponse.getStatusLine().getStatusCode());

            String xmlString = EntityUtils.toString(httpResponse.getEntity());

            Log.d("FO", "DELETE xml is: " + xmlString);

            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                Log.d("FO", "DELETE failed");
            	String errormessage = Util.tryParseErrorMessage(xmlString);
            	if ( Util.isMatch(errormessage, SESSION_ERROR_PATTERN) ) {
            		Log.d("FO", "Server error - trying to re-login.");
            		if (logBackIn(false)) {
            			httpdelete.setHeader("sessionid", Config.getSessionId());
            			httpResponse = httpclient.execute(targetHost, httpdelete);
            			if (httpResponse.getStatusLine().getStatusCode() != 200) {
            				errormessage = Util.tryParseErrorMessage( EntityUtils.toString(httpResponse.getEntity()) );
            				throw new ServerException(ServerExceptionType.SERVER_ERROR, errormessage);
            			}
                    } else {
                    	success = false;
                    }
                } else if ( Util.isMatch(errormessage, ACCESS_TO_NONEXISTENT_RECORD_PATTERN) ) {
					throw new ServerException(ServerExceptionType.RECORD_NOT_EXIST,
							getContext().getString(R.string.error_delete_unexistent_record, recordID));
				} else {
                    throw new ServerException(ServerExceptionType.SERVER_ERROR, errormessage);
                }
            }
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
        } catch (ClientProtocolException e) {
            success = false;
            e.printStackTrace();
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        } finally {
            if(connection != null) connection.disconnect();
        }
        return success;
    }
    
    /**
     * Performs the request for a number of time, which is specified by given retry count
     * @param get
     * @param retryCount
     * @return Server response or NULL if it was not received
     * @throws IOException
     * @throws ServerException
     */
    private static HttpResponse executeGetRequest(HttpGet get, int retryCount) throws IOException, ServerException {
    	// Only connect and read timeouts are retried, and the last one becomes
    	// CONNECTION_TIMED_OUT. With retryCount 4, the exception comes on the fourth timeout. DNS
    	// and socket errors throw at once, and other IOExceptions pass through. A count below 1 is
    	// raised to 1.
    	HttpResponse response = null;
    	
    	if (retryCount < 1) {
    		retryCount = 1;
    	}
    	
    	for (int i=0; i<retryCount; i++) {
    		try {
    			response = getClient().execute(get);
    			break;
    		} catch (ConnectTimeoutException e) {
    			Log.d("FO", "Connection timed out. Retrying request.");
    			if (i==retryCount - 1) {
    				throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
    			}
    		} catch (SocketTimeoutException e) {
    			Log.d("FO", "Connection timed out. Retrying request.");
    			if (i==retryCount - 1) {
    				throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
    			}
    		} catch (UnknownHostException e) {
    			e.printStackTrace();
    			throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
    		} catch (SocketException e) {
    			e.printStackTrace();
    			throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
    		}
        }
    	
    	return response;
    }
    
    /**
     * Performs single request.
     * @param get
     * @return Server response or NULL if it was not received
     * @throws IOException
     * @throws ServerException
     */
    private static HttpResponse executeGetRequest(HttpGet get) throws IOException, ServerException {
    	return executeGetRequest(get, 1);
    }
    
    /**
     * Создание начальной БД приватно для приложения
     * @param c
     * @throws IOException
     */
    public void copyDataBase(Context c) throws IOException{
        // Copies the database file shipped in assets under the Config.getDbFile name into
        // Config.dbPath. An IOException, such as a missing asset, is only printed despite the
        // throws clause.
        Log.d("FO","In copyDataBase method of the DataService class.");

        //Open your local db as the input stream
        try {
        	InputStream myInput = c.getAssets().open(Config.getDbFile() + ".db");
            String outFileName = Config.dbPath + getDatabaseName();

            //Open the empty db as the output stream
            OutputStream myOutPut = new FileOutputStream(outFileName);

            //transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) != -1) {
				myOutPut.write(buffer, 0, length);
			}

            //Close the streams
            myOutPut.flush();
            myOutPut.close();
            myInput.close();

        } catch (IOException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Проверка состояния ответа
     * @param json
     * @return JSONArray results
     * @throws JSONException
     * @throws ServerException
     */
    static JSONArray getJSONResultOrThrow(JSONObject json) throws JSONException, ServerException {
        // Reads the OData verbose layout {"d":{"results":[...]}} or {"error":{"message":...}}. It
        // returns null when neither member is present, so callers must check for null.
        JSONArray results = null;
        if (json.has("d")) {
            results = json.getJSONObject("d").getJSONArray("results");
        } else if (json.has("error")) {
            String message = json.getJSONObject("error").getString("message");
            throw new ServerException(ServerExceptionType.SERVER_ERROR, message);
        }
        return results;
    }

    /**
     * Проверка состояния ответа
     * @param json
     * @param objectName name of the needed JSON object
     * @return JSONObject results
     * @throws JSONException
     * @throws ServerException
     */
    static JSONObject getJSONResultOrThrow(JSONObject json, String objectName) throws ServerException, JSONException {
        // Same check for RPC replies, which carry their payload under objectName, usually
        // "result". It also returns null when both are missing.
        JSONObject results = null;
        if (json.has(objectName)) {
            results = json.getJSONObject(objectName);
        } else if (json.has("error")) {
            String message = json.getJSONObject("error").getString("message");
            throw new ServerException(ServerExceptionType.SERVER_ERROR, message);
        }
        return results;
    }

    /**
     * Returns a HashMap of column names and column types
     * @deprecated odata operations should use metadata to create tables.
     * @param tableName
     * @param db
     * @return
     */
    @Deprecated
    public static HashMap<String,String> getColumnNames(String tableName, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("pragma table_info("+tableName+")",null);
        if (!cursor.moveToFirst()){
            cursor.close();
            return null;
        }

        HashMap<String,String> ret = new HashMap<String, String>(cursor.getCount());
        int i = 0;
        do {
            ret.put(cursor.getString(1),cursor.getString(2));
            i++;
        } while(cursor.moveToNext());

        cursor.close();
        return ret;
    }

    public static boolean isTableExists(String tableName, SQLiteDatabase db) {
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
    	Cursor cursor = db.rawQuery(query, null);
    	
    	if (cursor != null) {
            try {
				if (cursor.getCount() > 0) {
				    return true;
				}
		    } finally {
		    	cursor.close();
		    }
    	}
        
        return false;
    }
    
    /**
     * Check if the table has column in schema
     * @param table Table to check
     * @param column Column to cehck
     * @param db Database to use 
     * @return True if the column exists in the table
     */
    public static boolean isColumnExists(String table, String column, SQLiteDatabase db) {
    	// The name comparison is exact and case-sensitive, although SQLite column names are not,
    	// so "qty" does not match a column named "Qty".
    	String query = "PRAGMA table_info(" + table + ")";
    	
        Cursor cursor = db.rawQuery(query, null);
        try {
            int nameColId = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
            	String name = cursor.getString(nameColId);
            	if (name.equals(column)) {
            		return true;
            	}
            }
        } finally {
            cursor.close();
        }
        
        return false;
    }

    /**
     * Returns the server's key name that createTable stored for the table, or "" when none was
     * stored.
     */
    public static String getPrimaryKeyName(SQLiteDatabase db, String tableName) {
    	String pk = "";
    	String column = "pk_name";
    	Cursor cursor = null;
    	try {
		cursor = db.query("pk_references", new String[] { column }, "table_name = ?", new String[]{tableName}, null, null, null);
		if (cursor.moveToFirst()) {
			pk = cursor.getString(cursor.getColumnIndex(column));
		}
		} finally {DBUtil.safeCloseCursor(cursor);}
    	return pk;
    }
    
    /**
     * Maps OData types to SQLite types: INT16, INT32, INT64 and DATETIMEOFFSET become INTEGER;
     * DECIMAL and DOUBLE become REAL; BINARY becomes BLOB; anything else becomes case-insensitive
     * TEXT. The first key property is renamed _id and becomes PRIMARY KEY only when its type maps
     * to INTEGER. For example, key ID Int32 plus Name String give "CREATE TABLE X (_id INTEGER
     * PRIMARY KEY, Name TEXT collate nocase);". The substring removes the trailing ", ". The
     * original key name goes into pk_references for buildXMLData and getPrimaryKeyName.
     */
    public static void createTable ( EdmEntityType et, SQLiteDatabase db ) {
    	String pk;
    	if ( et.getKeys().size() > 0 ) {
    		pk = et.getKeys().get(0);
    	} else {
    		pk="";
    	}

    	Log.d("FO", "Creating " + et.getName());
    	String createSQL = "CREATE TABLE " + et.getName() + " (";
    	for ( EdmProperty property : et.getProperties() ) {
    		createSQL += pk.equals( property.getName() ) ? "_id" : property.getName();
    		if (property.getType() == EdmSimpleType.INT16
    				|| property.getType() == EdmSimpleType.INT32
    				|| property.getType() == EdmSimpleType.INT64
    				|| property.getType() == EdmSimpleType.DATETIMEOFFSET ) {
    			createSQL += " INTEGER" + ( pk.equals( property.getName() ) ? " PRIMARY KEY, " : ", " );
    		} else if ( property.getType() == EdmSimpleType.DECIMAL || property.getType() == EdmSimpleType.DOUBLE ) {
    			createSQL += " REAL, ";
    		} else if ( property.getType() == EdmSimpleType.BINARY ) {
    			createSQL += " BLOB, ";
    		} else {
    			createSQL += " TEXT collate nocase, ";
    		}
    	}
    	createSQL = createSQL.substring(0, createSQL.length() - 2) + ");";
    	db.execSQL(createSQL);

    	if ( et.getKeys().size() > 0 ) {
    		ContentValues row = new ContentValues();
    		row.put("table_name", et.getName());
    		row.put("pk_name", et.getKeys().get(0));
    		db.insert("pk_references", null, row);
    	}
    }

    @Deprecated
    private static void syncTableStructure ( EdmEntityType et, SQLiteDatabase db ) {
    	String pk;
    	if ( et.getKeys().size() > 0 ) {
    		pk = et.getKeys().get(0);
    	} else {
    		pk="";
    	}

    	Log.d("FO", "Syncing Structure " + et.getName() );

    	String fld;
    	boolean fldExists;
    	HashMap<String,String> fields = getColumnNames(et.getName(),db);

    	for ( EdmProperty property : et.getProperties() ) {
    		fld = pk.equals( property.getName() ) ? "_id" : property.getName();
    		fldExists = fields.containsKey( fld );


    		if ( !fldExists ) {
    			Log.d("FO", "Adding Field: " + fld );
    			// Add Column with type
        		String alterSQL = "ALTER TABLE " + et.getName() + " ";
        		alterSQL += " ADD COLUMN " + fld;
        		if (property.getType() == EdmSimpleType.INT16
        				|| property.getType() == EdmSimpleType.INT32
        				|| property.getType() == EdmSimpleType.INT64
        				|| property.getType() == EdmSimpleType.DATETIMEOFFSET ) {
        			alterSQL += " INTEGER ";
        		} else if ( property.getType() == EdmSimpleType.DECIMAL || property.getType() == EdmSimpleType.DOUBLE ) {
        			alterSQL += " REAL ";
        		} else if ( property.getType() == EdmSimpleType.BINARY ) {
        			alterSQL += " BLOB ";
        		} else {
        			alterSQL += " TEXT collate nocase ";
        		}
        		db.execSQL(alterSQL);
    		} else {
    			// Validate our types
    			String type = "TEXT";
    			if (property.getType() == EdmSimpleType.INT16
        				|| property.getType() == EdmSimpleType.INT32
        				|| property.getType() == EdmSimpleType.INT64
        				|| property.getType() == EdmSimpleType.DATETIMEOFFSET ) {
        			type = "INTEGER";
        		} else if ( property.getType() == EdmSimpleType.DECIMAL || property.getType() == EdmSimpleType.DOUBLE ) {
        			type = "REAL";
        		} else if ( property.getType() == EdmSimpleType.BINARY ) {
        			type = "BLOB";
        		}
        		if ( fields.get(fld).equalsIgnoreCase(type) == false ) {
        			Log.d("FO", "Structure Changed on " + fld + " FROM " + fields.get(fld) + " TO " + type + ". No ALTER support for this change." );
    			}
    		}
    	}
    }

    /**
     * Returns a function that inserts an Atom category element right after the first </author>,
     * but only when <content follows it directly. An entry without that exact sequence comes back
     * unchanged.
     */
    private static Func1<String, String> insertCategory(final String term) {
		return new Func1<String, String>() {
			@Override
			public String apply(String entryXml) {
				int i = entryXml.indexOf("</author><content");
				if (i >= 0) {
					i += "</author>".length();
					String categoryXml = String
							.format("<category term=\"%s\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>",
									term);
					entryXml = entryXml.substring(0, i) + categoryXml
							+ entryXml.substring(i);
				}
				return entryXml;
			}
		};
	}

    public static void tryCreateIndexes(SQLiteDatabase db) {
    	// Runs the statements of the db_indexes raw script against the given database, with
    	// parsing as in readLines.
    	DatabaseHelper.executeScriptFromResources(db, getContext(), R.raw.db_indexes);
    }

    public static void createDBContent(SQLiteDatabase db) throws ServerException {
    	// Goes through the singleton without a handler, so progress messages go to whatever
    	// handler an earlier getInstance call set, if any.
    	DatabaseHelper.getInstance(getContext()).createDBContent(db);
    }

    /**
     * Loads schemas from the consumer metadata into the given list
     * @param consumer
     * @param schemaList
     * @throws ServerException
     */
    static void fillSchemasList(ODataConsumer consumer, ArrayList<EdmSchema> schemaList) throws ServerException {
    	// Fetches the service metadata. When that fails, the exception text decides the error
    	// type: ConnectException or SocketException give CONNECTION_ERROR, SocketTimeoutException
    	// gives CONNECTION_TIMED_OUT, the session pattern gives SESSION_ERROR, and anything else
    	// gives SERVER_ERROR with the message. "SocketTimeoutException" does not contain
    	// "SocketException", so the first check does not catch timeouts.
    	try {
    		for (EdmSchema schema : consumer.getMetadata().getSchemas()) {
    			schemaList.add(schema);
    		}
    	} catch (Exception e) {
    		String errorMessage = Util.tryParseErrorMessage(e.getMessage());
    		if (errorMessage.contains("ConnectException") || errorMessage.contains("SocketException")) {
    			throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
    		}
    		if (errorMessage.contains("SocketTimeoutException")) {
    			throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
    		}
    		if (Util.isMatch(errorMessage, SESSION_ERROR_PATTERN)) {
    			throw new ServerException(ServerExceptionType.SESSION_ERROR);
    		}
    		throw new ServerException(ServerExceptionType.SERVER_ERROR, errorMessage);
    	}
    }

    /**
     * Sends the file to the server
     * @param URL
     * @param file
     * @param isEmptyFile send request without body
     * @return true if server accepted the file
     * @throws ServerException
     * @throws IOException
     */
    public static boolean uploadFile(String URL, File file, boolean isEmptyFile) throws ServerException, IOException {
    	// POSTs the file as application/octet-stream with the session header, using 5 s to
    	// connect, 30 s to read and a 30 s wait for a pooled connection. Status 401 becomes
    	// SESSION_ERROR, so callers can log in again. 200, 201 and 202 give true, and any other
    	// status gives false.
    	boolean success = false;
    	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
    	HttpConnectionParams.setSoTimeout(httpParameters, 30000);
    	HttpProtocolParams.setUseExpectContinue(httpParameters, false);
    	ConnManagerParams.setMaxTotalConnections(httpParameters, 5);
    	ConnManagerParams.setTimeout(httpParameters, 30000L);
    	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

    	Log.d("FO", "HttpPost URL = " + URL);
    	HttpPost httpPost = new HttpPost(URL);
    	httpPost.setHeader("sessionid", Config.getSessionId());
    	httpPost.setHeader("Accept", "blob/*");
    	if (isEmptyFile) {
    		httpPost.setEntity(null);
    	} else {
    		FileEntity entity = new FileEntity(file, "application/octet-stream");
    		httpPost.setEntity(entity);
    	}
    	httpPost.setParams(httpParameters);

    	HttpResponse response;
    	int code;
    	try {
    		response = httpClient.execute(httpPost);
    		code = response.getStatusLine().getStatusCode();
    	} catch (IllegalArgumentException e) {
    		Log.e("FO", "IllegalArgumentException: " + e.toString(), e);
    		throw e;
    	} catch (ConnectTimeoutException e) {
    		e.printStackTrace();
    		throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
    	} catch (SocketTimeoutException e) {
    		e.printStackTrace();
    		throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
    	} catch (SocketException e) {
    		e.printStackTrace();
    		throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
    	} catch (UnknownHostException e) {
    		e.printStackTrace();
    		throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
    	} catch (IOException e) {
    		Log.e("FO", "IOException: " + e.toString(), e);
    		throw e;
    	}

    	// The file port answers 401 when the session is gone, as saveResponseToFile reads it.
    	if (code == 401) {
    		throw new ServerException(ServerExceptionType.SESSION_ERROR);
    	}
    	if (code == 200 || code == 201 || code == 202) {
    		success = true;
    	}

    	Log.d("FO", "Post Response: " + response.toString());

    	return success;
    }

    /**
     * Downloads the file from the server into the given directory
     * @param URL
     * @param outputDir
     * @param fileName
     * @return Saved file
     * @throws ServerException
     * @throws IOException
     */
    public static File downloadFile(String URL, File outputDir, String fileName) throws ServerException, IOException {
    	// Uses a 60 s read timeout for large files. Util.saveResponseToFile checks the status and
    	// writes the body into outputDir under fileName. Network errors become the same typed
    	// ServerExceptions as in postPage.
    	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
    	HttpConnectionParams.setSoTimeout(httpParameters, 60000);
    	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
    	HttpContext localContext = new BasicHttpContext();

    	HttpGet get = new HttpGet(URL);
    	Log.d("FO", "HttpGet URL = " + URL);
    	get.setHeader("sessionid", Config.getSessionId());
    	get.setHeader("Accept", "blob/*");

    	try {
    		HttpResponse response = httpClient.execute(get, localContext);
    		return Util.saveResponseToFile(response, outputDir, fileName);
    	} catch (IllegalArgumentException e) {
    		Log.e("FO", "IllegalArgumentException: " + e.toString(), e);
    		throw e;
    	} catch (ConnectTimeoutException e) {
    		e.printStackTrace();
    		throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
    	} catch (SocketTimeoutException e) {
    		e.printStackTrace();
    		throw new ServerException(ServerExceptionType.CONNECTION_TIMED_OUT);
    	} catch (SocketException e) {
    		e.printStackTrace();
    		throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
    	} catch (UnknownHostException e) {
    		e.printStackTrace();
    		throw new ServerException(ServerExceptionType.CONNECTION_ERROR);
    	} catch (IOException e) {
    		Log.e("FO", "IOException: " + e.toString(), e);
    		throw e;
    	}
    }

    /**
     * Owns the one SQLiteOpenHelper for the current database name and the progress handler used
     * during first-time creation. Its static script helpers split raw SQL resources into single
     * statements.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

		static final String COMMENT_START = "--";

		/**
		 * Marks the end of a statement in script files. readLines removes the last one from each
		 * statement before it is executed.
		 */
		private static final char END_LINE = ';';

    	/**
    	 * Set by onCreate only when a connection is available, read by checkDatabase to decide
    	 * whether to download content, and cleared after createDBContent.
    	 */
    	private boolean newDatabase = false;

    	public boolean isNewDatabase() {
			return newDatabase;
		}

		/**
		 * Single shared helper. closeInstance clears it, and the next getInstance builds a new one
		 * with the current database name and context.
		 */
		private static DatabaseHelper _dbHelper;

    	/**
    	 * During database creation we will push progress status to this hadler
    	 */
    	private Handler createHandler;

        private Context context;

        DatabaseHelper(Context context) {
            super(context, DataService.getDatabaseName(), null, DATABASE_VERSION);
            this.context = context;
            Log.d("FO","DatabaseHelper="+ DataService.getDatabaseName() );
        }

        DatabaseHelper(Context context, Handler handler){
        	this(context);
        	this.createHandler = handler;
        }

        /**
         * An existing instance keeps its context and name but takes the new handler, so the latest
         * caller gets the progress messages.
         */
        public static DatabaseHelper getInstance(Context context, Handler handler) {
        	if (_dbHelper == null) {
        		_dbHelper = new DatabaseHelper(context, handler);
        	} else {
        		_dbHelper.setHandler(handler);
        	}
        	return _dbHelper;
        }

        /**
         * Keeps whatever handler an earlier getInstance(context, handler) call set.
         */
        public static DatabaseHelper getInstance(Context context) {
        	if (_dbHelper == null) {
        		_dbHelper = new DatabaseHelper(context);
        	}
        	return _dbHelper;
        }

        public static void closeInstance() {
        	if (_dbHelper != null) {
        		_dbHelper.close();
        		_dbHelper = null;
        	}
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
         	String createSQL;

         	createSQL = "CREATE TABLE db_changes (_id INTEGER PRIMARY KEY,table_name TEXT,change_type TEXT,record_id INTEGER,date_added TEXT, UNIQUE (table_name, change_type, record_id) ON CONFLICT IGNORE) ;";
         	db.execSQL(createSQL);

         	createSQL = "CREATE TABLE pk_references (table_name TEXT PRIMARY KEY, pk_name TEXT)";
         	db.execSQL(createSQL);

         	createSQL = "CREATE TABLE user_data (_id INTEGER PRIMARY KEY, Username TEXT, Password TEXT,"
         			+ "ServerSessionID TEXT, ScheduleRightsMap TEXT, AccessRightsMap TEXT)";
         	db.execSQL(createSQL);

         	if (Util.checkInternetConnection(context)) {
         		// Starts the progress bar at zero before createDBContent reports lookup loading.
         		currentProgress = 0;
    	         	newDatabase = true;
    	         	
    	         	Config.setIsSyncedAfterStart(true);
            }
        }

        /**
         * Builds the lookup tables first, with the progress divider 92. Next come the misc tables,
         * but only on servers with SCHEDULE_ATTACHMENTS. The index script runs after those, and
         * then the work-order, AR and inventory tables are created. Only tables under the lookup
         * prefix get rows here. Clearing the handler at the end stops further messages to the
         * login screen, and the stored file version records the completed build.
         */
        public void createDBContent(SQLiteDatabase db) throws ServerException {
            ArrayList<String> limitTo = new ArrayList<String>();
            
            Collections.addAll(limitTo, LOOKUP_ITEMS);
            createConsumerFromUrl(db, limitTo, LOOKUP_URL_PREFIX, 92);
            
            if (CompatibilityManager.isFeaturePresent(ServerFeature.SCHEDULE_ATTACHMENTS)) {
            	limitTo.clear();
            	Collections.addAll(limitTo, MISC_ITEMS);
            	createConsumerFromUrl(db, limitTo, MISC_URL_PREFIX, 2);
            }
            
			executeScriptFromResources(db, context, R.raw.db_indexes);
        	limitTo.clear();

			Collections.addAll(limitTo, WORK_ORDER_ITEMS);
			createConsumerFromUrl(db, limitTo, WORK_ORDER_URL_PREFIX, 2);

			limitTo.clear();
			Collections.addAll(limitTo, AR_ITEMS);
			createConsumerFromUrl(db, limitTo, AR_URL_PREFIX, 2);

			limitTo.clear();
			Collections.addAll(limitTo, INVENTORY_ITEMS);
			createConsumerFromUrl(db, limitTo, INVENTORY_URL_PREFIX, 2);

			newDatabase = false;
        	createHandler = null;
        	
        	Config.setLocalFileVersion(Config.getLastUsedVersion());
        }
        
        /**
         * The session ID is fixed inside the client behaviour when it is built, so after a relogin
         * a new behaviour and consumer must be built. The first attempt always passes 92 as the
         * divider and only the repeat passes progDivider. Progress is computed only for the lookup
         * prefix, whose divider is also 92, so both report on the same scale.
         */
        private void createConsumerFromUrl(SQLiteDatabase db, ArrayList<String> limitTo, String consumerUrlPrefix, int progDivider) throws ServerException {

        	OClientBehavior sessAuth = new SessionAuthenticationBehavior(Config.getSessionId());
        	ODataConsumer consumer = ODataJerseyConsumer.newBuilder(getUrlPrefixNoAuth() + consumerUrlPrefix).setClientBehaviors(sessAuth).build();
        	
        	try {
        		createFromConsumer(db, consumer, limitTo, consumerUrlPrefix, 92);
        	} catch (ServerException e) {
				Log.e("FO", "Error message is " + e.getMessage());
				if (e.getType().equals(ServerExceptionType.SESSION_ERROR)) {
					Log.d("FO", "Server error - trying to re-login.");
					if (logBackIn(false)) {
						sessAuth = new SessionAuthenticationBehavior(Config.getSessionId());
						consumer = ODataJerseyConsumer.newBuilder(getUrlPrefixNoAuth() + consumerUrlPrefix).setClientBehaviors(sessAuth).build();
						createFromConsumer(db, consumer, limitTo, consumerUrlPrefix, progDivider);
	        	    }
				} else {
                	throw e;
                }
			}
        }

        /**
         * Reads the metadata schemas and creates a table for each allowed entity type, recording
         * its key name. Only for the lookup prefix does it then load rows: first the $count, then
         * pages of 500 inserted with plain insert.
         */
        private void createFromConsumer(SQLiteDatabase db, ODataConsumer consumer, ArrayList<String> limitTo, String currentPrefix, int progDivider) throws ServerException {
        	String url;
        	int currentEntityCt = 0;

        	String userPassword =  Config.getDbFile()+"\\" + Config.getUserName() + ":" + Config.getPassword();
        	String encoded = Base64.encodeBase64String(userPassword.getBytes());
        	encoded = encoded.replaceAll("\r\n?", "");

			ArrayList<EdmSchema> schemaList = new ArrayList<EdmSchema>();
			Map<String, String> entityTablePkMap = new HashMap<String, String>();
			
			try {
				fillSchemasList(consumer, schemaList);
        	} catch (ServerException e) {
				if (e.getType().equals(ServerExceptionType.SESSION_ERROR)) {
					if (logBackIn(false)) {
						fillSchemasList(consumer, schemaList);
					}
				} else {
                	throw e;
                }
			}
			
			for (EdmSchema schema : schemaList) {
				for (EdmEntityType et : schema.getEntityTypes()) {
					// A null limitTo allows every entity type in the schema.
					if (limitTo != null && !limitTo.contains(et.getName())) {
						continue;
					}
					
					String pkName = "";
					if (et.getKeys().size() > 0) {
						pkName = et.getKeys().get(0);
					}
					entityTablePkMap.put(et.getName(), pkName);
					
					createTable(et, db);
				}
			}
			
			schemaList.clear();

			// HashMap key order is unspecified, so tables load in no fixed order. currentEntityCt
			// counts tables as each one starts, for the progress formula.
			for (String tableName : entityTablePkMap.keySet()) {
				HttpGet get;
				HttpResponse response;
				JSONObject json;
				JSONArray results;

				currentEntityCt++;
				// Only lookup tables are filled with data here

				if ( currentPrefix.equals(LOOKUP_URL_PREFIX) ) {
					
					try {
						// Request the record count, then load the table page by page
						String ct_url = getUrlPrefixNoAuth() + currentPrefix + "/" + tableName
							+ "/" + "$count?$format=json";
						get = new HttpGet(ct_url);
                        get.addHeader("sessionid", Config.getSessionId());
                        String ret = null;

						response = executeGetRequest(get, INITIAL_SYNC_REQUEST_RETRY_COUNT);
						
						try {
		                    ret = Util.parseResponse(response);
		                } catch (ServerException e) {
		                	Log.e("FO", "Error message is " + e.getMessage());
		                	if (e.getType().equals(ServerExceptionType.SESSION_ERROR)) {
		                		Log.d("FO", "Server error - trying to re-login.");
		                		if (logBackIn(false)) {
		                			get.setHeader("sessionid", Config.getSessionId());
		                			ret = Util.parseResponse(executeGetRequest(get));
		                		}
			                } else {
			                	throw e;
			                }
		                }
						
	                    // When the count cannot be read, ct stays 1, so the loop still requests
	                    // one page starting at 0.
	                    int ct = 1; // if we have an issue getting our $count we really wont return anything.
	                    
						if (ret != null) {
							json = new JSONObject(ret);
							ret = null;
							JSONArray ct_results = getJSONResultOrThrow(json);
							ct = ct_results.getJSONObject(0).getInt("ColumnALL");
							Log.d("FO", "Count for " + tableName + " is " + ct);
						} else {
							Log.d("FO", "NULL ct_url = " + ct_url);
						}

						// For 1200 rows this requests skips 0, 500 and 1000: three pages, the last
						// one holding 200 rows.
						for (int skip=0, top=500; skip < ct; skip+=top) {
							url = getUrlPrefixNoAuth() + currentPrefix + "/" + tableName + "?$format=json" + "&$skip=" + skip + "&$top=" + top;
                            Log.d("FO", "url = "+ url);
							
                            get = new HttpGet(url);
                            get.addHeader("sessionid", Config.getSessionId());
                            
                            try {
                            	response = executeGetRequest(get);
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
                            }
							
							if ( response != null ) {
								// Parse and process records as needed.
								try {
		                    		ret = Util.parseResponse(response);
		                    	} catch (ServerException e) {
		                    		Log.e("FO", "Error message is " + e.getMessage());
		                    		if (e.getType().equals(ServerExceptionType.SESSION_ERROR)) {
		                    			Log.d("FO", "Server error - trying to re-login.");
		                    			if (logBackIn(false)) {
		                    				get.setHeader("sessionid", Config.getSessionId());
		                    				ret = Util.parseResponse(executeGetRequest(get)) ;
		                    			}
		                    		} else {
		                    			throw e;
		                    		}
		                    	}
								if (ret != null) {
									json = new JSONObject(ret);
									ret = null;
									results = getJSONResultOrThrow(json);
									for (int i = 0; i < results.length(); i++) {
										JSONObject o = results.getJSONObject(i);
										ContentValues contentValues;
										contentValues = Util.jsonToContentValues(o, entityTablePkMap.get(tableName));
										// A row the table refuses, for example because of a
										// duplicate key, is logged and skipped; the remaining rows
										// continue.
										if (db.insert(tableName, null, contentValues) == -1) {
											Log.d("FO", "Unable to insert=" + contentValues.toString());
										}
									}

									// Worked example with 4 lookup tables, divider 92, the second
									// table, ct 1000 and skip 500: 2/4*92 is 46, plus
									// 500/1000/4*92 which is 11.5, so 57.5 rounds to 58. At skip 0
									// the value 1 is used in place of 0.
									double current = (skip == 0 ? 1 : skip);
									currentSecondaryProgress = (int)Math.round( ((double)currentEntityCt / (double)entityTablePkMap.size() * (double)progDivider ) + (current/(double)ct/(double)entityTablePkMap.size() * (double)progDivider));

									updateCreateProgress(currentSecondaryProgress);
									Log.d("FO", "CurrentSecondaryProgress = " + currentSecondaryProgress );
								}
							}
		            	}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
        }

		/**
		 * Notifies UI thread about creation progress
		 * @param progress Current progress in percentage
		 */
		private void updateCreateProgress(int progress) {
			// dispatchMessage runs the handler's code at once on the calling thread rather than
			// queuing it on the handler's looper.
			if (createHandler != null) {
				Message msg = createHandler.obtainMessage(LoginActivity.PROGRESS_UPDATE);
				msg.arg1 = progress;
				createHandler.dispatchMessage(msg);
			}
		}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // Only logs; no tables are dropped or changed, whatever the message says.
         Log.w("i","Upgrading database from version " + oldVersion + " to "
         + newVersion + ", which will destroy all old data");
         }

        private void setHandler(Handler handler) {
			this.createHandler = handler;
		}

        /**
		 * Executes series of scripts from provided resources
		 * @param db
		 * @param scriptResources
		 * @return
		 */
		public static boolean executeScriptFromResources(SQLiteDatabase db, Context context, Object... scriptResources) {
			// Every resource ID is cast to Integer, so any other argument type throws
			// ClassCastException. All scripts are parsed first and then executed in the order
			// given. The result is always true.
			final Collection<String> scripts = new ArrayList<String>();
			for (Object scriptRes : scriptResources) {
				scripts.addAll(readDatabaseScript(context, (Integer) scriptRes));
			}
			executeMultipleSQL(db, scripts);
			return true;
		}

		/**
		 * Executes series of scripts
		 * @param db
		 * @param scripts
		 */
		public static void executeMultipleSQL(SQLiteDatabase db,
				Collection<String> scripts) {
			// The if has no braces and guards only the log line, so execSQL runs for every string.
			// readLines never returns empty statements, so that causes no harm with parsed
			// scripts.
			for (final String singleScript : scripts) {
				if (!TextUtils.isEmpty(singleScript))
					Log.d("FO", "prepare to execute script");
				db.execSQL(singleScript);
				Log.d("FO", "executed: " + singleScript);
			}
		}

		/**
		 * Reads set of SQL statements from raw resource
		 * @param context
		 * @param fileID
		 * @return
		 */
		public static Collection<String> readDatabaseScript(Context context, int fileID) {
			// Reads the raw resource in the platform default charset. A read error is logged, and
			// the statements collected so far, possibly none, are returned.
			final Collection<String> sqlScripts = new ArrayList<String>();
			BufferedReader reader = null;
			try {
				final InputStream is = context.getResources()
						.openRawResource(fileID);
				reader = new BufferedReader(new InputStreamReader(is));
				sqlScripts.addAll(readLines(reader));
			} catch (IOException e) {
				Log.e("FO", "Error by reading db scripts", e);
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						Log.e("FO", "Error closing reader", e);
					}
				}
			}
			return sqlScripts;
		}

		/**
		 * Parses db scripts raw file into indivisible queries
		 * @param reader
		 * @return
		 * @throws IOException
		 */
		public static List<String> readLines(BufferedReader reader)
				throws IOException {
			// Removes comments that sit outside quotes, then trims the line. A line ending in ';',
			// or an empty line, ends the statement being built, and the lines gathered so far are
			// joined with spaces. For example, "CREATE INDEX a" then "ON t(x); -- note" gives
			// "CREATE INDEX a ON t(x)". A blank line inside a multi-line statement ends it early.
			// Text after the last terminator with no blank line after it is never returned.
			List<String> lines = new Vector<String>();
			StringBuffer sb = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = trimComment(line, 0).trim();
				boolean finished = checkFinished(line);
				if (finished) {
					if (sb != null) {
						sb.append(" ");
						sb.append(line);
						line = sb.toString();
						sb = null;
					}
					int pos = line.lastIndexOf(END_LINE);
					if (pos >= 0) {
						line = line.substring(0, pos);
					}
					if (!line.startsWith(COMMENT_START)) {
						if (line.length() > 0) {
							Log.d("FO", "Script line: " + line);
							lines.add(line);
						}
					}
				} else {
					if (sb == null)
						sb = new StringBuffer(256);
					else
						sb.append(" ");
					sb.append(line);
				}
			}
			return lines;
		}

		/**
		 * Empty lines count as finished, so blank lines separate statements just as a closing ';'
		 * does.
		 */
		static boolean checkFinished(String s) {
			return TextUtils.isEmpty(s) ? true : s.endsWith(END_LINE + "");
		}

		/**
		 * Cuts at the first "--" that has an even number of single quotes before it, meaning
		 * outside any string literal. A "--" inside quotes is skipped, and the search goes on
		 * after it. For example, "VALUES('a--b'); -- x" keeps "VALUES('a--b'); ".
		 */
		static String trimComment(String line, int fromIndex) {
			int commentIndex = line.indexOf(COMMENT_START, fromIndex);
			String s = line;
			if (commentIndex != -1) {
				s = line.substring(0, commentIndex);
				if (checkIsComment(s)) {
					return s;
				} else {
					return trimComment(line, commentIndex
							+ COMMENT_START.length());
				}
			}
			return s;
		}

		static boolean checkIsComment(String line) {
			return (countOccurrencesOf(line, "'") % 2 == 0);
		}

		/**
		 * Counts non-overlapping occurrences. It returns 0 for null or empty input, which
		 * checkIsComment treats as an even count.
		 */
		private static int countOccurrencesOf(String str, String sub) {
			if (str == null || sub == null || str.length() == 0
					|| sub.length() == 0) {
				return 0;
			}
			int count = 0;
			int pos = 0;
			int idx;
			while ((idx = str.indexOf(sub, pos)) != -1) {
				++count;
				pos = idx + sub.length();
			}
			return count;
		}

    }

    /**
     * Allows functional modification of the Atom entry xml before it is written.
     */
    private static class ModifiableAtomEntryMessageBodyWriter implements MessageBodyWriter<String> {

        /**
         * While this is null, writeTo sends the entry unchanged.
         */
        private Func1<String,String> entryXmlModification;

        public void setEntryXmlModification(Func1<String, String> entryXmlModification) {
            this.entryXmlModification = entryXmlModification;
        }

        @Override
        public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
                                   MediaType mediaType) {

            // we are only interested in handling type String
            return type == String.class;
        }

        @Override
        public long getSize(String entryXml, Class<?> type, Type genericType, Annotation[] annotations,
                            MediaType mediaType) {
            // size of the entry in the stream is not known in advance
            return -1;
        }

        @Override
        public void writeTo(String entryXml, Class<?> type, Type genericType, Annotation[] annotations,
                            MediaType mediaType, MultivaluedMap<String, Object> httpHeaders,
                            OutputStream entityStream) throws IOException, WebApplicationException {

            // transform the entry xml as needed
            entryXml = (this.entryXmlModification != null)
                    ? this.entryXmlModification.apply(entryXml)
                    : entryXml;

            ReaderWriter.writeToAsString(entryXml, entityStream, mediaType);

        }
    }

    /**
     * Validates work order on the server
     * @param workOrderId
     * @return Work order validation result
     * @throws ServerException
     */
	public static WorkOrderValidationHolder validateWorkOrder(int workOrderId) throws ServerException {
		// The holder keeps its default values when JSON or IO errors occur. A ServerException,
		// including one from getJSONResultOrThrow, reaches the caller.
		WorkOrderValidationHolder result = new WorkOrderValidationHolder();
		JSONObject params = new JSONObject();
		JSONObject response;

		try {
			params.put("SvcOrderID", workOrderId);

			response = getJSONResultOrThrow( JSONPost("SvcOrderManager.IsSvcOrderValid", params, true), "result");
		    result.isValid = response.getBoolean("Result");
		    result.svcStatus = response.getInt("SvcStatus");
		    result.isInstall = response.getBoolean("IsInstall");
		    result.siteId = response.getInt("SiteID");
		} catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

		return result;
	}

	/**
	 * Collects the distinct record IDs that db_changes holds for the table, as one record may have
	 * several change types. It removes from that set every ID that still exists in the table, then
	 * deletes the db_changes rows for the rest. For example, if records 5 and 7 are listed and
	 * only 7 exists, the rows for 5 are deleted.
	 */
	public static void cleanupDbChanges(SQLiteDatabase db, String tableName) {
		Cursor dbChangesCursor = db.query("db_changes", new String[] { "_id",
				"table_name", "record_id" }, " table_name = ? ",
				new String[] { tableName }, null, null, null);
		Set<String> toRemoveIdsSet = new HashSet<String>();
		String recordIdList = "";
		while (dbChangesCursor.moveToNext()) {
			String recordId = dbChangesCursor.getString(dbChangesCursor
					.getColumnIndex("record_id"));
			if (toRemoveIdsSet.add(recordId)) {
				if (!recordIdList.equals("")) {
					recordIdList += ",";
				}
				recordIdList += recordId;
			}
		}

		Cursor sourceTableCursor = db.query(tableName, new String[] { "_id" },
				"_id IN (" + recordIdList + ")", null, null, null, null);

		while (sourceTableCursor.moveToNext()) {
			String recordId = sourceTableCursor.getString(dbChangesCursor
					.getColumnIndex("_id"));
			toRemoveIdsSet.remove(recordId);
		}

		if (!toRemoveIdsSet.isEmpty()) { // if we have elements to remove
			Iterator<String> iterator = toRemoveIdsSet.iterator();
			String toRemoveIdsList = "";

			while (iterator.hasNext()) {
				toRemoveIdsList += iterator.next();

				if (iterator.hasNext()) {
					toRemoveIdsList += ",";
				}
			}

			int deletedCount = db.delete("db_changes",
					"table_name = '" + tableName + "' AND record_id IN ("
							+ toRemoveIdsList + ")", null);
			Log.d("FO", "db_changes cleanup result: " + deletedCount
					+ " record(s) deleted");
		}
	}

	/**
	 * "cmd" names get no "?$format=json" in OData2JSON, so this query string must start with '?'.
	 * Only the customer, site and agreement IDs are sent. For example, 10, 20 and 0 give
	 * "cmdVerifyDataNewSvcOrder?CustID=10&CustSiteID=20&AgrmntID=0".
	 */
	public static JSONArray validateWorkOrderData(long custId, long custSiteId,
			long residentId, long custEquipId, long agrmntId, boolean isProject,
			long svcTypeId, long problemId, String startTime, String endTime,
			String techs) throws ServerException {

		String dbTable = "cmdVerifyDataNewSvcOrder";
		String extraparams = "?CustID=" + custId + "&CustSiteID=" + custSiteId
				+ "&AgrmntID=" + agrmntId;

		JSONArray results = new JSONArray();

		try {
			results = OData2JSON(WORK_ORDER_URL_PREFIX, dbTable, extraparams);
		} catch (ServerException e) {
			e.printStackTrace();
			throw e;
		}

		return results;
	}

	/**
	 * CheckDate is the current time in sdf_server's format. JSON and IO errors give false, and
	 * server errors reach the caller.
	 */
	public static boolean validateAgreement(long agrmntId, long custId,
			long custSiteId, long custEquipId) throws ServerException {
		JSONObject params = new JSONObject();
		JSONObject response;
		boolean result = false;

		try {
			params.put("AgrmntID", agrmntId);
			params.put("CustID", custId);
			params.put("CustSiteID", custSiteId);
			params.put("CoveredEquipID", custEquipId);
			params.put("CheckDate", sdf_server.format(new Date()));

			response = getJSONResultOrThrow(
					JSONPost("ARManager.DoesAgrmntExist", params, true),
					"result");

			result = response.getBoolean("Result");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 
	 * @param custId
	 * @param jobSiteId
	 * @param residentId
	 * @param equipId
	 * @param agrmntId
	 * @param shortDesc
	 * @param instructions
	 * @param custPo
	 * @param problemId
	 * @param problemDesc
	 * @param techs
	 * @param startTime
	 * @param endTime
	 * @param schedNote
	 * @param svcTypeId
	 * @param isProject
	 * @return ID of created work order
	 */
	public static long createWorkOrder(long custId, long jobSiteId,
			long residentId, long equipId, long agrmntId, String shortDesc,
			String instructions, String custPo, long problemId,
			String problemDesc, String techs, String startTime, String endTime,
			String schedNote, long svcTypeId, boolean isProject) throws ServerException {

		// Optional IDs are left out when 0, and techs, start time and end time are left out when
		// empty. Those three strings must not be null, since equals is called on them. JSON or IO
		// errors give 0.
		long result = 0;
		JSONObject params = new JSONObject();
		JSONObject response;

		try {
			if (agrmntId != 0) {
				params.put("AgrmntID", agrmntId);
			}

			params.put("CustID", custId);
			params.put("JobSiteID", jobSiteId);

			if (equipId != 0) {
				params.put("CustEquipID", equipId);
			}

			if (residentId != 0) {
				params.put("ResidentID", residentId);
			}

			params.put("ShortDesc", shortDesc);
			params.put("Instructions", instructions);

			params.put("CustPO", custPo);

			if (problemId != 0) {
				params.put("ProblemID", problemId);
			}

			params.put("ProblemDesc", problemDesc);

			if ( !techs.equals("") ) {
				params.put("Techs", techs);
			}

			if ( !startTime.equals("") ) {
				params.put("StartTime", startTime);
			}

			if ( !endTime.equals("") ) {
				params.put("EndTime", endTime);
			}

			params.put("ScheduleNote", schedNote);
			params.put("SvcTypeID", svcTypeId);
			params.put("IsProject", isProject);

			response = getJSONResultOrThrow(
				JSONPost("SvcOrderManager.CreateWorkOrder", params, true),
				"result");

			result = response.getLong("SvcOrderID");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Passes a 60000 ms connect timeout, so JSONPost's read timeout becomes 70000 ms. The result
	 * is the reply's Result flag, and JSON or IO errors give false.
	 */
	public static boolean SendSignedWorkOrder(long svcOrderId, long schedId,
			String emails) throws ServerException {

		boolean result = false;
		JSONObject params = new JSONObject(), response;

		try {
			params.put("SvcOrderID", svcOrderId);
			params.put("SchedID", schedId);
			params.put("Emails", emails);
			params.put("WithSign", true);

			response = JSONPost("SvcOrderManager.CreateSchedRepAndSendEmails", params, 60000, true);
			Log.d("FO", "Result: " + response.toString());

			result = getJSONResultOrThrow(response, "result").getBoolean("Result");
		} catch (JSONException e) {
			Log.e("FO", "Error constructing request params", e);
		} catch (IOException e) {
			Log.e("FO", "Error reading response", e);
		}

		return result;
	}

}
