/*
 * Answers access-right questions for the current user from two cached maps of right names to
 * numeric levels, one for schedules and one for general rights. Each map is loaded lazily as JSON
 * from the current employee's user_data row, and its setter can replace it. Levels become
 * ACLAccessRight values by ordinal. parseRights builds such a map by merging user and group INI
 * text with a default. Admin status comes from the user name and is cached after the first check.
 */
package com.jalriza.serverdata;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalriza.common.IniProperties;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ACL {


	/**
	 * Declaration order carries meaning: get, isMoreThan and isEqualsToInt all use ordinals, so
	 * Inherited is 0, NoAccess 1, ReadOnly 2 and FullAccess 3, and reordering changes what stored
	 * numbers mean.
	 */
	public static enum ACLAccessRight {

		ACLInherited,
		ACLNoAccess,
		ACLReadOnly,
		ACLFullAccess;


		/**
		 * Throws ArrayIndexOutOfBoundsException outside 0 to 3; for example, 2 gives ACLReadOnly.
		 */
		public static ACLAccessRight get(int i) {

			return values()[i];

		}

		/**
		 * Compares by declaration order: ACLReadOnly.isMoreThan(ACLNoAccess) is true, while
		 * ACLInherited.isMoreThan(ACLNoAccess) is false.
		 */
		public boolean isMoreThan(ACLAccessRight right) {
			return compareTo(right) > 0;
		}

		public boolean isEqualsToInt(int value) {
			return ordinal() == value;
		}

	}

	private static final String DEFAULT_SCHEDULE_ACCESS_KEY = "DefScheduleAccess";
	/**
	 * Default level for parseRights when the caller passes null; 1 is the ordinal of ACLNoAccess.
	 */
	private static final String DEFAULT_ACCESS_RIGHT = "1";
	private static Map<String, Integer> scheduleRightsMap = null;
	private static Map<String, Integer> accessRightsMap = null;

	/**
	 * Null until first checked or set, so the user-name comparison runs once and a later user
	 * change is seen only through setIsAdmin.
	 */
	private static Boolean isAdmin = null;
	public static boolean isAdmin() {
		if (isAdmin == null) {
			isAdmin = "admin".equalsIgnoreCase(Config.getUserName());
		}

		return isAdmin;
	}

	public static void setIsAdmin(boolean isAdmin) {
		ACL.isAdmin = isAdmin;
	}

	/**
	 * Falls back in order: the named right, then the DefScheduleAccess entry, then ACLNoAccess.
	 * Unlike getAccessRight, admin status is not consulted here.
	 */
	public static ACLAccessRight getScheduleRight(String rightName) {
		return getScheduleRightsMap().containsKey(rightName)
				? ACLAccessRight.get(getScheduleRightsMap().get(rightName))
				: getScheduleRightsMap().containsKey(DEFAULT_SCHEDULE_ACCESS_KEY)
						? ACLAccessRight.get(getScheduleRightsMap().get(DEFAULT_SCHEDULE_ACCESS_KEY))
								: ACLAccessRight.ACLNoAccess;
	}

	public static ACLAccessRight getAccessRight(String rightName) {
		return getAccessRight(rightName, ACLAccessRight.ACLNoAccess);
	}

	/**
	 * An admin always gets ACLFullAccess. Otherwise a stored level overrides defaultRights, which
	 * is returned only when the name is absent from the map.
	 */
	public static ACLAccessRight getAccessRight(String rightName, ACLAccessRight defaultRights) {
		if(isAdmin()) {
			defaultRights = ACLAccessRight.ACLFullAccess;
		} else if (getAccessRightsMap().containsKey(rightName)) {
			defaultRights = ACLAccessRight.get(getAccessRightsMap().get(rightName));
		}

		return defaultRights;
	}

	@Deprecated
	public static boolean canOpenRight(String rightName) {
		return canOpenRight(rightName, ACLAccessRight.ACLNoAccess);
	}

	/**
	 * True for ACLReadOnly and ACLFullAccess; ACLInherited counts as not openable because its
	 * ordinal is below ACLNoAccess.
	 */
	public static boolean canOpenRight(String rightName, ACLAccessRight defaultRight) {
			ACLAccessRight userRight = getAccessRight(rightName, defaultRight);
			return userRight.isMoreThan(ACLAccessRight.ACLNoAccess);

	}

	/**
	 * User entries come first: a user value that is missing, empty or "0" falls back to the group
	 * value, then to defaultRight. Names found only in the group are added next with the same
	 * fallback. For example, user a=0 with group a=3 gives a→3, and user b=2 gives b→2. A load
	 * failure is only printed, and non-numeric values throw NumberFormatException.
	 */
	public static Map<String, Integer> parseRights(String sUserRights, String sGroupRights, String defaultRight) {

		if (defaultRight == null) {
			defaultRight = DEFAULT_ACCESS_RIGHT;
		}
		IniProperties userRights = new IniProperties();
		ByteArrayInputStream userRightsStream = new ByteArrayInputStream(sUserRights.getBytes());
		try {
			userRights.load(userRightsStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
		IniProperties groupRights = new IniProperties();
		ByteArrayInputStream groupRightsStream = new ByteArrayInputStream(sGroupRights.getBytes());
		try {
			groupRights.load(groupRightsStream);
		} catch (IOException e) {
			e.printStackTrace();
		}

		String right;
		HashMap<String, Integer> rights = new HashMap<String, Integer>();
		for (String property : userRights) {
			right = userRights.getProperty(property);
			if (right == null ||
					"0".equalsIgnoreCase(right) ||
					"".equals(right) ) {
				right = groupRights.getProperty(property);
				if (right == null || "".equals(right)) {
					right = defaultRight;
				}
			}
			rights.put(property, Integer.parseInt(right));
		}

		for (String property : groupRights) {
			if (!rights.containsKey(property)) {
				right = groupRights.getProperty(property);
				if (right == null || "".equals(right)) {
					right = defaultRight;
				}
				rights.put(property, Integer.parseInt(right));
			}
		}

		// Always set last, so it overwrites any parsed entry of the same name with defaultRight.
		rights.put(DEFAULT_SCHEDULE_ACCESS_KEY, Integer.parseInt(defaultRight));

		return rights;
	}

	public static Map<String, Integer> getAccessRightsMap() {
		// Loaded once and then cached. With no employee id, no user_data row, or no stored rights,
		// an empty map is cached until setAccessRightsMap is called.
		if (accessRightsMap == null) {
			accessRightsMap = new HashMap<String, Integer>();
			int userId = Config.getEmployeeId();
			if (userId != 0) {
				SQLiteDatabase db = DataService.getReadableDatabase();
				Gson gson = new Gson();
				Cursor c = db.query("user_data", null, " _id = ? ", new String[] {String.valueOf(userId)}, null, null, null);
				if(c.moveToFirst()) {
					String rights = c.getString(c.getColumnIndex("AccessRightsMap"));
					// Gson returns null for a null or empty column value, hence the fallback to an
					// empty map.
					accessRightsMap = gson.fromJson(rights, new TypeToken<Map<String, Integer>>() {}.getType());
					if (accessRightsMap == null) {
						accessRightsMap = new HashMap<String, Integer>();
					}
				}
				c.close();
			}
		}
		return accessRightsMap;
	}

	/**
	 * Replaces the cache; passing null makes the next getAccessRightsMap call reload from the
	 * database.
	 */
	public static void setAccessRightsMap(Map<String, Integer> accessRightsMap) {
		ACL.accessRightsMap = accessRightsMap;
	}



	/**
	 * Same lazy load and caching as getAccessRightsMap, but from the ScheduleRightsMap column.
	 * With no employee id or no row, an empty map stays cached until setScheduleRightsMap is
	 * called.
	 */
	public static Map<String, Integer> getScheduleRightsMap() {
		if (scheduleRightsMap == null) {
			scheduleRightsMap = new HashMap<String, Integer>();
			int userId = Config.getEmployeeId();
			if (userId != 0) {
				SQLiteDatabase db = DataService.getReadableDatabase();
				Gson gson = new Gson();
				Cursor c = db.query("user_data", null, " _id = ? ", new String[] {String.valueOf(userId)}, null, null, null);
				if(c.moveToFirst()) {
					String rights = c.getString(c.getColumnIndex("ScheduleRightsMap"));
					scheduleRightsMap = gson.fromJson(rights, new TypeToken<Map<String, Integer>>() {}.getType());
					if (scheduleRightsMap == null) {
						scheduleRightsMap = new HashMap<String, Integer>();
					}
				}
				c.close();
			}
		}
		return scheduleRightsMap;
	}

	public static void setScheduleRightsMap(Map<String, Integer> scheduleRightsMap) {
		ACL.scheduleRightsMap = scheduleRightsMap;
	}


}
