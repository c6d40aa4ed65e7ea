/*
 * Holds the shared state and steps of the boot flow: license check, download of the content
 * package, and the decision whether the game may start. The download id, status, license response
 * and error reason are static, so every instance, the receiver and BootActivity see the same
 * values; the id is also kept in shared preferences. A check starts with the preinstalled checker,
 * whose callback may fall back to the retail LicenseChecker, and ends in postLicenseCheck, which
 * runs preconditionCheck and then downloads, notifies or hands control to BootActivity.
 * loadSharedPreferences must run before getCurrentDownloadStatus so the query uses the stored id.
 */
package com.draratro.android.psone;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.android.helpers.NotificationHelper;
import com.android.helpers.Utility;
import com.android.vending.licensing.CustomPolicy;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.draratro.R;
import com.sonyericsson.android.preinstalledservice.PreinstalledLicenseChecker;
import com.sonyericsson.zsystem.jni.ZJavaActivity;

public class CommonFunctions {
    private static final String TAG = "CommonFunctions";
    public static final int LICENSED = 0;
    public static final int LICENSE_NETWORK_ERROR = 100;
    public static final int LICENSE_GENERAL_ERROR = 101;
    public static final int LICENSE_FAILED = 103;
    public static final int LICENCE_CLOCK_CHANGED = 106;      // notify date and time changed via settings
    public static final int LICENSE_PREINSTALLED_APPROVED = 105;
    public static final int UNDEFINED_HTTP_ERROR = 404;
    public static final int DOWNLOAD_CORRUPTED = 123;
    public static final int DOWNLOAD_NETWORK_ERROR = 301;
    public static final int ERROR_CODE_NOT_EXIST = 111;
    public static final int UPDATE_VERSION_EXIST = 112;

    private static final String PREFS_NAME = "bootPrefs";
    private static final String PREFS_DOWNLOAD_ID = "downloadId";
    private static final String PREFS_DOWNLOAD_STATUS = "download_status";
    private static final String PREF_DOWNLOAD_RESPONSE = "download_response";
    private static final String PREFS_VERSION_NUM = "version";
    private static final String MANUAL_FOLDER_NAME	= "manual";
    /**
     * Sentinel used both as an id that matches no download and as a status no query returns;
     * getCurrentDownloadStatus falls back to it when no row is found.
     */
    static final int DOWNLOAD_NOT_STARTED = 195948557; // no match status
    protected static long mDownloadId;
    /**
     * Starts true; while it is set and a download exists, the receiver rebuilds the ongoing
     * notification after each completion.
     */
    static  boolean mUnfocused = true; // check for whether app is put in the background

    static int mDownloadStatus = DOWNLOAD_NOT_STARTED;
    static int mLicenseResponse = LICENSE_FAILED;
    /**
     * Holds a DownloadManager reason, a DownloadManager status or one of the codes above, so its
     * values come from mixed sources.
     */
    public static int mErrorReason = DOWNLOAD_NOT_STARTED;
    static int mDownloadResponse = LICENSED;

    LicenseCheckerCallback licenseCheckerCallback;
    String contentUri = null;
    String mFileDestUri = null;
    int zpakVersion = 1;
    boolean isPreinstall = false;
    String mPackageInstalledPath = null;
    Context mContext;
    boolean isActivity = false;
    NotificationHelper mHelper = null;
    PreinstalledLicenseChecker pschecker = null;
    LicenseChecker checker = null;
    DownloadManager mDownloadManager = null;
    String mExistingZpak = null;

