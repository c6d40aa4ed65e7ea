/*
 * Stand-in for the game runtime's native calls (com.sonyericsson.zsystem.jni.ZJavaActivity). The runtime's
 * library does not exist here. Both licence verifications always refuse (a non-zero answer).
 */
package com.sonyericsson.zsystem.jni;

import android.util.Log;

public class ZJavaActivity {
    private static final String TAG = "ZJavaActivity";
    private static final int REFUSED = 1;

    /** Stands in for handing the data directory to the native runtime. */
    public static void JNIFunc_Init(String dataDir) {
        Log.i(TAG, "runtime initialised with " + dataDir);
    }

    public static int verifyExistingLicense(String dataDir, String packageName, String userId, int mode) {
        return REFUSED;
    }

    public static int verifyLicense(int responseCode, String signedData, String signature, int flags,
            String packageName, String versionCode, String userId, int mode) {
        return REFUSED;
    }
}
