/*
 * Checks how the app answers system broadcasts and what the status notification shows. Each test
 * starts from TestDevice.reset(). It delivers an intent through broadcast(), which resolves the
 * single manifest receiver that matches, calls a new instance and then runs the main looper. It
 * then reads the outcome from the started activities, the download manager's shadow and the
 * notification posted under the id R.layout.cn. notificationMessage() gives that notification's
 * message line, but only after it has checked the title and the ticker against it.
 */
package com.draratro.android.psone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.helpers.NotificationHelper;
import com.draratro.R;
import com.draratro.shadows.ShadowLiveDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** The broadcasts that AllBroadcastReceiver takes, and the status notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLiveDownloadManager.class)
public class BroadcastTest {
    /**
     * Fetched again in every setUp, together with the download manager's shadow, so nothing is
     * held over from an earlier test.
     */
    private Application app;
    private ShadowLiveDownloadManager downloads;

    @Before
    public void setUp() {
        // CommonFunctions keeps its state in static fields, which outlive a single test, so the
        // reset has to run before the app is touched.
        TestDevice.reset();
        app = RuntimeEnvironment.getApplication();
        downloads = TestDevice.downloads();
    }

    /**
     * Delivers the broadcast as Android does to a receiver that the manifest declares: the receiver is found
     * through the manifest's filters, and a new instance of it receives the intent. (Robolectric's own delivery
     * to manifest receivers drops their filters' data schemes, and misses the broadcasts that carry data.)
     */
    private void broadcast(Intent intent) throws Exception {
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one receiver must match. An intent that no manifest filter accepts, or that two
        // accept, fails here instead of silently reaching nothing.
        assertEquals(1, found.size());
        // The class name comes from the manifest's resolved entry, so the test covers the manifest
        // filter as well as the receiver's code; newInstance on the next line needs a public
        // no-argument constructor.
        Class<?> receiver = Class.forName(found.get(0).activityInfo.name);
        ((BroadcastReceiver) receiver.getDeclaredConstructor().newInstance()).onReceive(app, intent);
        // Runs what onReceive posted to the main looper, so the notification and any started
        // activity exist before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }


    private Notification notification() {
        // Gives null when no notification with this id is showing, which the last test relies on
        // after BootActivity starts.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.layout.cn);
    }

    /** The line of the notification under its title, after checking the title and the ticker. */
    private String notificationMessage() {
        Notification notification = notification();
        FrameLayout parent = new FrameLayout(app);
        // RemoteViews can only be read after they are applied, so they are inflated into a
        // throwaway parent where findViewById can reach ctext and cerror.
        parent.addView(notification.contentView.apply(app, parent));
        assertEquals(app.getString(R.string.app_name),
                ((TextView) parent.findViewById(R.id.ctext)).getText().toString());
        String message = ((TextView) parent.findViewById(R.id.cerror)).getText().toString();
        // The ticker is notification_paused formatted with the same message, so a mismatch between
        // the ticker and the message line fails here.
        assertEquals(app.getString(R.string.notification_paused, message), notification.tickerText.toString());
        return message;
    }

    @Test
    public void broadcastsOpenTheAppReportDownloadsRecheckTheLicenceAndRestartTheDownload() throws Exception {
        // A notification click has to open BootActivity, and because a receiver's context is not
        // an activity, the start needs FLAG_ACTIVITY_NEW_TASK.
        broadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Each row gives the downloaded file's bytes and the message expected: a valid zip leads
        // to download_status_successful, and three bytes that are not a zip lead to
        // error_file_corrupted.
        Object[][] completions = {
            {TestDevice.zip("pack", "content"), R.string.download_status_successful},
            {new byte[] {1, 2, 3}, R.string.error_file_corrupted},
        };
        for (Object[] completion : completions) {
            // The download is queued and its id is stored as the app stores it, so the completion
            // broadcast carries an id the receiver takes as the app's own.
            long id = TestDevice.keptDownload();
            downloads.succeeded(id, (byte[]) completion[0]);
            broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            assertEquals(app.getString((Integer) completion[1]), notificationMessage());
        }

        // The reset clears the preferences and the app folder, but not the licence cache, which
        // lies outside the app folder and is written right after.
        TestDevice.reset();
        File licenceCache = new File("/data/data/com.draratro/license.dat");
        TestDevice.write(licenceCache, new byte[] {1});
        // An APPLICATION_INSTALLED broadcast whose data names this package has to delete the
        // cached licence and report it as expired.
        broadcast(new Intent("com.sonyericsson.android.intent.action.APPLICATION_INSTALLED",
                Uri.parse("package:com.draratro")));
        assertFalse(licenceCache.exists());
        assertEquals(app.getString(R.string.license_expired_message), notificationMessage());

        TestDevice.reset();
        long failed = TestDevice.keptDownload();
        // A failed download and a partial pack are left behind, so the media scanner broadcast on
        // /mnt/sdcard can be shown to delete the file and queue the download again.
        downloads.stopped(failed, DownloadManager.STATUS_FAILED, DownloadManager.ERROR_DEVICE_NOT_FOUND);
        TestDevice.write(TestDevice.PACK, new byte[] {1});
        broadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///mnt/sdcard")));
        assertFalse(TestDevice.PACK.exists());
        long again = TestDevice.keptId();
        // A new id shows that a fresh request was enqueued; the failed request was not reused.
        assertTrue(again != failed);
        assertEquals(DownloadManager.STATUS_PENDING, shadowOf(downloads.getRequest(again)).getStatus());
    }

    @Test
    public void notificationMapsCodesToMessagesAndOpensTheApp() {
        // Each row is an mErrorReason code and the message the ongoing notification must show for
        // it.
        int[][] cases = {
            {1006, R.string.insufficient_memory_error}, {1008, R.string.download_status_failed},
            {3, R.string.content_wifi_error}, {1007, R.string.error_sdcard_no_access},
            {111, R.string.error_not_found_content}, {123, R.string.error_file_corrupted},
            {103, R.string.license_expired_message}, {4, R.string.download_status_paused},
            {8, R.string.download_status_successful}, {106, R.string.error_datetime_no_auto},
            {112, R.string.content_update_message}, {100, R.string.license_network_error_message},
            {999, R.string.fatal_error_message},
        };
        NotificationHelper helper = new NotificationHelper(app);
        for (int[] c : cases) {
            CommonFunctions.mErrorReason = c[0];
            helper.showOnGoingNotification();
            assertEquals("code " + c[0], app.getString(c[1]), notificationMessage());
        }
        // Read from the last notification posted, which belongs to the final row of the table;
        // touching it must lead to BootActivity.
        Intent touched = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(BootActivity.class.getName(), touched.getComponent().getClassName());

        // Creating BootActivity is enough to cancel the notification.
        Robolectric.buildActivity(BootActivity.class).create();
        assertNull(notification());
    }
}
