/*
 * Boot screen that checks the license, fetches and checks the content file, and then starts the
 * native game. onCreate and onRestart call commonCheck, which either starts the license check
 * through CommonFunctions or resumes watching a running download. After the license check,
 * postLicenseCheck picks one of three paths from preconditionCheck: start the download, show an
 * error, or go straight to postDownload. While a download runs, DownloadContentObserver calls
 * updateProgress on each change of the download row, and that leads to handleErrorCases or to
 * postDownload, which validates the file and calls startGame. Download id, status, error reason,
 * license response and focus are shared through static fields of CommonFunctions, and every
 * failure becomes a dialog id that onCreateDialog builds.
 */
package com.draratro.android.psone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.android.helpers.NotificationHelper;
import com.android.helpers.Utility;
import com.draratro.R;
import com.sonyericsson.zsystem.jni.ZActivity;
import com.sonyericsson.zsystem.jni.ZJavaActivity;

/**
 * Extends ZActivity but returns false from ShouldStartNativeEntry, and calls StartNativeEntry
 * itself once the file is valid and the activity has focus.
 */
public class BootActivity extends ZActivity {
    /**
     * The ALERT_, PROGRESS_DIALOG_, NEW_VERSION_AVAILABLE and HTTP_ERROR values are dialog ids for
     * showDialog, removeDialog and onCreateDialog, and they must stay distinct from one another.
     * MARKET_REQUEST and WIRELESS_ACTIVITY_CODE are request codes for startActivityForResult, a
     * separate space, so sharing a number with a dialog id does no harm.
     */
    private static final int ALERT_CANNOT_RESUME = 14;
    private static final int ALERT_CLOCK_CHANGED = 17;
    private static final int ALERT_DOWNLOAD_PAUSED = 16;
    private static final int ALERT_FILE_CORRUPTED = 13;
    private static final int ALERT_FILE_EXIST = 10;
    private static final int ALERT_FILE_NOT_EXIST = 11;
    private static final int ALERT_GENERIC_ERROR = 6;
    private static final int ALERT_LICENSE_FAILED = 1;
    private static final int ALERT_LICENSE_NETWORK_ERROR = 5;
    private static final int ALERT_MEMORY_ERROR = 9;
    private static final int ALERT_SDCARD_ERROR = 0;
    private static final int ALERT_WIFI_ERROR = 12;
    /**
     * Bytes per megabyte (1024 * 1024), used to turn DownloadManager byte counts into the MB
     * values on the progress bar.
     */
    private static final int BYTE_TO_MB = 1048576;
    private static final int HTTP_ERROR = 20;
    private static final int MARKET_REQUEST = 2;
    private static final int NEW_VERSION_AVAILABLE = 15;
    private static final int PROGRESS_DIALOG_UPDATE = 8;
    private static final int PROGRESS_DIALOG_ZPK = 7;
    private static final String TAG = "BootActivity";
    /**
     * Request code for the wireless settings screen opened from ALERT_WIFI_ERROR; onActivityResult
     * only acts on MARKET_REQUEST, so this result passes straight to super.
     */
    private static final int WIRELESS_ACTIVITY_CODE = 14;
    /**
     * Helper bound to this activity: loads saved download state, runs the license check, checks
     * preconditions and starts the download.
     */
    CommonFunctions mCommon;
    /**
     * Set each time onCreateDialog builds PROGRESS_DIALOG_ZPK; updateProgress uses isShowing on it
     * to choose between showing the dialog again and updating its bar.
     */
    private DownloadProgressDialog mZpakProgressDialog = null;
    /* external file download stuffs */
    private DownloadManager mDownloadManager = null;
    /**
     * Reused query; setUpCursor sets its id filter again on each call, so it always follows the
     * current CommonFunctions.mDownloadId.
     */
    DownloadManager.Query query = new DownloadManager.Query();
    private DownloadContentObserver downloadObserver = null;
    /**
     * Cursor on the single row of the tracked download. It is closed and set to null in onStop
     * (before launch only), postDownload, removeGarbage, and setUpCursor when the row is missing;
     * updateProgress returns early while it is null.
     */
    private Cursor mCursor = null;
    /**
     * Column positions found once in setUpCursor and reused by updateProgress after each requery
     * of the same cursor.
     */
    private int mBytesSoFarIndex, mStatusIndex, mReasonIndex, mTotalBytesIndex;
    /**
     * Non-null only while registered: onPause unregisters it and sets it to null, so
     * RegisterMediaEjectReceiver can register a fresh one on the next resume.
     */
    private BroadcastReceiver mMediaEjectBroadcastReceiver;
    /**
     * App data directory with a trailing slash, e.g. "dir" becomes "dir/", handed to
     * ZJavaActivity.JNIFunc_Init.
     */
    private String mPackageInstalledPath;
    String contentUri = null;
    /**
     * Local path of the content file, built from the content URL resource and the package name;
     * deleteZpak and isZpakValid both work on it.
     */
    private String mFileDestUri;
    /**
     * Becomes true in StartNativeEntry. After that, onRestart skips the checks, onStop keeps the
     * cursor, onResume does not start the game again, and the media eject receiver may be
     * registered.
     */
    private boolean mGameLaunched = false;
    /**
     * Id of the last dialog built by onCreateDialog, -1 before any; updateProgress removes it
     * before it shows the progress dialog again.
     */
    private int mOpenDialog = -1;
    /* ongoing download notification */
    private NotificationHelper mNotificationHelper = null;
    /**
     * Set by startGame. If startGame ran while the activity was unfocused, onResume sees this flag
     * and starts the game then.
     */
    boolean isFinished = false;

