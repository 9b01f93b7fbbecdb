/*
 * Formats numbers into short strings: hours and minutes zero-padded to two digits, and dates as
 * month-day-year without padding.
 */
package com.talrovan.ilo001.utils;

public class BrioTimeUtils {
	public static String padTimeString(int time) {
		// 7 gives 07; 10 and above stay as they are.
		return time >= 10 ? String.valueOf(time) : "0" + String.valueOf(time);
	}
	
	public static String toDateString(int year, int month, int day){
	    return month + "-" + day + "-" + year;
	}
	
	public static String toTimeString(int hours, int minutes) {
		return padTimeString(hours) + ":" + padTimeString(minutes);
	}
}
