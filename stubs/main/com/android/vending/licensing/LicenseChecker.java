/*
 * Stand-in for the licence library's LicenseChecker and the store's licence server behind it, which cannot be
 * reached here. The server always refuses: its NOT_LICENSED answer goes to the Policy, and the callback hears
 * allow() or dontAllow() on the main thread as the Policy's allowAccess() decides.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Policy mPolicy;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDestroyed = false;

    public LicenseChecker(Context context, Policy policy) {
        mPolicy = policy;
    }

    /**
     * The library's checkAccess allows at once when allowAccess() already holds; this stub always
     * feeds NOT_LICENSED first.
     */
    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            public void run() {
                if (mDestroyed) {
                    return;
                }
                mPolicy.processServerResponse(Policy.LicenseResponse.NOT_LICENSED, new ResponseData());
                if (mPolicy.allowAccess()) {
                    callback.allow();
                } else {
                    callback.dontAllow();
                }
            }
        });
    }

    public void onDestroy() {
        mDestroyed = true;
    }
}