    /** activity intents */
    private static final String APPLICATION_LAUNCHED = "com.sonyericsson.android.intent.action.APPLICATION_LAUNCHED";

    /**
     * The fields set here come before commonCheck because commonCheck can delete the file at
     * mFileDestUri and show dialogs at once; super.onCreate runs only after that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mNotificationHelper = new NotificationHelper(BootActivity.this);
        mNotificationHelper.removeOnGoingNotification();
        // The path keeps its trailing slash, so names added to it later need no separator.
        mPackageInstalledPath = getApplicationContext().getApplicationInfo().dataDir + "/";
        contentUri = getString(R.string.content_url);
        mFileDestUri = Utility.getDestinationURL(contentUri, getPackageName());

        mCommon = new CommonFunctions(this, true);

        commonCheck();

        super.onCreate(savedInstanceState);
    }

    /**
     * Loads the saved download id and status into the static fields. A recorded download whose
     * status is FAILED has its partial file deleted, and both fields go back to
     * DOWNLOAD_NOT_STARTED, so commonCheck then takes the license path.
     */
    private void initDownloadStatus() {
        mCommon.loadSharedPreferences();
        /* DOWNLOAD_NOT_STARTED marks "no download" for both id and status */
        if (CommonFunctions.mDownloadId != CommonFunctions.DOWNLOAD_NOT_STARTED) {
            mCommon.getCurrentDownloadStatus();
            if (CommonFunctions.mDownloadStatus == DownloadManager.STATUS_FAILED) {
                Utility.deleteZpak(mFileDestUri);
                CommonFunctions.mDownloadId = CommonFunctions.DOWNLOAD_NOT_STARTED;
                CommonFunctions.mDownloadStatus = CommonFunctions.DOWNLOAD_NOT_STARTED;
            }
        }
    }

    /**
     * Chooses a path from the restored status. Not started or successful runs the license check
     * under a spinner. Running or pending shows the progress dialog, and paused goes through
     * handleErrorCases; both of those then attach the cursor. Any other status shows no dialog.
     */
    private void commonCheck() {

        // lazy load data
        initDownloadStatus();
        if (Utility.isDebug)
            Log.d(TAG, "common check : id,  " + CommonFunctions.mDownloadId + " status : "
                    + CommonFunctions.mDownloadStatus);
        // no download in progress
        if (CommonFunctions.mDownloadStatus == CommonFunctions.DOWNLOAD_NOT_STARTED
                || CommonFunctions.mDownloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            /* we need to do a license server check */
            showDialog(PROGRESS_DIALOG_UPDATE);
            // The spinner shown just before covers the wait; postLicenseCheck removes it when the
            // result is handled.
            mCommon.setupPSLicenseCheck();

        } else if (CommonFunctions.mDownloadStatus == DownloadManager.STATUS_RUNNING
                || CommonFunctions.mDownloadStatus == DownloadManager.STATUS_PAUSED
                || CommonFunctions.mDownloadStatus == DownloadManager.STATUS_PENDING) {
            // A paused download shows the dialog for whatever reason CommonFunctions.mErrorReason
            // holds at this point, instead of the progress bar.
            if (CommonFunctions.mDownloadStatus == DownloadManager.STATUS_PAUSED) {
                handleErrorCases();
            } else
                showDialog(PROGRESS_DIALOG_ZPK);
            // The cursor is attached in the paused case too, so a later change of the download row
            // reaches updateProgress, and that shows the progress dialog again once the download
            // runs.
            setUpCursor();
        }

    }

