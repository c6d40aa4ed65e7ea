package com.draratro.android.psone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowDialog;

/** The state that the tests share: the app's static state as a new process has it, and the dialog shown. */
final class TestDevice {

    private TestDevice() {
    }

    /** Resets the static state that one test's run leaves behind for the next in the same sandbox. */
    static void reset() {
        CommonFunctions.mDownloadId = CommonFunctions.DOWNLOAD_NOT_STARTED;
        CommonFunctions.mDownloadStatus = CommonFunctions.DOWNLOAD_NOT_STARTED;
        CommonFunctions.mLicenseResponse = CommonFunctions.LICENSE_FAILED;
        CommonFunctions.mErrorReason = CommonFunctions.DOWNLOAD_NOT_STARTED;
        CommonFunctions.mDownloadResponse = CommonFunctions.LICENSED;
        CommonFunctions.mUnfocused = true;
    }

    /** The latest dialog, once the main looper has run what is posted: a showing alert with that message. */
    static AlertDialog latestAlert(int messageId) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(messageId),
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Presses one of the dialog's buttons and runs what the press posts. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
