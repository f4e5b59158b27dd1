/*
 * Parses a dotted version name into parts and orders versions part by part as numbers;
 * CompatibilityManager uses this order to collect the features of every listed version at or below
 * the current one.
 */
package com.jalriza.compatibility;

public class ServerVersion implements Comparable<ServerVersion> {

	private final String versionName;
	String versNumbers[];

	public ServerVersion(String versionName) {
		super();
		this.versionName = versionName;
		parseVersion();
	}

	public String getVersionName() {
		return versionName;
	}

	private void parseVersion() {
		if (versionName == null) {
			throw new NullPointerException("Version Name cannot be null");
		}
		// split takes a regex, so the dot is escaped; "2.10" gives ["2", "10"].
		versNumbers = versionName.split("\\.");
	}

	public String[] getVersNumbers() {
		return versNumbers;
	}

	@Override
	public int compareTo(ServerVersion another) {
		int result = 0;
		int checkLength = versNumbers.length;

		String anotherVersNumbers[] = another.getVersNumbers();

		if (anotherVersNumbers == null) {
			throw new NullPointerException("Version Numbers cannot be null");
		}

		// The longer part count is walked and missing parts count as 0, so "2.1" equals "2.1.0"
		// while "2.1" is below "2.1.1".
		if (anotherVersNumbers.length > checkLength) {
			checkLength = anotherVersNumbers.length;
		}

		// The first unequal part decides, and parts compare as integers, so 2.10 ranks above 2.9.
		for (int index = 0; index < checkLength; index++) {
			int localResult = compare(versNumbers, anotherVersNumbers, index);
			if (localResult != 0) {
				result = localResult;
				break;
			}
		}

		return result;
	}

	private int compare(String origVersNumbers[], String anotherVersNumbers[],
			int vers) {

		// stays -1 if the other version part cannot be parsed
		int result = -1;
		int origVers = 0;
		int anotherVers = 0;

		try {
			// A non-numeric part in this version, such as "2.x", returns 1 and ranks this version
			// above the other.
			if (origVersNumbers.length > vers) {
				origVers = Integer.parseInt(origVersNumbers[vers]);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			// if there is no number
			return 1;
		} catch (NullPointerException e) {
			e.printStackTrace();
			// if there is no number
			return 1;
		}

		try {
			if (anotherVersNumbers.length > vers) {
				anotherVers = Integer.parseInt(anotherVersNumbers[vers]);
			}
			if (origVers >= anotherVers) {
				result = origVers > anotherVers ? 1 : 0;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return result;

	}

}
