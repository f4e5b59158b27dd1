/*
 * Holds server parameters parsed from name=value lines in a static map that every AppData instance
 * shares, and exposes getters over it along with two fixed date patterns.
 */
package com.jalriza.serverdata;

import java.util.HashMap;
import java.util.StringTokenizer;

public class AppData {
	
	private static HashMap<String, String> serverParams;
	public void setParams(HashMap<String, String> params) {
		serverParams = params;
	}
	
	public void parseParams(String params) {
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		// Blank lines, and lines with no value after "=", are skipped. With "a=b=c" only "b" is
		// kept.
		StringTokenizer tokenizer = new StringTokenizer(params,"\r\n");
		String[] nameVals;
		while (tokenizer.hasMoreTokens()) {
			// Only the whole line is trimmed, not the parts around "=", so "a = b" stores key "a "
			// with value " b".
			nameVals = tokenizer.nextToken().trim().split("=");
			if (nameVals.length > 1) {
				paramsMap.put(nameVals[0], nameVals[1]);
			}
		}
		// Replaces the whole shared map, so earlier parameters are dropped.
		setParams(paramsMap);
	}
	
	public String getParam(String key) {
		// Returns an empty string before any parameters are set, but null for a missing key after
		// that.
		return serverParams == null ? "" : serverParams.get(key);
	}
	
	public String getFileVersion() {
		return getParam("FileVersion");
	}
	
	public String getFullDateFormat() {
		return "yyyy-MM-dd HH:mm:ss";
	}
	
	public String getInnerFullDateFormat() {
		return "yyyy-MM-dd'T'HH:mm:ss";
	}
	
	public String getShortDateFormat() {
		return getParam("ShortDateFormat");
	}

	public boolean isParamExist(String param) {
		return serverParams == null ? false : serverParams.containsKey(param);
	}
}
