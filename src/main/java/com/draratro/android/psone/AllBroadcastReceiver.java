/*
 * Reacts to system broadcasts so the download and license flow keeps running when no activity is
 * open. A tap on the download notification opens BootActivity. An install broadcast for this
 * package clears the cache and reruns the boot steps. A finished download is checked and its
 * outcome is stored in the static CommonFunctions fields. A finished media scan restarts a
 * download that failed for lack of storage. Each branch builds a fresh CommonFunctions with
 * activity set to false, so license results end in notifications.
 */
package com.draratro.android.psone;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.helpers.NotificationHelper;
import com.android.helpers.Utility;

public class AllBroadcastReceiver extends BroadcastReceiver {
	private final static String TAG = "AllBroadCastReceiver";
	private final static String APP_INSTALLED_NEW= "com.sonyericsson.android.intent.action.APPLICATION_INSTALLED";
	private Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		if (intent.getAction().equals(
				DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
			final Intent callIntent = new Intent(context, BootActivity.class);
			// The receiver's context is not an activity, so starting one from it needs a new task.
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(callIntent);
		} else if (intent.getAction().equals(APP_INSTALLED_NEW)){
			String pkg = null;
		    final Uri data = intent.getData();
		    if (data != null){
		        pkg = data.getSchemeSpecificPart();
		    }

			if (!TextUtils.isEmpty(pkg)) {
				// The stored id must be loaded before its status is queried, and the native
				// library loaded before the license check calls into it.
				if(pkg.equals(context.getPackageName())){
					// remove old cache file and re run the booting process.
					Utility.removeCache(pkg);
					CommonFunctions com = new CommonFunctions(context, false);
					com.loadSharedPreferences();
					com.getCurrentDownloadStatus();
					com.loadLibrary();
					com.setupPSLicenseCheck();
				}
			}
		} else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
			CommonFunctions com = new CommonFunctions(context,false);
			com.loadSharedPreferences();
			final Bundle extras = intent.getExtras();
			long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);
			// Completions of any other download are ignored.
			if(downloadId == CommonFunctions.mDownloadId){
				com.getCurrentDownloadStatus();

				if(CommonFunctions.mDownloadStatus == DownloadManager.STATUS_SUCCESSFUL){
					if(Utility.isZpakValid(com.mFileDestUri))
						CommonFunctions.mErrorReason = DownloadManager.STATUS_SUCCESSFUL;
					else {
						CommonFunctions.mDownloadStatus = DownloadManager.STATUS_FAILED;
						CommonFunctions.mDownloadResponse = CommonFunctions.DOWNLOAD_CORRUPTED;
					}
				}
				// A corrupted file lands here too, so the id is reset and the next check enqueues
				// a fresh download.
				if(CommonFunctions.mDownloadStatus == DownloadManager.STATUS_FAILED){
					CommonFunctions.mDownloadId = CommonFunctions.DOWNLOAD_NOT_STARTED;
					CommonFunctions.mErrorReason = CommonFunctions.mDownloadResponse;
				}
				if(CommonFunctions.mUnfocused)
					if(CommonFunctions.mDownloadStatus != CommonFunctions.DOWNLOAD_NOT_STARTED){
						NotificationHelper helper = new NotificationHelper(mContext);
						helper.removeOnGoingNotification();
						helper.showOnGoingNotification();
					}
			}
		} else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)){
			CommonFunctions com = new CommonFunctions(context,false);
			com.loadSharedPreferences();
			com.getCurrentDownloadStatus();

			// Only a download that failed because storage was missing is restarted, after its
			// notification and destination file are removed.
			if(CommonFunctions.mDownloadResponse == DownloadManager.ERROR_DEVICE_NOT_FOUND){
        		NotificationHelper helper = new NotificationHelper(mContext);
        		helper.removeOnGoingNotification();
				Utility.deleteZpak(com.mFileDestUri);

				com.downloadExternalFile();
			}
		}
	}
}