    /**
     * The activity flag decides whether postLicenseCheck shows notifications or calls back into
     * BootActivity; the package version read here is compared later against the version in the
     * content URL.
     */
    public CommonFunctions(Context context, boolean activity){
		mContext = context;
		isActivity = activity;
    	contentUri = mContext.getString(R.string.content_url);
    	mHelper = new NotificationHelper(context);
        mFileDestUri = Utility.getDestinationURL(contentUri, mContext.getPackageName());
		mExistingZpak = Utility.getExistingZpak(mContext.getPackageName());
        zpakVersion = Utility.getZpakVersion(mExistingZpak);
        mPackageInstalledPath = mContext.getApplicationContext().getApplicationInfo().dataDir+"/";
        mDownloadManager = (DownloadManager) mContext
                .getSystemService(Context.DOWNLOAD_SERVICE);
        if(Utility.isDebug){
            Log.d(TAG," mExistingZpak : " + mExistingZpak);
        	Log.d(TAG," mFileDestUri; " + mFileDestUri);
        }
    }

	// Invoked by preinstalled software version
    public void setupPSLicenseCheck(){
    	licenseCheckerCallback = new MyLicenseCheckerCallback(true);
    	pschecker = new PreinstalledLicenseChecker(
				mContext );
		pschecker.checkAccess(licenseCheckerCallback);
    }

    // Invoked by retail version
	public void setupLicenseCheck() {
		// pschecker is dereferenced here, so setupPSLicenseCheck must have run first; the
		// preinstalled checker is stopped before the retail one starts.
		pschecker.onDestroy();
		licenseCheckerCallback = new MyLicenseCheckerCallback(false);
		// Setup checker and start
		checker = new LicenseChecker(mContext,
				new CustomPolicy(mContext));
		checker.checkAccess(licenseCheckerCallback);
	}

	public void loadSharedPreferences(){
    	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	// With no stored id the sentinel is used, and the status query then finds no row.
    	mDownloadId = settings.getLong(PREFS_DOWNLOAD_ID, DOWNLOAD_NOT_STARTED);
	}

	public void storeSharedPreferences(){
    	SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor= settings.edit();
    	editor.putLong(PREFS_DOWNLOAD_ID, mDownloadId);
    	// commit writes synchronously, so the id is on disk before this method returns.
    	editor.commit();
	}

	// no need license check if already done.
    public boolean verifyExistingLicense(){
        boolean isLicensed = true;
        // Mode 0 is tried first. Mode 1 is tried only when the device is offline, and if both fail
        // the cached data is removed.
        if(ZJavaActivity.verifyExistingLicense(
        		mPackageInstalledPath, 
        		mContext.getPackageName(),
        		Utility.getUserId(mContext), 
        		0)!=0)
        {
            // offline: fall back to the second verification mode
            isLicensed = !Utility.isConnected(mContext, Context.CONNECTIVITY_SERVICE);

            // isLicensed is true here only when offline, so an online device skips the mode 1
            // retry and fails.
            if(isLicensed && ZJavaActivity.verifyExistingLicense(
            		mPackageInstalledPath, 
            		mContext.getPackageName(),
            		Utility.getUserId(mContext), 
            		1)!=0)
                isLicensed = false;

            if(!isLicensed)
            	Utility.removeCache(mContext.getPackageName());
        }
        return isLicensed;
    }

