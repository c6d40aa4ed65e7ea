/*
 * Stand-in for the device's preinstalled-licence service, which does not exist here. It always refuses: its
 * answer, handed to the callback's verify() on the main thread as a service's answer would arrive, carries no
 * licence, so that the app's own verification and its fallbacks run, and refuse.
 */
package com.sonyericsson.android.preinstalledservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.licensing.LicenseCheckerCallback;

public class PreinstalledLicenseChecker {
    private static final int NOT_LICENSED = 1;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDestroyed = false;

    public PreinstalledLicenseChecker(Context context) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDestroyed) {
                    callback.verify(NOT_LICENSED, "", "");
                }
            }
        });
    }

    public void onDestroy() {
        mDestroyed = true;
    }
}