    /* start the native game here */
    private void startGame() {
        // The flag is set before the focus test, so a call while unfocused is not lost: onResume
        // sees isFinished and starts the game.
        isFinished = true;
        if (!CommonFunctions.mUnfocused) {
            StartNativeEntry();
        }
    }

    /*
     * called once the license check is done. It takes the final action here. normally, it
     * will setup the external file (zpk) download
     */
    public void postLicenseCheck() {
        // remove any running progress dialog
        removeDialog(PROGRESS_DIALOG_UPDATE);
        if (Utility.isDebug) {
            Log.d(TAG, "CommonFunctions.mLicenseResponse : " + CommonFunctions.mLicenseResponse);
            Log.d(TAG, "download status : " + CommonFunctions.mDownloadStatus);
        }
        // Response 0 and 105 share the success branch. 100, 101, 103 and 106 go to
        // handleErrorCases, which chooses its dialog from CommonFunctions.mErrorReason and not
        // from this response. Any other value leaves the screen without a dialog.
        switch (CommonFunctions.mLicenseResponse) {
            /* license check is successful */
            case 0:
            case 105: {
                /* 0: download required, 1: error occurred, 2: all ok */
                int downloadStatus = mCommon.preconditionCheck();
                // setUpCursor queries by CommonFunctions.mDownloadId, so it has to run after
                // downloadExternalFile has recorded the id of the new download. A
                // preconditionCheck result other than 0, 1 or 2 does nothing.
                if (downloadStatus == 0) {
                    showDialog(PROGRESS_DIALOG_ZPK);
                    mCommon.downloadExternalFile();
                    setUpCursor();
                } else if (downloadStatus == 1) {
                    handleErrorCases();
                } else if (downloadStatus == 2)
                    postDownload();
                break;
            }
                /* license server response with some wrong status */
            case 100:
            case 101:
            case 103:
            case 106:
                handleErrorCases();
                break;

            default:
                break;
        }
    }

    /*
     * the native entry is not started at activity launch, startGame() starts it
     */
    @Override
    protected boolean ShouldStartNativeEntry() {
        // Keeps the base class from starting the native code at launch; the game starts only
        // through startGame or onResume.
        return false;
    }

    @Override
    protected void onRestart() {
        // Once the game runs, coming back to the activity must not repeat the license check or the
        // download; before that, each restart checks everything again. This is how returning from
        // the settings screens retries.
        if (!mGameLaunched) {
            commonCheck();
        }
        super.onRestart();
    }

    @Override
    protected void StartNativeEntry() {
        // Set first so that RegisterMediaEjectReceiver at the end, which returns early while this
        // is false, registers, and so that onResume will not start the game a second time.
        mGameLaunched = true;
        /*
         * this section is required before the native game is loaded the intent send will help
         * initialize a system library
         */
        final Uri data = new Uri.Builder().scheme("package").opaquePart(getPackageName()).build();
        // Broadcast with a "package:" URI whose opaque part is this package name, sent before the
        // native library is initialised, as the comment above requires.
        Intent intentLaunch = new Intent(APPLICATION_LAUNCHED);
        intentLaunch.setData(data);
        sendBroadcast(intentLaunch);

        // The native side receives the data directory before super.StartNativeEntry runs.
        ZJavaActivity.JNIFunc_Init(mPackageInstalledPath);
        super.StartNativeEntry();
        RegisterMediaEjectReceiver();
    }

