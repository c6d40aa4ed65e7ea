/*
 * Stand-in for the platform's native game activity (com.sonyericsson.zsystem.jni.ZActivity), which belongs
 * to the device's game runtime and does not exist here. It is a plain Activity: onCreate starts the native
 * entry when ShouldStartNativeEntry() says so, and StartNativeEntry() stands in for running the native game.
 */
package com.sonyericsson.zsystem.jni;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class ZActivity extends Activity {
    private static final String TAG = "ZActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ShouldStartNativeEntry()) {
            StartNativeEntry();
        }
    }

    protected boolean ShouldStartNativeEntry() {
        return true;
    }

    /** Stands in for the start of the native game: nothing native runs here. */
    protected void StartNativeEntry() {
        Log.i(TAG, "native entry started");
    }
}
