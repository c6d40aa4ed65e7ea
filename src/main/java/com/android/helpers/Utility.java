package com.android.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Utility {
	private static final String TAG = "Utility";
	private static final String PROTOCOL = "file://";
	public static final String FILE_PREFIX = "file:///mnt";
	public static final String GAME_DIR = "Android/data/";
	private static final String DATA_PATH = "/data/data/";
	private static final String CONTENT_PATH = "/files/content/";
	public static final String SAVED_DIR = "/files/save/";
	private static final String MANUAL_FOLDER = "/app_manual";
	private static final String MANUAL_PATH = "/app_manual/index.html";
	private static final String AUTO_SAVED_DATA = "autosave.dat"; 
	public static final String SDCARD_PREFIX = "/sdcard/";
	public static boolean isDebug = false;
	private static final String ZPAK_EXT = "zpak";
	private static final String LICENSE_FILE = "license.dat";

	/**
	 * Returns true only when storage is mounted, strUri parses as a URI, and the file exists with
	 * a length above zero; a syntax error in the URI gives false.
	 */
	public static boolean isZpkPresent(String strUri) {
		boolean result = false;
		
		if(strUri != null && isSdCardAvailable())
		{
			try
			{
				File zpakFile = new File(new URI(strUri));
				if(zpakFile.exists() && zpakFile.length() > 0) result = true;
			}
			catch (URISyntaxException e)
			{
				result = false;
			}
		}
		return result;
	}

	public static boolean isZpakValid(String zpakName) {
		boolean result = false;
		ZipFile zipFile = null;
		if(isSdCardAvailable() && isZpkPresent(zpakName)) {
			try {
				zipFile = new ZipFile(Utility.removeProtocol(zpakName));
				result = true;
			} catch (ZipException e) {
				return false;
			} catch (IOException e) {
				return false;
			} finally {
				if(zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return result;
	}

	public static void deleteZpak(String zpakName) {
		if(zpakName != null && isSdCardAvailable()) {
			File file = null;
			try {
				StringBuffer zpakFileName = new StringBuffer();
				
				if(!zpakName.startsWith(PROTOCOL))
				{
					zpakFileName.append(FILE_PREFIX);
				}
				file = new File(new URI(zpakFileName.append(zpakName).toString()));
			} catch (Exception e) {
				if(isDebug) Log.e(TAG, "fail to delete zpak");
			}
			if(file != null && file.exists()) file.delete();
		}
	}
	
	/**
	 * @param context
	 * @param packageName
	 * @return version code of the package <code>packageName</code>, or an empty string if it is not installed.
	 */
	public static String getVersionCode(Context context, String packageName) {
		// The empty default is returned when the package is not installed.
		String versionCode = "";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			versionCode = String.valueOf(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			if(isDebug) Log.w(TAG, "Package not found. could not get version code.");
		}
		return versionCode;
	}

	public static boolean isSdCardAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	public static boolean isConnected(Context ctx, String connectionType) {
		ConnectivityManager conn = (ConnectivityManager)ctx.getSystemService(connectionType);
		NetworkInfo info = conn.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	public static boolean isWifiConnected(Context ctx) {
		ConnectivityManager conn = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conn.getActiveNetworkInfo();
		// True only for a connected active network whose type is Wi-Fi; a mobile connection gives
		// false.
		return netInfo != null && netInfo.isConnected() && netInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}
	
	public static void makeFolders(String path) {
		if(isSdCardAvailable()) {
			File dir = new File(path);
			if(dir == null || !dir.exists()) dir.mkdirs();
		}
	}
	
	public static String removeProtocol(String url) {
		return (url != null) ? url.substring(PROTOCOL.length()) : null;
	}
	
	public static boolean isManualExist(String packageName) {
        File manualPage = new File(DATA_PATH + packageName + MANUAL_PATH);
        return (manualPage != null && manualPage.exists()); 
	}
	
	public static String getManualPath(String packageName) {
        return DATA_PATH + packageName + MANUAL_PATH;
	}
	
	public static String getDestinationURL(String url, String packageName) {
		StringBuffer destinationFileUri	= new StringBuffer(PROTOCOL);
		destinationFileUri.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		destinationFileUri.append("/" + GAME_DIR + packageName + CONTENT_PATH);	

		String downloadFileName = null;
		
		if(url != null) {
			String[] fileNameArray = url.split("/");
			if(fileNameArray != null && fileNameArray.length != 0) {
				if(fileNameArray[fileNameArray.length - 1].endsWith(ZPAK_EXT)) 
					downloadFileName = fileNameArray[fileNameArray.length - 1];
				else if (isDebug) Log.e(TAG, "invalid URL");
			} else if (isDebug) Log.e(TAG, "invalid URL");
		}

		if(downloadFileName == null)
			return null;
		else {
			destinationFileUri.append(downloadFileName);
			// The folder is made through the "/sdcard/" form of the same path, and only if storage
			// is mounted.
			makeFolders(SDCARD_PREFIX + GAME_DIR + packageName + CONTENT_PATH);
			return destinationFileUri.toString();
		}
	}
	
	public static void removeCache(String packageName) {
       	File cacheFile = new File(Utility.DATA_PATH + packageName + "/" + LICENSE_FILE);
       	if(cacheFile != null && cacheFile.exists()) cacheFile.delete();
	}
	
	/**
	 * Looks only at the first entry listFiles returns. If that entry is not a .zpak file, the
	 * result is null even when other entries are.
	 */
	public static String getExistingZpak(String packageName) {
		String latestZpak = null;
		if(Utility.isSdCardAvailable()) {
			File dir = new File(SDCARD_PREFIX + GAME_DIR  + packageName + CONTENT_PATH);
			if(dir != null) {
				File[] zpakList = dir.listFiles();
				if(zpakList != null && zpakList.length > 0) {
					File file = zpakList[0];
					if(file != null && file.getName().endsWith(ZPAK_EXT))
						latestZpak = file.getAbsolutePath();
				}
			}
		}
		return latestZpak;
	}
	
	/**
	 * Reads the number after the last underscore: ".../game_3.zpak" splits into "game" and
	 * "3.zpak", which gives 3. A name with no underscore, or one ending in an underscore, gives 0,
	 * as does a non-numeric tail.
	 */
	public static int getZpakVersion(String filePath) {
		int version = 0;
		if(filePath != null) {
			String[] pathArray = filePath.split("/");
			if(pathArray != null && pathArray.length > 0) {
				String[]  nameParts = pathArray[pathArray.length - 1].split("_");
				final int length = nameParts.length;
				if(nameParts == null || length <= 1 
						|| TextUtils.isEmpty(nameParts[length - 1])) return 0;

				try {
					version = Integer.parseInt(nameParts[length - 1].replaceFirst(".zpak", ""));
				} catch (NumberFormatException e) {
					if(isDebug) Log.d(TAG, "Not correct Version Number");
				}
			}
		}
		return version;
	}
	
	/**
	 * Deletes the manual folder's direct entries, then the folder itself.
	 */
	public static void removeManual(String packageName) {
		File savedDir = new File(DATA_PATH + packageName 
				+ MANUAL_FOLDER);
		if(savedDir != null && savedDir.exists()) {
			File[] files = savedDir.listFiles();
			if(files != null) {
				for(int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
			savedDir.delete();
		}
	}
	
	/**
	 * Walks <code>dirDatePath</code> recursively and deletes every auto-save file found in it.
	 * @param dirDatePath
	 */
	public static void removeSavedDataFolder(String dirDatePath) {

	   	File savedDir = new File(dirDatePath);
	   	if(savedDir != null) {
	   		// listFiles returns null for a missing path. The loop then throws, and the catch turns
	   		// that into a no-op, as it does for any failure partway through.
	   		File[] files = savedDir.listFiles();
	   		try {
	   			for(int i = 0; i < files.length; i++) {
	   				File temp = files[i];
	   				if(temp != null) {
		   				if(temp.isDirectory())
		   					removeSavedDataFolder(temp.getAbsolutePath());
		   				else {
							// Only files named autosave.dat are removed; every other file and
							// every directory is kept.
							if(temp.getName().equals(AUTO_SAVED_DATA)) {
								temp.delete();
							}
	   					}
	   				}
	   			}
	   		} catch (Exception e) {
	   			if(isDebug) Log.e(TAG, "exception happens : " + e.getMessage());
	   		}
	   	}
	}
	
	/**
	 * <code>AccountManager</code>를 통해 <code>userId</code>를 가져오는 메소드
	 */
	public static String getUserId(Context context) {
		AccountManager accountManager = AccountManager.get(context);
	   	Account[] accounts = accountManager.getAccounts();
	   	String User_ID = null;
	   	// The loop does not stop at a match, so with several Google accounts the last one listed
	   	// is returned, and null is returned when there are none.
	   	for(int i = 0; i < accounts.length; i++) {
	   		if( accounts[i].type.equals("com.google")) {
	   			User_ID = accounts[i].name;
	   		}
	   	}
	   	return User_ID;
	}
}
