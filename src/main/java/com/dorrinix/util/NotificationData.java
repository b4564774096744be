/*
 * Process-wide static holder for one pending notification's point-of-interest id and message,
 * shared by all callers; setData overwrites both together and resetData clears both to null.
 */
package com.dorrinix.util;

public class NotificationData {
	
	private static String pointOfInterestId;
	private static String message;

	public static String getPointOfInterestId() {
		return pointOfInterestId;
	}
	
	public static String getMessage() {
		return message;
	}
	
	public static void setData(String pointOfInterestId, String message) {
		
		NotificationData.pointOfInterestId = pointOfInterestId;
		NotificationData.message = message;
	}
	
	public static void resetData() {
		
		NotificationData.pointOfInterestId = null;
		NotificationData.message = null;
	}
}
