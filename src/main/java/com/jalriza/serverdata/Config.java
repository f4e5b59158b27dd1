/*
 * Holds the app's login and connection settings (user name, password, server, ports, database
 * file, employee ID, session ID) in static fields backed by the COMMON_PREFS preferences file.
 * Each getter reads storage on first use and then returns the cached value, and each setter
 * updates both the cache and storage. The password is stored DES-encrypted and Base64-encoded and
 * is decrypted on first read. Per-account values (file versions, date format) live in a second
 * preferences file whose name joins the database file and user name, so those two must be set
 * first. It also builds cache, attachment and signature paths under a per-database directory.
 */
package com.jalriza.serverdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.jalriza.FieldOneApplication;
import com.jalriza.Util;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.odata4j.repack.org.apache.commons.codec.binary.Base64;

public class Config {
    public static final String COMMON_PREFS = "FOCommonPrefs";

    /**
     * These keys live in the per-account preferences file named by getPrefsName, not in
     * COMMON_PREFS.
     */
    private static final String PREF_LOCAL_FILE_VERSION = "localFileVersion";
    private static final String PREF_LAST_USED_VERSION = "lastUsedVersion";

    /**
     * These keys live in COMMON_PREFS, and clearTempConfig removes every one of them.
     */
    private static final String PREF_TEMP_USERNAME = "tempUserName";
    private static final String PREF_TEMP_DBFILE = "tempDBFile";
    private static final String PREF_TEMP_PASSWORD = "tempPassword";
    private static final String PREF_TEMP_SERVER = "tempServer";
    private static final String PREF_TEMP_PORT = "tempPort";
    private static final String PREF_TEMP_EPLOYEE_ID = "tempEployeeID";
    private static final String PREF_TEMP_SESSION_ID = "tempSessionID";
    private static final String PREF_TEMP_FILESERVER_PORT = "tempFileServerPort";
    /**
     * Despite its place here, dateFormat is stored in the per-account file, and clearTempConfig
     * never touches it.
     */
    private static final String PREF_DATE_FORMAT = "dateFormat";

    /**
     * In-memory caches: null, or 0 for EMPLOYEE_ID, means not loaded yet, so the getter falls back
     * to preferences. clearTempConfig leaves these intact, so values loaded earlier keep being
     * returned until a setter replaces them.
     */
    private static String USERNAME = null;
    private static String PASSWORD = null;
    private static String SERVER = null;
    private static String PORT = null;
    private static String FILESERVER_PORT = null;
    private static String DBFILE = null;
    private static int EMPLOYEE_ID = 0;
    private static String SESSION_ID = null;
    /**
     * Kept in memory only: it is true again at every process start and is never written to
     * preferences.
     */
    private static boolean IS_SYNCED_AFTER_START = true;

    public static final String deviceType = "Android";
    public static final String dbPath = "/data/data/com.jalriza/databases/";
    public static final String errorLog = "errorlog.txt";
    public static final String errorEmail = "errors@mail.example";

    // Key phrase for the DES encryption of the stored password
    private static String secretKeyphrase = "YOUR_SECRET_KEYPHRASE";

    public static String[] blobFields = { "CustSignature", "AttachedFile" };

    public static final boolean enableAutoSync = true;
    /**
     * 1000 * 60 * 5 = 300000 ms, that is five minutes.
     */
    public static final int autoSyncDelay = 1000 * 60 * 5;

    public static final boolean useDbFile = false;

    /**
     * Falls back to "" rather than null, so the cache is filled after the first call even when
     * nothing is stored.
     */
    public static String getUserName() {
        if (USERNAME == null) {
            SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                    COMMON_PREFS, Context.MODE_PRIVATE);
            USERNAME = prefs.getString(PREF_TEMP_USERNAME, "");
        }