    // 0: start download, 1: show error notification, 2: ready to run
    public int preconditionCheck(){
    	int isAppAllowed = 0;

    	if(Utility.isDebug){
            Log.d(TAG," is zpak present : " + Utility.isZpkPresent(mFileDestUri));
            Log.d(TAG," mDownloadStatus : " + mDownloadStatus);
        }
    	if(!Utility.isSdCardAvailable()){
    		isAppAllowed = 1;
    		mErrorReason = DownloadManager.ERROR_DEVICE_NOT_FOUND;
    	} else if(mFileDestUri == null){
    		isAppAllowed = 1;
    		mErrorReason = DownloadManager.ERROR_HTTP_DATA_ERROR;
    	} else if(mExistingZpak != null && Utility.getZpakVersion(contentUri) > zpakVersion){
        		isAppAllowed = 1;
        		mErrorReason = UPDATE_VERSION_EXIST;

    	        // A newer version makes the kept download useless, so its entry is removed from
    	        // the download manager; mDownloadId itself keeps its value.
    	        if (mDownloadId != DOWNLOAD_NOT_STARTED) {
    	        	if(mDownloadManager == null){
    	                mDownloadManager = (DownloadManager) mContext
    	                        .getSystemService(Context.DOWNLOAD_SERVICE);
    	        	}
    	        	mDownloadManager.remove(mDownloadId);
    	        }
    	} 
    	else if(!Utility.isZpkPresent(mFileDestUri)){     
            // A missing file after a successful licensed download, or under a preinstalled
            // license, is reported as ERROR_CODE_NOT_EXIST instead of downloading again. A pending
            // licensed download returns 2, and every other case returns 0, which starts a
            // download.
            if((mLicenseResponse == LICENSED && mDownloadStatus == DownloadManager.STATUS_SUCCESSFUL) ||
                mLicenseResponse == LICENSE_PREINSTALLED_APPROVED){
                isAppAllowed = 1;
                mErrorReason = ERROR_CODE_NOT_EXIST;
            } else if((mDownloadStatus == DownloadManager.STATUS_PENDING) &&
            		(mLicenseResponse == LICENSED))
                isAppAllowed = 2;
    	}
    	else 	    		
    		// zpak already present: allowed once licensed
            if(mLicenseResponse == LICENSED || mLicenseResponse == LICENSE_PREINSTALLED_APPROVED)
            	isAppAllowed = 2;
    	return isAppAllowed;
    }

    /**
     * Turns checker results into the static license response and error reason, then ends in
     * postLicenseCheck. A failed verify and retryAccess instead restart the retail check.
     * mPreinstall picks between the two approval codes.
     */
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
    	private boolean mPreinstall = false;

    	public MyLicenseCheckerCallback(boolean inType){
    		mPreinstall = inType;
    	}

