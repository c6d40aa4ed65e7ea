package com.android.helpers;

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

   	private static NotificationManager 		mNotificationManager	= null;
	private static Context					mContext				= null;
   
	public NotificationHelper(Context context) {
		mContext				= context;
		mNotificationManager 	= (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void removeOnGoingNotification() {
		if(mContext != null && mNotificationManager != null)
			mNotificationManager.cancel(R.layout.cn);
	}
    
    /**
     * 노티피케이션 구성!
     */
	public void showOnGoingNotification() {
		if(mContext != null && mNotificationManager != null) {
   			int icon 		= R.drawable.controller_icon;
   			int code 		= CommonFunctions.mErrorReason;
   			int text 		= R.string.fatal_error_message;
   			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.cn);
   			Notification notification = new Notification();
   			notification.flags 	|= Notification.FLAG_AUTO_CANCEL;
   			CharSequence title 	= mContext.getText(R.string.app_name);
   			contentView.setTextViewText(R.id.ctext, title);
   			
   			// Map the last error/status code to the message shown in the notification
   			switch (code) {
   			case 1006:
               	text = R.string.insufficient_memory_error;
				break;
			case 1008:
				text = R.string.download_status_failed;
				break;
			case 3:
				text = R.string.content_wifi_error;
				break;
			case 1007:
				text = R.string.error_sdcard_no_access;
				break;
			case 111:
               	text = R.string.error_not_found_content;
				break;
			case 123:
				text = R.string.error_file_corrupted;
				break;
			case 404:
			case 1002:
			case 1004:
				text = R.string.download_status_failed;
				break;
			
			case 101:
			case 103:
				text = R.string.license_expired_message;
				break;
				
			case 1:
			case 4:
				text = R.string.download_status_paused;
				break;
			case 8:
				text = R.string.download_status_successful;
				break;

			case 106:
				text = R.string.error_datetime_no_auto;
				break;
			case 112:
				text = R.string.content_update_message;
				break;
			case 100:
				text = R.string.license_network_error_message;
				break;
				
			default:
				break;
            }
			
   			contentView.setTextViewText(R.id.cerror, mContext.getText(text));
			notification.when 		= System.currentTimeMillis();
			notification.contentView 	= contentView;
			notification.tickerText = mContext.getApplicationContext().getString(R.string.notification_paused, mContext.getText(text));
			notification.icon 		= icon;
			Intent notificationIntent = new Intent(mContext, BootActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notification.contentIntent = PendingIntent.getActivity(mContext, 
					0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mNotificationManager.notify(R.layout.cn, notification);
		}
	}

}