    /**
     * Marks the activity as unfocused so that startGame() leaves the start to onResume().
     */
    @Override
    protected void onPause() {
        // Read by startGame, which leaves the start to onResume while this is true.
        CommonFunctions.mUnfocused = true;
        /* unregister the receiver */
        if (mMediaEjectBroadcastReceiver != null) {
            // The null test is needed because the receiver is registered only after the game has
            // launched.
            unregisterReceiver(mMediaEjectBroadcastReceiver);
            mMediaEjectBroadcastReceiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Cleared before the start test, so a start deferred by startGame happens on this resume.
        CommonFunctions.mUnfocused = false;
        if (!mGameLaunched && isFinished) {
            StartNativeEntry();
        }
        RegisterMediaEjectReceiver();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Both progress dialogs are removed so they are not left attached when the activity stops;
        // commonCheck or updateProgress show them again when needed.
        removeDialog(PROGRESS_DIALOG_UPDATE);
        removeDialog(PROGRESS_DIALOG_ZPK);

        // Before launch, the observer and cursor are released. The system DownloadManager keeps
        // the download going, and onRestart calls commonCheck, which attaches a new cursor.
        if (!mGameLaunched && mCursor != null) {
            /* unregister content observer */
            if (downloadObserver != null) {
                mCursor.unregisterContentObserver(downloadObserver);
                downloadObserver = null;
            }
            mCursor.close();
            mCursor = null;

        }
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Coming back from the store page always closes the activity, whatever resultCode is.
        if (requestCode == MARKET_REQUEST) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onDestroy() {
        // Leaves no ongoing-download notification behind once the activity is gone.
        mNotificationHelper.removeOnGoingNotification();
        super.onDestroy();
    }

    /**
     * Base builder for every error alert: fixed title and icon, and the back key is consumed, so
     * the user has to pick one of the dialog's buttons.
     */
    private AlertDialog.Builder createCustomDialog(int alertMessage, final int category) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMessage);
        builder.setTitle(R.string.string_error_title);
        builder.setIcon(R.drawable.title_icon);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }

        });
        return builder;
    }

    /*
     * Here we define all error-alert dialogs and progressdialog in zpk download
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // dialog stays null for ALERT_FILE_EXIST and for unknown ids, and mOpenDialog records the
        // id in those cases too.
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        mOpenDialog = id;
        switch (id) {
            /* license check fails */
            case ALERT_LICENSE_FAILED:
                builder = createCustomDialog(R.string.license_expired_message, id);
                builder.setPositiveButton(R.string.buy_now_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(id);
                        // Opens this package's page in the store; the result code MARKET_REQUEST
                        // makes onActivityResult finish the activity on return.
                        final Uri marketUri = Uri.parse("http://market.android.com/details?id=" + getPackageName());
                        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
                        startActivityForResult(intent, MARKET_REQUEST);
                    }
                });

                builder.setNegativeButton(R.string.cancel_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                dialog = builder.create();
                break;
            case ALERT_LICENSE_NETWORK_ERROR:
                builder = createCustomDialog(R.string.license_network_error_message, id);
                builder.setPositiveButton(R.string.check_network_setting_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(id);
                                // Settings opens without a result code; on return, onRestart runs
                                // commonCheck, which repeats the license check.
                                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            }
                        });

                builder.setNegativeButton(R.string.cancel_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case ALERT_SDCARD_ERROR:
                builder = createCustomDialog(R.string.error_sdcard_no_access, id);
                builder.setPositiveButton(R.string.string_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case ALERT_GENERIC_ERROR:
                builder = createCustomDialog(R.string.fatal_error_message, id);
                builder.setNegativeButton(R.string.string_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            /* zpak file downloading */
            case PROGRESS_DIALOG_ZPK:
                // "Hide" only finishes the activity, and the DownloadManager download goes on.
                // "Cancel" goes through cancelDownload, which also removes the download and its
                // file.
                mZpakProgressDialog = new DownloadProgressDialog(this);

                mZpakProgressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.hide_download_message),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                mZpakProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel_message),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                cancelDownload();
                            }
                        });
                /* the back key closes the activity, the download goes on */
                mZpakProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    // Returns false after finish so the dialog still handles the back key itself.
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            finish();
                        }
                        return false;
                    }
                });
                mZpakProgressDialog.setTitle(R.string.app_name);
                mZpakProgressDialog.setIcon(R.drawable.title_icon);
                mZpakProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Progress and maximum are set in MB by updateProgress, so the bar shows something
                // like "1/50 MB".
                mZpakProgressDialog.setProgressNumberFormat("%d/%d MB");

                mZpakProgressDialog.setMessage(getResources().getString(R.string.download_status_running));
                mZpakProgressDialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_horizontal));
                dialog = mZpakProgressDialog;
                break;
            case ALERT_FILE_EXIST:
                /* no alert dialog once the download is finished */
                break;
            case ALERT_FILE_NOT_EXIST:
                builder = createCustomDialog(R.string.error_not_found_content, id);
                builder.setPositiveButton(R.string.download_now_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(ALERT_FILE_NOT_EXIST);
                        // Same order as the download branch of postLicenseCheck: progress dialog,
                        // new download, then the cursor on its id.
                        showDialog(PROGRESS_DIALOG_ZPK);
                        /** Start fetch the zpk */
                        mCommon.downloadExternalFile();
                        setUpCursor();
                    }
                });
                builder.setNegativeButton(R.string.cancel_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case ALERT_WIFI_ERROR:
                builder = createCustomDialog(R.string.content_wifi_error, id);
                builder.setPositiveButton(R.string.check_network_setting_button,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(id);
                                // Unlike the license network alert, this one opens settings for a
                                // result; Cancel drops the paused download and its partial file.
                                startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS),
                                        WIRELESS_ACTIVITY_CODE);
                            }
                        });

                builder.setNegativeButton(R.string.cancel_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelDownload();
                    }
                });
                dialog = builder.create();
                break;
            case ALERT_CANNOT_RESUME:
                builder = createCustomDialog(R.string.download_status_failed, id);
                builder.setPositiveButton(R.string.download_now_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(id);
                        // The partial file is deleted before the new download, because a download
                        // that cannot resume has to restart from zero.
                        Utility.deleteZpak(mFileDestUri);
                        showDialog(PROGRESS_DIALOG_ZPK);
                        /** Start fetch the zpk */
                        mCommon.downloadExternalFile();
                        setUpCursor();
                    }
                });
                builder.setNegativeButton(R.string.cancel_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case ALERT_CLOCK_CHANGED:
                builder = createCustomDialog(R.string.error_datetime_no_auto, id);
                builder.setPositiveButton(R.string.datetime_setting_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(id);
                        // The date settings screen opens without a result; on return, onRestart
                        // checks the license again.
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    }
                });
                builder.setNegativeButton(R.string.cancel_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;

            case ALERT_FILE_CORRUPTED:
                builder = createCustomDialog(R.string.error_file_corrupted, id);
                builder.setPositiveButton(R.string.download_now_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        removeDialog(id);
                        // postDownload has already called removeGarbage before this dialog
                        // appears; the file is deleted again before the fresh download.
                        Utility.deleteZpak(mFileDestUri);
                        showDialog(PROGRESS_DIALOG_ZPK);
                        mCommon.downloadExternalFile();
                        setUpCursor();
                    }
                });
                builder.setNegativeButton(R.string.cancel_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case ALERT_DOWNLOAD_PAUSED:
                // The only button closes the activity; the paused download stays with
                // DownloadManager, and the next commonCheck finds it paused.
                builder = createCustomDialog(R.string.download_status_paused, id);
                builder.setNegativeButton(R.string.string_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case PROGRESS_DIALOG_UPDATE:
                // Spinner for the license check. Back is consumed, so Cancel, which finishes the
                // activity, is the only way out; postLicenseCheck removes it.
                ProgressDialog licenseProgressDialog = new ProgressDialog(BootActivity.this);
                dialog = licenseProgressDialog;
                licenseProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel_message),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                licenseProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // HOME can be handled by system
                            return true;
                        }
                        return false;
                    }

                });
                licenseProgressDialog.setTitle(R.string.update_license_title);
                licenseProgressDialog.setMessage(getString(R.string.update_license_title));
                licenseProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                break;
            case NEW_VERSION_AVAILABLE:
                builder = createCustomDialog(R.string.content_update_message, id);
                builder.setPositiveButton(R.string.download_now_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts a new download the same way as the other download-again buttons.
                        removeDialog(NEW_VERSION_AVAILABLE);
                        showDialog(PROGRESS_DIALOG_ZPK);
                        /** Start fetch the zpk */
                        mCommon.downloadExternalFile();
                        setUpCursor();
                    }
                });
                builder.setNegativeButton(R.string.cancel_message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case ALERT_MEMORY_ERROR:
                builder = createCustomDialog(R.string.insufficient_memory_error, id);
                builder.setPositiveButton(R.string.string_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;

            case HTTP_ERROR:
                // Uses the same message as ALERT_CANNOT_RESUME but offers only OK, which closes
                // the activity.
                builder = createCustomDialog(R.string.download_status_failed, id);
                builder.setNegativeButton(R.string.string_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                dialog = builder.create();
                break;

            default:
                /* should never happen */
                break;
        }
        // May be null, for ALERT_FILE_EXIST and for ids not listed above.
        return dialog;
    }

    /*
     * This function set up the download manager. It creates a cursor which trace the current
     * download status. It also starts a downloadContentObserver
     */
    private void setUpCursor() {
        // Needs CommonFunctions.mDownloadId to hold the download to track. If the row is missing,
        // no observer is registered, so updateProgress never runs for this cursor.
        mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        query.setFilterById(CommonFunctions.mDownloadId);
        mCursor = mDownloadManager.query(query);
        if (mCursor != null && (!mCursor.isClosed()) && mCursor.getCount() != 0) {
            mBytesSoFarIndex = mCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            mStatusIndex = mCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            mReasonIndex = mCursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            mTotalBytesIndex = mCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            // moveToFirst fails on an empty result, and the cursor is released so updateProgress
            // returns at its null test.
            if ((mCursor != null) && (!mCursor.moveToFirst())) {
                if (Utility.isDebug)
                    Log.i(TAG, "cursor is empty");
                mCursor.close();
                mCursor = null;
            } else {
                // The shared status is refreshed from the row before the observer starts reporting
                // changes.
                CommonFunctions.mDownloadStatus = mCursor.getInt(mStatusIndex);
                downloadObserver = new DownloadContentObserver();
                mCursor.registerContentObserver(downloadObserver);
            }
        } else {
            if (Utility.isDebug)
                Log.e(TAG, "failed to setup cursor");
        }
    }

    /**
     * new Handler() binds to the looper of the thread that creates it, here the UI thread in
     * setUpCursor, so onChange arrives there and updateProgress may touch dialogs.
     */
    class DownloadContentObserver extends ContentObserver {
        public DownloadContentObserver() {
            super(new Handler());

        }

        @Override
        public void onChange(boolean selfChange) {
            updateProgress();
        }
    }

    /*
     * cancellation from the progress dialog or the wifi error dialog
     */
    private void cancelDownload() {
        // Shared by the progress dialog's Cancel and the wifi alert's Cancel: the dialog is
        // removed, the download and file are dropped, and the activity closes.
        removeDialog(PROGRESS_DIALOG_ZPK);
        /* remove partial downloaded file */
        removeGarbage();
        finish();
    }

    /*
     * calculate the current download status once the download changes
     */
    private void updateProgress() {
        // Returns when postDownload, removeGarbage or onStop has already released the cursor and a
        // change notice arrives after that.
        if (mCursor == null || mCursor.isClosed()) {
            return;
        }

        /* update the current progress status */
        mCursor.requery();
        // The cursor is checked again after requery so that a cursor closed in the meantime is not
        // read.
        if ((mCursor == null) || mCursor.isClosed()) {
            return;
        }
        // If the row has gone, nothing changes on screen.
        if (mCursor.getCount() == 0 || (!mCursor.moveToFirst()))
            return;
        long bytesDownloadedSoFar = mCursor.getLong(mBytesSoFarIndex);
        long totalBytes = mCursor.getLong(mTotalBytesIndex);
        CommonFunctions.mDownloadStatus = mCursor.getInt(mStatusIndex);

        /* download interrupted due to network or code error */
        if (CommonFunctions.mDownloadStatus == DownloadManager.STATUS_PAUSED
                || CommonFunctions.mDownloadStatus == DownloadManager.STATUS_FAILED) {
            // The reason column is read only here; for paused rows it holds a PAUSED_ value and
            // for failed rows an ERROR_ value, and handleErrorCases covers both.
            CommonFunctions.mErrorReason = mCursor.getInt(mReasonIndex);
            removeDialog(PROGRESS_DIALOG_ZPK);
            if (Utility.isDebug)
                Log.e(TAG, "failed or paused, status : " + CommonFunctions.mDownloadStatus + ", reason code : "
                        + CommonFunctions.mErrorReason);
            // A failed download is removed together with its file, while a paused one is kept so
            // that it can resume.
            if (CommonFunctions.mDownloadStatus == DownloadManager.STATUS_FAILED)
                removeGarbage();
            handleErrorCases();

        } else if (CommonFunctions.mDownloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            /* now check the integrity of the downloaded file by this initialization step */
            removeDialog(PROGRESS_DIALOG_ZPK);
            // The progress dialog is removed before postDownload, which may show
            // ALERT_FILE_CORRUPTED or start the game.
            postDownload();
        } else {
            // Running or pending again after an error dialog: for example, a download paused for
            // wifi shows ALERT_WIFI_ERROR (id 12); when it runs again, this removes id 12 and
            // shows the progress dialog.
            if (mZpakProgressDialog == null || !mZpakProgressDialog.isShowing()) {
                if (mOpenDialog > -1)
                    removeDialog(mOpenDialog);
                showDialog(PROGRESS_DIALOG_ZPK);
            } else {
                // Integer division truncates: with 52428800 total bytes and 1572864 so far, max
                // becomes 50 and progress becomes 1.
                if (bytesDownloadedSoFar > 0 && !isFinishing()) {
                    mZpakProgressDialog.setMax((int) totalBytes / BYTE_TO_MB);
                    mZpakProgressDialog.setProgress((int) bytesDownloadedSoFar / BYTE_TO_MB);
                }
            }
        }
    }

    /**
     * Closes the cursor and drops the observer first, so later change notices stop at
     * updateProgress's null test; the try/catch keeps a failed unregister from blocking the close.
     */
    private void postDownload() {
        /* try to unregister the observer first */
        if (mCursor != null) {
            if (downloadObserver != null) {
                try {
                    mCursor.unregisterContentObserver(downloadObserver);
                    downloadObserver = null;
                } catch (Exception e) {
                    if (Utility.isDebug)
                        Log.e(TAG, "error to unregister");
                }
            }
            mCursor.close();
            mCursor = null;
        }

        /* check for validity of the zpk */
        if (Utility.isZpakValid(mFileDestUri))
            startGame();
        else {
            // An invalid file is removed first. Reason DOWNLOAD_CORRUPTED then leads to ALERT_FILE_CORRUPTED,
            // whose button downloads the file again.
            removeGarbage();
            /* reported as a corrupted file */
            CommonFunctions.mErrorReason = CommonFunctions.DOWNLOAD_CORRUPTED;
            // removeGarbage has already reset id and status to DOWNLOAD_NOT_STARTED, so a later
            // commonCheck takes the license path instead of resuming.
            handleErrorCases();
        }
    }

    /**
     * Does nothing while the stored id is below zero, not even the file delete. The manager is
     * fetched here if setUpCursor never ran, as when postLicenseCheck goes straight to
     * postDownload and the file turns out to be invalid.
     */
    private void removeGarbage() {
        /* remove the download and the downloaded file */
        if (CommonFunctions.mDownloadId >= 0) {
            if (mDownloadManager == null) {
                mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            }
            mDownloadManager.remove(CommonFunctions.mDownloadId);
            Utility.deleteZpak(mFileDestUri);
            if (mCursor != null) {
                if (downloadObserver != null) {
                    try {
                        mCursor.unregisterContentObserver(downloadObserver);
                        downloadObserver = null;
                    } catch (Exception e) {
                        if (Utility.isDebug)
                            Log.e(TAG, "error to unregister");
                    }
                }
                mCursor.close();
                mCursor = null;
            }
            // Resetting both fields makes the next commonCheck or initDownloadStatus treat this as
            // no download.
            CommonFunctions.mDownloadId = CommonFunctions.DOWNLOAD_NOT_STARTED;
            CommonFunctions.mDownloadStatus = CommonFunctions.DOWNLOAD_NOT_STARTED;
        }
    }

    /*
     * handle HTTP/license/resource errors
     */
    private void handleErrorCases() {
        // Turns CommonFunctions.mErrorReason into a dialog. DownloadManager ERROR_ and PAUSED_
        // codes share one switch with CommonFunctions codes, so all of them must have distinct
        // values, since Java rejects duplicate case labels.
        if (Utility.isDebug)
            Log.d(TAG, " handle error reason: " + CommonFunctions.mErrorReason);
        switch (CommonFunctions.mErrorReason) {
            /* http errors */
            case CommonFunctions.UNDEFINED_HTTP_ERROR:
            // These HTTP-level failures all lead to HTTP_ERROR, whose only button closes the
            // activity.
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                removeDialog(PROGRESS_DIALOG_ZPK);
                showDialog(HTTP_ERROR);
                break;
            /* sdcard not mounted */
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                showDialog(ALERT_SDCARD_ERROR);
                break;
            /* download cannot be resumed */
            case DownloadManager.ERROR_CANNOT_RESUME:
                removeDialog(PROGRESS_DIALOG_ZPK);
                showDialog(ALERT_CANNOT_RESUME);
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                removeDialog(PROGRESS_DIALOG_ZPK);
                showDialog(ALERT_MEMORY_ERROR);
                break;
            /* network error during the license check */
            case CommonFunctions.LICENSE_NETWORK_ERROR:
                showDialog(ALERT_LICENSE_NETWORK_ERROR);
                break;
            /* license server response with APP not listed or not allowed, leads to the market */
            case CommonFunctions.LICENSE_GENERAL_ERROR:
            case CommonFunctions.LICENSE_FAILED:
                showDialog(ALERT_LICENSE_FAILED);
                break;
            /* downloaded zpk is not valid */
            case CommonFunctions.DOWNLOAD_CORRUPTED:
                showDialog(ALERT_FILE_CORRUPTED);
                break;
            /* wifi network required */
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
            // Every wait-for-network reason leads to the wifi alert, which offers the settings
            // screen or cancelling the download.
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                removeDialog(PROGRESS_DIALOG_ZPK);
                showDialog(ALERT_WIFI_ERROR);
                break;
            /* download paused for an unknown reason */
            case DownloadManager.PAUSED_UNKNOWN:
                removeDialog(PROGRESS_DIALOG_ZPK);
                showDialog(ALERT_DOWNLOAD_PAUSED);
                break;
            /* date inconsistency */
            case CommonFunctions.LICENCE_CLOCK_CHANGED:
                showDialog(ALERT_CLOCK_CHANGED);
                break;
            /* zpk file is not found on the commercial server */
            case CommonFunctions.ERROR_CODE_NOT_EXIST:
                showDialog(ALERT_FILE_NOT_EXIST);
                break;
            /* new content version available */
            case CommonFunctions.UPDATE_VERSION_EXIST:
                showDialog(NEW_VERSION_AVAILABLE);
                break;
            default:
                /* defaulted to general error */
                if (Utility.isDebug)
                    Log.e(TAG, "general error");
                // Any reason not listed above, including ones from CommonFunctions, ends in the
                // generic alert, whose button closes the activity.
                showDialog(ALERT_GENERIC_ERROR);
                break;

        }
    }

    /*
     * Native method to be called when the media is being ejected
     */
    private native void JNIAndroidMediaEject();

    /*
     * Forwards media eject broadcasts to the native code once the game is launched
     */
    private void RegisterMediaEjectReceiver() {
        // Does nothing before launch and while a receiver is already registered, so
        // StartNativeEntry and onResume can both call it.
        if (!mGameLaunched)
            return;
        if (mMediaEjectBroadcastReceiver == null) {
            mMediaEjectBroadcastReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Tells the native game that media is being ejected.
                    BootActivity.this.JNIAndroidMediaEject();
                }
            };
            IntentFilter mediaEject = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
            // Media broadcasts carry a file-scheme data URI, and a filter without this scheme
            // would not match them.
            mediaEject.addDataScheme("file");
            registerReceiver(mMediaEjectBroadcastReceiver, mediaEject);
        }
    }
}
