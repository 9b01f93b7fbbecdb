/*
 * Static source of the app version string and the preferences file name.
 */
package com.talrovan.ilo001.model;

public class Properties {
	
	public static String getAppVersion() {
		
		return "1.14.1543";
	}
	
	public static String getAppPrefFileName() {
		
		return "AppPref";
	}
}