        public void allow() {
            if(mPreinstall)
                mLicenseResponse = LICENSE_PREINSTALLED_APPROVED;
            else
                mLicenseResponse = LICENSED;
            postLicenseCheck();
        }
        public void dontAllow() {
            mLicenseResponse = LICENSE_FAILED;
            mErrorReason = LICENSE_FAILED;
            postLicenseCheck();
        }
        public void verify(int responseCode, String signedData, String signature) {
            // The signed data is checked natively, and a return of zero counts as valid.
            int ret = ZJavaActivity.verifyLicense(
            		0, 
            		signedData, 
            		signature, 
            		0, 
            		mContext.getPackageName(), 
                    "0", 
                    "", 
                    1);
            if(ret == 0)
                allow();
            else
            {
                // After a failed native check, any later approval is reported as LICENSED, never
                // as preinstalled-approved.
                mPreinstall = false;
                try 
                {
                    // With automatic time on, the cached license is tried and then the retail
                    // check. With it off, the result is LICENCE_CLOCK_CHANGED and nothing more is
                    // checked. An unreadable setting takes the automatic-time path.
                    if (Settings.System.getInt(
                    		mContext.getContentResolver(), Settings.System.AUTO_TIME) == 1) 
                    {
                        if (verifyExistingLicense())
                        	allow();
                        else
                        	setupLicenseCheck();
                    } 
                    else{
                        mLicenseResponse = LICENCE_CLOCK_CHANGED;
                        mErrorReason = LICENCE_CLOCK_CHANGED;
                        postLicenseCheck();
                    }
                } 
                catch (Settings.SettingNotFoundException e) 
                {
                    if(Utility.isDebug)
                        Log.e(TAG,"can not access to settings");
                    if (verifyExistingLicense())
                    	allow();
                    else
                    	setupLicenseCheck();
                }
            }
        }
        public void applicationError(ApplicationErrorCode errorCode) {
            mLicenseResponse = LICENSE_GENERAL_ERROR;
            mErrorReason = LICENSE_GENERAL_ERROR;
            postLicenseCheck();
        }
        public void retryAccess() {
            setupLicenseCheck();
        }
        public void networkError() {
            mLicenseResponse = LICENSE_NETWORK_ERROR;
            mErrorReason = LICENSE_NETWORK_ERROR;
            postLicenseCheck();
        }
    }

	public void postLicenseCheck() {
		// checker stays null when only the preinstalled checker ran.
		if(checker != null)
			checker.onDestroy();
		// Outside an activity, an approval runs preconditionCheck: 1 shows the error notification,
		// 0 starts the download and 2 does nothing. Any other license result shows the
		// notification.
		if (!isActivity) {
            if (mLicenseResponse == CommonFunctions.LICENSED
                    || mLicenseResponse == CommonFunctions.LICENSE_PREINSTALLED_APPROVED) {
                int checkResult = preconditionCheck(); // 1, ongoing
                if (checkResult == 1)
                    mHelper.showOnGoingNotification();
                else if (checkResult == 0)
                    downloadExternalFile();
            } else
                mHelper.showOnGoingNotification();
		} else {
			 ((BootActivity)mContext).postLicenseCheck();
		}
	}

	public void downloadExternalFile(){
    	DownloadManager dm = (DownloadManager) mContext
				.getSystemService(Context.DOWNLOAD_SERVICE);
    	
    	// A higher version in the content URL first removes the old package, its manual and the
    	// save folder.
    	if (mExistingZpak != null) {
    		if (Utility.getZpakVersion(contentUri) > zpakVersion) {
				Utility.deleteZpak(mExistingZpak);
				Utility.removeManual(mContext.getPackageName());

				String savePath = "/sdcard/Android/data/"
						+ mContext.getPackageName() + "/files/save/";
				Utility.removeSavedDataFolder(savePath);
    		}
    	}

		// The status of the stored id decides this: a download that is running, pending or paused
		// is left alone rather than enqueued twice.
		getCurrentDownloadStatus();

		if (Utility.isDebug) {
			Log.d(TAG, "downloadExternalFile download status : "
					+ mDownloadStatus);
		}
		if (mDownloadStatus == DownloadManager.STATUS_RUNNING
				|| mDownloadStatus == DownloadManager.STATUS_PENDING
				|| mDownloadStatus == DownloadManager.STATUS_PAUSED)
			return; // the kept download is still under way
		
		// sdcard is not accessible. this should be checked by the caller.
		Uri contentURL = Uri.parse(contentUri);
		Uri fileDest = Uri.parse(mFileDestUri);
		
		DownloadManager.Request req = new DownloadManager.Request(contentURL);
		req.setDestinationUri(fileDest);
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

		req.setTitle(mContext.getText(R.string.app_name).toString());
		req.setDescription(mContext.getText(
				R.string.download_status_running).toString());
		
		// The new id is persisted so the receiver and later launches can match the completion
		// broadcast.
		mDownloadId = dm.enqueue(req);
		storeSharedPreferences();
	}

	void getCurrentDownloadStatus() {
		// Reset first so that a null or empty cursor leaves the sentinel instead of a stale
		// status.
		mDownloadStatus = DOWNLOAD_NOT_STARTED;

        if(Utility.isDebug)
            Log.d(TAG,"mDownloadId : " + mDownloadId);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(mDownloadId);

        Cursor cursor = mDownloadManager.query(query);
        if (cursor != null) {
        	if( (!cursor.isClosed()) && (cursor.getCount() > 0)) {
                cursor.moveToFirst();

                mDownloadStatus = cursor.getInt(
                		cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int downloadReason = cursor.getInt(
                		cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                // The reason overwrites both the response and the shown error, replacing any
                // earlier license error code.
                mDownloadResponse = downloadReason;
                mErrorReason = downloadReason;
            }
        }

        if(cursor != null && !cursor.isClosed())
            cursor.close();
	}

	void loadLibrary(){
		/*
		 * Load the JNI activity library.
		 */
		try {
			System.load("/data/data/" + mContext.getPackageName() + "/lib/libjava-activity.so");
		} catch (Exception | UnsatisfiedLinkError e) {
			// A load failure is only logged in debug builds, and the boot flow carries on.
			if(Utility.isDebug)
				Log.e(TAG, "Failed to load activity library: " + e);
		}
	}
}
