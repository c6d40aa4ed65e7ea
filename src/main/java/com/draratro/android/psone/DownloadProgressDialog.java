/*
 * Adds nothing to ProgressDialog, but its own class lets the download's dialog be told apart from
 * other dialogs, as the tests' instanceof checks do.
 */
package com.draratro.android.psone;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog that follows the content pack's download: BootActivity sets its buttons, style, number
 * format and drawable through ProgressDialog, and updates its progress in whole megabytes.
 */
public class DownloadProgressDialog extends ProgressDialog {

    public DownloadProgressDialog(Context context) {
        super(context);
    }
}