        return USERNAME;
    }

    /**
     * Passing null clears both the cache and the stored key, so the next getUserName call finds no
     * key and returns "".
     */
    public static void setUserName(String newUserName) {
        USERNAME = newUserName;

        SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                COMMON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (newUserName != null) {
            prefsEditor.putString(PREF_TEMP_USERNAME, USERNAME);
        } else {
            prefsEditor.remove(PREF_TEMP_USERNAME);
        }
        prefsEditor.commit();
    }

    /**
     * Derives a DES key from the UTF-8 bytes of secretKeyphrase, Base64-decodes the stored text
     * and decrypts it. Any exception is printed and PASSWORD stays null, so the call returns null
     * and the next call tries decryption again.
     */
    public static String getPassword() {
        if (PASSWORD == null) {
            SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                    COMMON_PREFS, Context.MODE_PRIVATE);

            String encripterPwd = prefs.getString(PREF_TEMP_PASSWORD, null);

            try {
                // DESKeySpec takes the first 8 bytes as key material and throws
                // InvalidKeyException when fewer than 8 are given.
                DESKeySpec keySpec = new DESKeySpec(secretKeyphrase.getBytes("UTF8"));

                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);

                // Plain "DES" selects the provider's default mode and padding. setPassword must
                // use the same transformation string, or the stored text will not decrypt.
                Cipher decryptCipher = Cipher.getInstance("DES");
                decryptCipher.init(Cipher.DECRYPT_MODE, key);

                byte[] cleartext = decryptCipher.doFinal(Base64.decodeBase64(encripterPwd));

                // Decodes with the platform default charset, which on Android is UTF-8, matching
                // the encoding used in setPassword.
                encripterPwd = new String(cleartext);

                PASSWORD = encripterPwd;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return PASSWORD;
    }

    /**
     * The cache is set before encryption. If encryption throws, the in-memory password is the new
     * one, the stored one stays the old one, and commit is skipped.
     */
    public static void setPassword(String newPassword) {
        PASSWORD = newPassword;
        try {

            SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                    COMMON_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (newPassword != null) {
                DESKeySpec keySpec = new DESKeySpec(secretKeyphrase.getBytes("UTF8"));

                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
                SecretKey key = keyFactory.generateSecret(keySpec);

                byte[] cleartext = newPassword.getBytes("UTF8");

                Cipher cipher = Cipher.getInstance("DES");
                cipher.init(Cipher.ENCRYPT_MODE, key);

                // Base64 turns the ciphertext bytes into text that a preferences string can hold;
                // getPassword reverses both steps.
                String encrypredPwd = Base64.encodeBase64String(cipher.doFinal(cleartext));

                prefsEditor.putString(PREF_TEMP_PASSWORD, encrypredPwd);
            } else {
                prefsEditor.remove(PREF_TEMP_PASSWORD);
            }
            prefsEditor.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing is stored, and in that case reads preferences again on every call
     * until a value is set.
     */
    public static String getServer() {
        if (SERVER == null) {
            SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                    COMMON_PREFS, Context.MODE_PRIVATE);
            SERVER = prefs.getString(PREF_TEMP_SERVER, null);
        }

        return SERVER;
    }

    public static void setServer(String newServer) {
        SERVER = newServer;

        SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                COMMON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (newServer != null) {
            prefsEditor.putString(PREF_TEMP_SERVER, SERVER);
        } else {
            prefsEditor.remove(PREF_TEMP_SERVER);
        }
        prefsEditor.commit();
    }

    public static String getPort() {
        if (PORT == null) {
            SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                    COMMON_PREFS, Context.MODE_PRIVATE);
            PORT = prefs.getString(PREF_TEMP_PORT, null);
        }

        return PORT;
    }

    public static void setPort(String newPort) {
        PORT = newPort;

        SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                COMMON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (newPort != null) {
            prefsEditor.putString(PREF_TEMP_PORT, PORT);
        } else {
            prefsEditor.remove(PREF_TEMP_PORT);
        }
        prefsEditor.commit();
    }

    public static String getDbFile() {
        if (DBFILE == null) {
            SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                    COMMON_PREFS, Context.MODE_PRIVATE);
            DBFILE = prefs.getString(PREF_TEMP_DBFILE, null);
        }

        return DBFILE;
    }

    public static void setDbFile(String newDbFile) {
        DBFILE = newDbFile;

        SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                COMMON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (newDbFile != null) {
            prefsEditor.putString(PREF_TEMP_DBFILE, DBFILE);
        } else {
            prefsEditor.remove(PREF_TEMP_DBFILE);
        }
        prefsEditor.commit();
    }

    /**
     * 0 means both "not loaded" and "no employee", so an ID of 0 is never cached. setEmployeeId(0)
     * removes the key instead of storing it.
     */
    public static int getEmployeeId() {
        if (EMPLOYEE_ID == 0) {
            SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                    COMMON_PREFS, Context.MODE_PRIVATE);
            EMPLOYEE_ID = prefs.getInt(PREF_TEMP_EPLOYEE_ID, 0);
        }
        return EMPLOYEE_ID;
    }

    public static void setEmployeeId(int newEmployeeId) {
        EMPLOYEE_ID = newEmployeeId;

        SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                COMMON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (newEmployeeId != 0) {
            prefsEditor.putInt(PREF_TEMP_EPLOYEE_ID, EMPLOYEE_ID);
        } else {
            prefsEditor.remove(PREF_TEMP_EPLOYEE_ID);
        }
        prefsEditor.commit();
    }

    public static String getSessionId() {
        if (SESSION_ID == null) {
            SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                    COMMON_PREFS, Context.MODE_PRIVATE);
            SESSION_ID = prefs.getString(PREF_TEMP_SESSION_ID, null);
        }
        return SESSION_ID;
    }

    public static void setSessionId(String newSessionId) {
        SESSION_ID = newSessionId;

        SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                COMMON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (newSessionId != null) {
            prefsEditor.putString(PREF_TEMP_SESSION_ID, SESSION_ID);
        } else {
            prefsEditor.remove(PREF_TEMP_SESSION_ID);
        }
        prefsEditor.commit();
    }

    /**
     * Gives one preferences file per database and user pair. For example, DB file "sales.db" and
     * user "ann" give "sales.dbann". If no DB file is stored, string concatenation gives "null"
     * followed by the user name.
     */
    public static String getPrefsName() {
        return getDbFile() + getUserName();
    }

    /**
     * Returns "" when no version has been recorded for this account.
     */
    public static String getLocalFileVersion() {
        Context context = FieldOneApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(Config.getPrefsName(), Context.MODE_PRIVATE);

        return prefs.getString(PREF_LOCAL_FILE_VERSION, "");
    }

    public static void setLocalFileVersion(String version) {
        Context context = FieldOneApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(Config.getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString(PREF_LOCAL_FILE_VERSION, version);
        prefsEditor.commit();
    }

    public static String getLastUsedVersion() {
        Context context = FieldOneApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(Config.getPrefsName(), Context.MODE_PRIVATE);

        return prefs.getString(PREF_LAST_USED_VERSION, "");
    }

    /**
     * Writes to the same per-account file that getLastUsedVersion reads, so the current database
     * and user must be set before calling it.
     */
    public static void setlastUsedVersion(String version) {
        Context context = FieldOneApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(Config.getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString(PREF_LAST_USED_VERSION, version);
        prefsEditor.commit();
    }

    public static void setDateFormat (String dateFormat){
        Context context = FieldOneApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(Config.getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString(PREF_DATE_FORMAT, dateFormat);
        prefsEditor.commit();
    }

    public static String getDateFormat(){
        Context context = FieldOneApplication.getContext();
        SharedPreferences prefs = context.getSharedPreferences(Config.getPrefsName(), Context.MODE_PRIVATE);

        // Falls back to "M/d/yyyy" when this account has saved no format.
        return prefs.getString(PREF_DATE_FORMAT, "M/d/yyyy");
    }

    public static String getFileServerPort() {
        if (FILESERVER_PORT == null) {
            SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                    COMMON_PREFS, Context.MODE_PRIVATE);
            // Unlike the other getters, the "17000" default is cached, so it keeps being returned
            // until setFileServerPort is called.
            FILESERVER_PORT = prefs.getString(PREF_TEMP_FILESERVER_PORT, "17000");
        }

        return FILESERVER_PORT;
    }

    public static void setFileServerPort(String newPort) {
        FILESERVER_PORT = newPort;

        SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                COMMON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        if (newPort != null) {
            prefsEditor.putString(PREF_TEMP_FILESERVER_PORT, FILESERVER_PORT);
        } else {
            prefsEditor.remove(PREF_TEMP_FILESERVER_PORT);
        }
        prefsEditor.commit();
    }

    public static boolean isSyncedAfterStart() {
        return IS_SYNCED_AFTER_START;
    }

    public static void setIsSyncedAfterStart(boolean value) {
        IS_SYNCED_AFTER_START = value;
    }

    /**
     * Clears only COMMON_PREFS keys: the per-account file and the static caches stay as they are.
     */
    public static void clearTempConfig() {
        SharedPreferences prefs = FieldOneApplication.getContext().getSharedPreferences(
                COMMON_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.remove(PREF_TEMP_SERVER);
        prefsEditor.remove(PREF_TEMP_DBFILE);
        prefsEditor.remove(PREF_TEMP_EPLOYEE_ID);
        prefsEditor.remove(PREF_TEMP_PASSWORD);
        prefsEditor.remove(PREF_TEMP_PORT);
        prefsEditor.remove(PREF_TEMP_SESSION_ID);
        prefsEditor.remove(PREF_TEMP_USERNAME);
        prefsEditor.remove(PREF_TEMP_FILESERVER_PORT);

        prefsEditor.commit();
    }

    /**
     * With external storage available, the result is <external
     * storage>/Android/data/<package>/<dbName>; otherwise it is <cache dir>/<dbName>. Storage is
     * checked on every call, so the result can change between calls. No directory is created here.
     */
    public static String getFileCachePath(String dbName){
        String result = "";

        if(Util.isExternalStorageAvailable()){
            result = Environment.getExternalStorageDirectory().getPath()
                    + "/Android/data/"
                    + FieldOneApplication.getContext().getPackageName()
                    + "/"
                    + dbName;
        }else{
            Context context = FieldOneApplication.getContext();
            result = context.getCacheDir().toString() + "/" + dbName;
        }

        return result;
    }

    /**
     * Depends on getDbFile, so it gives a different directory after setDbFile changes the
     * database.
     */
    public static String getCurrentFileCachePath(){
        return Config.getFileCachePath(getDbFile());
    }

    /**
     * For example, lastDirName "42" gives <cache path>/attachments/42. java.io.File drops the
     * trailing slash.
     */
    public static File getAttachmentsDir(String lastDirName){
        return new File(Config.getCurrentFileCachePath() + "/attachments/" + lastDirName + "/");
    }

    /**
     * Same directory that getSignaturesDirPath builds for a schedule ID, returned as a File.
     */
    public static File getSignatureDir(String lastDirName){
        return new File(Config.getCurrentFileCachePath() + "/signatures/" + lastDirName + "/");
    }

    /**
     * For example, scheduleID 42 and workOrderID 7 give "42_7.png".
     */
    public static String getSignaturesFileName(long scheduleID, int workOrderID){
        return scheduleID + "_" + workOrderID + ".png";
    }

    /**
     * Placed in the shared temp directory; for the example IDs this is
     * .../signatures/temp/42_7_empty.png.
     */
    public static String getSignaturesEmptyFilePath(long scheduleID, int workOrderID){
        return getSignaturesTempDirPath() + scheduleID + "_" + workOrderID + "_empty.png";
    }

    /**
     * For example, IDs 42 and 7 give .../signatures/42/42_7.png, which is inside
     * getSignatureDir("42").
     */
    public static String getSignaturesFilePath(long scheduleID, int workOrderID){
        return getSignaturesDirPath(scheduleID) + scheduleID + "_" + workOrderID + ".png";
    }

    /**
     * Ends with a slash, so the file-path builders can append a file name directly.
     */
    public static String getSignaturesDirPath(long scheduleID){
        return Config.getCurrentFileCachePath() + "/signatures/" + scheduleID + "/";
    }

    /**
     * Uses the same file name as getSignaturesFilePath, but in the temp directory shared by all
     * schedules.
     */
    public static String getSignaturesTempFilePath(long scheduleID, int workOrderID){
        return getSignaturesTempDirPath() + scheduleID + "_"+ workOrderID + ".png";
    }

    /**
     * One temp directory for every schedule, ending with a slash so names can be appended
     * directly.
     */
    public static String getSignaturesTempDirPath(){
        return Config.getCurrentFileCachePath() + "/signatures/temp/";
    }
}
