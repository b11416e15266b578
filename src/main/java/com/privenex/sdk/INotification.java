/*
 * Callback interface for notifications, either typed by NOTI_TYPE with a visibility flag and data,
 * or given as a bare status with data.
 */
package com.privenex.sdk;

public interface INotification {
	public enum CLIP_TYPE { 
		TEXT, 
		IMGPATH,
	}
	public enum CLIP_TIME {
		BEFORE,
		AFTER,
	}
	public enum NOTI_TYPE {
		VIEWMODE_CHANGE,
		EDIT_CHECK, 
		CLIPBOARD,
		BACKKEY, 
		ETC,
	}
	
	public boolean onNotificationChange(NOTI_TYPE eType, boolean isShow, Object oData);
	public boolean onNotificationChange(boolean status, Object oData);
}
