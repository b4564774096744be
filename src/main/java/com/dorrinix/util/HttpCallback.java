/*
 * Callback for finished HTTP requests. The constants are implicitly static and final, and they
 * identify the request kind passed as requestCode alongside the response text, so each must stay
 * unique for callers to switch on.
 */
package com.dorrinix.util;

public interface HttpCallback {

	public static int VERSION_CHECK 			= 0;
	public static int USER_ADDITION 			= 1;
	public static int SEND_TOKEN 				= 2;
	public static int EVENTS_CATEGORIES_REQUEST = 3;
	public static int EVENTS_REQUEST 			= 4;
	public static int APPS_REQUEST 				= 5;
	public static int WEATHER_REQUEST 			= 6;
	public static int ONLINE_CHECK				= 7;
	public static int BOOKING_REQUEST			= 8;
	public static int USER_BOOKINGS				= 9;
	public static int REMOVE_BOOKING			= 10;
	public static int AGENDA_DAYS_REQUEST		= 11;
	
	public void httpRequestCallback(int requestCode, int taskId, String response);
}
