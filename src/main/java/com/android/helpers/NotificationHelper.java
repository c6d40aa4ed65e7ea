/*
 * Builds and cancels one status-bar notification that reports the latest error or download status
 * held in CommonFunctions.mErrorReason. The constructor stores the context and the notification
 * service in static fields, so every instance shares them and the last constructed one wins. Both
 * show and remove do nothing until a constructor has run. They share the id R.layout.cn, so a new
 * notification replaces the previous one and removal cancels it.
 */
package com.android.helpers;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.draratro.R;
import com.draratro.android.psone.BootActivity;
import com.draratro.android.psone.CommonFunctions;

public class NotificationHelper {

   	/**
   	 * Static and assigned only by the constructor, so the methods below keep working on whatever
   	 * context the most recent instance was given.
   	 */
   	private static NotificationManager 		mNotificationManager	= null;
	private static Context					mContext				= null;
   
	public NotificationHelper(Context context) {
		mContext				= context;
		mNotificationManager 	= (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Cancels by the same id that showOnGoingNotification posts with, so it only removes that
	 * notification.
	 */
	public void removeOnGoingNotification() {
		if(mContext != null && mNotificationManager != null)
			mNotificationManager.cancel(R.layout.cn);
	}
    
    /**
     * 노티피케이션 구성!
     */
	public void showOnGoingNotification() {
		if(mContext != null && mNotificationManager != null) {
   			// The default message is fatal_error_message, which stays in place when the switch
   			// below finds no matching code.
   			int icon 		= R.drawable.controller_icon;
   			int code 		= CommonFunctions.mErrorReason;
   			int text 		= R.string.fatal_error_message;
   			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.cn);
   			Notification notification = new Notification();
   			// Auto-cancel makes the notification go away once the user taps it.
   			notification.flags 	|= Notification.FLAG_AUTO_CANCEL;
   			CharSequence title 	= mContext.getText(R.string.app_name);
   			contentView.setTextViewText(R.id.ctext, title);
   			
   			// Map the last error/status code to the message shown in the notification
   			switch (code) {
   			case DownloadManager.ERROR_INSUFFICIENT_SPACE:
               	text = R.string.insufficient_memory_error;
				break;
			case DownloadManager.ERROR_CANNOT_RESUME:
				text = R.string.download_status_failed;
				break;
			case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
				text = R.string.content_wifi_error;
				break;
			case DownloadManager.ERROR_DEVICE_NOT_FOUND:
				text = R.string.error_sdcard_no_access;
				break;
			case CommonFunctions.ERROR_CODE_NOT_EXIST:
               	text = R.string.error_not_found_content;
				break;
			case CommonFunctions.DOWNLOAD_CORRUPTED:
				text = R.string.error_file_corrupted;
				break;
			case CommonFunctions.UNDEFINED_HTTP_ERROR:
			case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
			case DownloadManager.ERROR_HTTP_DATA_ERROR:
				text = R.string.download_status_failed;
				break;
			
			case CommonFunctions.LICENSE_GENERAL_ERROR:
			case CommonFunctions.LICENSE_FAILED:
				text = R.string.license_expired_message;
				break;
				
			case DownloadManager.PAUSED_WAITING_TO_RETRY:
			case DownloadManager.PAUSED_UNKNOWN:
				text = R.string.download_status_paused;
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				text = R.string.download_status_successful;
				break;

			case CommonFunctions.LICENCE_CLOCK_CHANGED:
				text = R.string.error_datetime_no_auto;
				break;
			case CommonFunctions.UPDATE_VERSION_EXIST:
				text = R.string.content_update_message;
				break;
			case CommonFunctions.LICENSE_NETWORK_ERROR:
				text = R.string.license_network_error_message;
				break;
				
			default:
				break;
            }
			
   			// Whatever text was chosen is used twice: in the custom layout's error field and as
   			// the argument to the notification_paused ticker string.
   			contentView.setTextViewText(R.id.cerror, mContext.getText(text));
			notification.when 		= System.currentTimeMillis();
			notification.contentView 	= contentView;
			notification.tickerText = mContext.getApplicationContext().getString(R.string.notification_paused, mContext.getText(text));
			notification.icon 		= icon;
			// Tapping opens BootActivity in a new task.
			Intent notificationIntent = new Intent(mContext, BootActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so only
			// the newest intent stays live.
			notification.contentIntent = PendingIntent.getActivity(mContext, 
					0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotificationManager.notify(R.layout.cn, notification);
		}
	}

}
