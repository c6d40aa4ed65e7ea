/*
 * Drives BootActivity through the content pack's download with a shadowed DownloadManager. Each
 * test resets the device, then launches and licenses the activity through launchBehindCheck. It
 * moves the kept download through the running, succeeded or stopped states and reads back dialogs,
 * the stored id, files and broadcasts. idle() has to run after each state change, because the app
 * handles progress and results in work posted to the main looper. gameStarted() recognises a game
 * start by its APPLICATION_LAUNCHED broadcast. The last tests call Utility and
 * CommonFunctions.preconditionCheck directly.
 */
package com.draratro.android.psone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.android.helpers.Utility;
import com.draratro.R;
import com.draratro.shadows.ShadowLiveDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Paths;

/** The download, the game start, the download's errors, a pack already present, a relaunch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLiveDownloadManager.class)
public class DownloadTest {
    /**
     * Computed once from the /mnt path. It is compared both with the request's destination and
     * with Utility.getDestinationURL, so all three must name the same file.
     */
    private static final String PACK_URI = "file://" + TestDevice.PACK.getPath();
    /**
     * Used only to ask whether BootActivity currently has a receiver registered for ejection; the
     * intent is never sent.
     */
    private static final Intent MEDIA_EJECT = new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///mnt/sdcard"));

    private Application app;
    private ShadowLiveDownloadManager downloads;

    @Before
    public void setUp() {
        TestDevice.reset();
        app = RuntimeEnvironment.getApplication();
        downloads = TestDevice.downloads();
    }

    private ActivityController<BootActivity> launchBehindCheck() {
        // setup() runs the activity through create, start and resume. Without passLicenceCheck the
        // launch stops at the licence-expired dialog, as LicenceCheckTest shows, and no download
        // starts.
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class).setup();
        TestDevice.passLicenceCheck(controller.get());
        return controller;
    }

    private boolean gameStarted() {
        // Scans every broadcast sent since the last clear. The first launch broadcast must also
        // name this package.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.sonyericsson.android.intent.action.APPLICATION_LAUNCHED".equals(sent.getAction())) {
                assertEquals("package:com.draratro", sent.getDataString());
                return true;
            }
        }
        return false;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadFollowsProgressAndCancelRemovesIt() throws Exception {
        BootActivity activity = launchBehindCheck().get();

        long id = TestDevice.keptId();
        DownloadManager.Request request = downloads.getRequest(id);
        // The request must fetch content_url over Wi-Fi only into PACK, with the app name as title
        // and download_status_running as description.
        assertEquals(app.getString(R.string.content_url), shadowOf(request).getUri().toString());
        assertEquals(PACK_URI, shadowOf(request).getDestination().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertEquals(app.getString(R.string.app_name), shadowOf(request).getTitle().toString());
        assertEquals(app.getString(R.string.download_status_running), shadowOf(request).getDescription().toString());

        // 10485760 of 52428800 bytes is 10 of 50 MiB. The dialog counts whole megabytes, so its
        // maximum is 50 and its progress 10.
        downloads.running(id, 10485760, 52428800);
        idle();
        DownloadProgressDialog progress = (DownloadProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(50, progress.getMax());
        assertEquals(10, progress.getProgress());

        // A partial file is put in place so that the cancel's deletion of it can be seen.
        TestDevice.write(TestDevice.PACK, new byte[] {1, 2, 3});
        TestDevice.press(progress, Dialog.BUTTON_NEGATIVE);
        assertNull(downloads.getRequest(id));
        assertFalse(TestDevice.PACK.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void successfulDownloadStartsTheGameOrWaitsForResume() throws Exception {
        // Success while the activity is resumed starts the game. The eject receiver is then
        // registered only while resumed, as the pause and resume below check.
        ActivityController<BootActivity> started = launchBehindCheck();
        downloads.succeeded(TestDevice.keptId(), TestDevice.zip("pack", "content"));
        idle();
        assertTrue(gameStarted());
        assertTrue(shadowOf(app).hasReceiverForIntent(MEDIA_EJECT));
        started.pause();
        assertFalse(shadowOf(app).hasReceiverForIntent(MEDIA_EJECT));
        started.resume();
        assertTrue(shadowOf(app).hasReceiverForIntent(MEDIA_EJECT));
        // Pausing unregisters this activity's eject receiver, so it cannot make the second half's
        // receiver check pass.
        started.pause();

        // Clears the first half's launch broadcast; otherwise gameStarted() would already be true
        // before the paused activity resumes.
        shadowOf(app).clearBroadcastIntents();
        TestDevice.reset();
        // A success that arrives while the activity is paused must not start the game until
        // resume.
        ActivityController<BootActivity> paused = launchBehindCheck().pause();
        downloads.succeeded(TestDevice.keptId(), TestDevice.zip("pack", "content"));
        idle();
        assertFalse(gameStarted());
        paused.resume();
        assertTrue(gameStarted());
        assertTrue(shadowOf(app).hasReceiverForIntent(MEDIA_EJECT));
    }

    @Test
    public void invalidDownloadIsRemovedAndShowsFileCorrupted() throws Exception {
        launchBehindCheck();
        downloads.succeeded(TestDevice.keptId(), "not a zip".getBytes("US-ASCII"));
        idle();
        TestDevice.latestAlert(R.string.error_file_corrupted);
        assertFalse(TestDevice.PACK.exists());
        assertFalse(gameStarted());

        // a device whose external storage is not under /mnt
        TestDevice.reset();
        // The device now reports /sdcard as its storage. Through the link that reset() made, PACK
        // is the same file, so a bad pack already present before launch must still be found and
        // deleted.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/sdcard"));
        TestDevice.write(TestDevice.PACK, "not a zip".getBytes("US-ASCII"));
        launchBehindCheck();
        TestDevice.latestAlert(R.string.error_file_corrupted);
        assertFalse(TestDevice.PACK.exists());
    }

    @Test
    public void eachPausedOrFailedReasonShowsItsDialog() throws Exception {
        int paused = DownloadManager.STATUS_PAUSED;
        int failed = DownloadManager.STATUS_FAILED;
        // Each row is a stop status, its reason and the dialog message expected. Both 404 and
        // ERROR_CANNOT_RESUME fall under download_status_failed.
        int[][] cases = {
            {failed, 404, R.string.download_status_failed},
            {failed, DownloadManager.ERROR_CANNOT_RESUME, R.string.download_status_failed},
            {failed, DownloadManager.ERROR_INSUFFICIENT_SPACE, R.string.insufficient_memory_error},
            {paused, DownloadManager.PAUSED_QUEUED_FOR_WIFI, R.string.content_wifi_error},
            {paused, DownloadManager.PAUSED_UNKNOWN, R.string.download_status_paused},
            {failed, DownloadManager.ERROR_DEVICE_NOT_FOUND, R.string.error_sdcard_no_access},
            {failed, DownloadManager.ERROR_UNKNOWN, R.string.fatal_error_message},
        };
        for (int[] c : cases) {
            // Every row needs a fresh device and launch, because the stopped download and its
            // dialog would otherwise carry over.
            TestDevice.reset();
            launchBehindCheck();
            long id = TestDevice.keptId();
            downloads.stopped(id, c[0], c[1]);
            idle();
            AlertDialog dialog = TestDevice.latestAlert(c[2]);
            if (c[1] == DownloadManager.ERROR_CANNOT_RESUME) {
                // "Download now" removes the partial file and downloads again
                TestDevice.write(TestDevice.PACK, new byte[] {1});
                TestDevice.press(dialog, Dialog.BUTTON_POSITIVE);
                assertFalse(TestDevice.PACK.exists());
                // A different kept id, in the pending state, proves that the press enqueued a new
                // request and did not reuse the failed one.
                assertTrue(TestDevice.keptId() != id);
                assertEquals(DownloadManager.STATUS_PENDING, shadowOf(downloads.getRequest(TestDevice.keptId())).getStatus());
            }
        }
    }

    @Test
    public void olderPackOffersNewContentAndCurrentPackStartsTheGame() throws Exception {
        // game_1 is older than game_2, the pack that content_url names, so its presence must lead
        // to the content update offer.
        File oldPack = new File(TestDevice.PACK.getParentFile(), "game_1.zpak");
        File autosave = TestDevice.APP_FOLDER.resolve("files/save/slot1/autosave.dat").toFile();
        TestDevice.write(oldPack, TestDevice.zip("pack", "old"));
        // Autosaves in a slot folder whose name has a space must be deleted too when the update is
        // accepted.
        File autosaveInSpacedFolder = TestDevice.APP_FOLDER.resolve("files/save/slot 2/autosave.dat").toFile();
        TestDevice.write(autosave, new byte[] {7});
        TestDevice.write(autosaveInSpacedFolder, new byte[] {7});
        launchBehindCheck();
        TestDevice.press(TestDevice.latestAlert(R.string.content_update_message), Dialog.BUTTON_POSITIVE);
        assertFalse(oldPack.exists());
        assertFalse(autosave.exists());
        assertFalse(autosaveInSpacedFolder.exists());
        // Accepting the update enqueues exactly one request and shows the download's progress
        // dialog.
        assertEquals(1, downloads.getRequestCount());
        assertTrue(ShadowDialog.getLatestDialog() instanceof DownloadProgressDialog);

        TestDevice.reset();
        // A pack that already has the current version starts the game without any download.
        TestDevice.write(TestDevice.PACK, TestDevice.zip("pack", "current"));
        launchBehindCheck();
        assertTrue(gameStarted());
    }


    @Test
    public void relaunchFollowsARunningDownloadAndForgetsAFailedOne() throws Exception {
        // A download that is already running and kept before launch must be followed, not enqueued
        // again.
        long running = TestDevice.keptDownload();
        downloads.running(running, 1048576, 52428800);
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).setup().get();
        TestDevice.passLicenceCheck(activity);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(running, TestDevice.keptId());
        // 3145728 bytes is 3 MiB, so the progress shown moves to 3.
        downloads.running(running, 3145728, 52428800);
        idle();
        DownloadProgressDialog progress = (DownloadProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(3, progress.getProgress());

        TestDevice.reset();
        // A failed download kept from an earlier run is forgotten on launch and its partial file
        // is deleted. The licence check is not passed here, so the launch ends at the
        // licence-expired alert.
        downloads.stopped(TestDevice.keptDownload(), DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
        TestDevice.write(TestDevice.PACK, new byte[] {1});
        Robolectric.buildActivity(BootActivity.class).setup();
        assertEquals(CommonFunctions.DOWNLOAD_NOT_STARTED, CommonFunctions.mDownloadId);
        assertFalse(TestDevice.PACK.exists());
        TestDevice.latestAlert(R.string.license_expired_message);
    }

    @Test
    public void utilityPackVersionAndDestination() {
        // The version is the number after the underscore in the pack's name. A name with no
        // number, or with a non-numeric one, gives 0, and so does null.
        assertEquals(3, Utility.getZpakVersion("/sdcard/Android/data/com.draratro/files/content/game_3.zpak"));
        assertEquals(0, Utility.getZpakVersion("/sdcard/content/game.zpak"));
        assertEquals(0, Utility.getZpakVersion("/sdcard/content/game_x.zpak"));
        assertEquals(0, Utility.getZpakVersion(null));
        // A URL that does not name a pack, here index.html, gives no destination. game_2.zpak maps
        // to the app's content folder.
        assertNull(Utility.getDestinationURL("http://localhost:8080/content/index.html", "com.draratro"));
        assertEquals(PACK_URI, Utility.getDestinationURL("http://localhost:8080/game_2.zpak", "com.draratro"));
    }

    @Test
    public void preconditionCheckOutcomes() throws Exception {
        // The static fields set below stay set from step to step, so each expectation depends on
        // every assignment before it.
        CommonFunctions common = new CommonFunctions(app, false);
        CommonFunctions.mLicenseResponse = CommonFunctions.LICENSED;
        assertEquals(0, common.preconditionCheck());

        CommonFunctions.mDownloadStatus = DownloadManager.STATUS_PENDING;
        // With the licence still LICENSED, a pending download changes the result from 0 to 2.
        assertEquals(2, common.preconditionCheck());

        CommonFunctions.mDownloadStatus = DownloadManager.STATUS_SUCCESSFUL;
        // A successful status with no pack on disk gives 1 and records ERROR_CODE_NOT_EXIST.
        assertEquals(1, common.preconditionCheck());
        assertEquals(CommonFunctions.ERROR_CODE_NOT_EXIST, CommonFunctions.mErrorReason);

        CommonFunctions.mLicenseResponse = CommonFunctions.LICENSE_PREINSTALLED_APPROVED;
        CommonFunctions.mDownloadStatus = CommonFunctions.DOWNLOAD_NOT_STARTED;
        assertEquals(1, common.preconditionCheck());
        assertEquals(CommonFunctions.ERROR_CODE_NOT_EXIST, CommonFunctions.mErrorReason);

        TestDevice.write(TestDevice.PACK, TestDevice.zip("pack", "current"));
        // The same preinstalled approval gives 2 once the current pack exists. A LICENSE_FAILED
        // response with the pack present gives 0.
        assertEquals(2, common.preconditionCheck());
        CommonFunctions.mLicenseResponse = CommonFunctions.LICENSE_FAILED;
        assertEquals(0, common.preconditionCheck());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Removed storage gives 1 and reason 1007 whatever the licence and pack state are.
        // BroadcastTest maps that reason to error_sdcard_no_access.
        assertEquals(1, common.preconditionCheck());
        assertEquals(1007, CommonFunctions.mErrorReason);
    }
}
