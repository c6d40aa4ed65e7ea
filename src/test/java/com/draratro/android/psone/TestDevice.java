/*
 * Gives every test the same starting point: a storage tree at /mnt/sdcard with /sdcard linked to
 * it, no app files, no download, empty bootPrefs, and CommonFunctions' static fields as the tests
 * expect at launch. reset() has to run before each test, because these fields and files outlive a
 * test. The other helpers set up and read state the app shares with the tests: a download id kept
 * in bootPrefs, the pack file, the shadowed DownloadManager and the latest dialog. latestAlert and
 * press both run the main looper, because the app shows dialogs and reacts to clicks through
 * posted work.
 */
package com.draratro.android.psone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.draratro.R;
import com.draratro.shadows.ShadowLiveDownloadManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** What the tests share: the device's storage layout, the app's static state as a new process has it, helpers. */
final class TestDevice {
    static final Path STORAGE = Paths.get("/mnt/sdcard");
    static final Path APP_FOLDER = STORAGE.resolve("Android/data/com.draratro");
    /** Where the pack named by content_url is downloaded to. */
    static final File PACK = APP_FOLDER.resolve("files/content/game_2.zpak").toFile();

    private TestDevice() {
    }

    /**
     * Lays out the device's storage (/mnt/sdcard, mounted, with /sdcard a link to it) without the app's
     * files, with no download and no preferences, and the app's static state as a new process has it.
     */
    static void reset() {
        try {
            Files.createDirectories(STORAGE);
            Path sdcard = Paths.get("/sdcard");
            // The link is replaced only when it is missing or points elsewhere, so repeated resets
            // reuse it. Through it, a device that reports /sdcard as its storage sees the same
            // files.
            if (!Files.isSymbolicLink(sdcard) || !Files.readSymbolicLink(sdcard).equals(STORAGE)) {
                delete(sdcard);
                Files.createSymbolicLink(sdcard, STORAGE);
            }
            // Only the app's folder is removed. STORAGE and the link stay for the next test.
            delete(APP_FOLDER);
        } catch (IOException e) {
            throw new IllegalStateException("cannot lay out the storage", e);
        }
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RuntimeEnvironment.getApplication().getSharedPreferences("bootPrefs", 0).edit().clear().commit();
        ShadowLiveDownloadManager.reset();

        // mErrorReason is set to DOWNLOAD_NOT_STARTED and mDownloadResponse to LICENSED; the tests
        // expect exactly these starting values.
        CommonFunctions.mDownloadId = CommonFunctions.DOWNLOAD_NOT_STARTED;
        CommonFunctions.mDownloadStatus = CommonFunctions.DOWNLOAD_NOT_STARTED;
        CommonFunctions.mLicenseResponse = CommonFunctions.LICENSE_FAILED;
        CommonFunctions.mErrorReason = CommonFunctions.DOWNLOAD_NOT_STARTED;
        CommonFunctions.mDownloadResponse = CommonFunctions.LICENSED;
        CommonFunctions.mUnfocused = true;
    }

    private static void delete(Path path) throws IOException {
        // A link is removed itself and never followed, so clearing /sdcard cannot delete what it
        // points to.
        if (Files.isSymbolicLink(path)) {
            Files.delete(path);
        } else if (Files.exists(path)) {
            try (Stream<Path> walk = Files.walk(path)) {
                // Reverse order sorts each child after its parent's name, so files and folders go
                // deepest first. A failed File.delete is ignored, and a path that does not exist
                // is left alone.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** Ends the licence check as a licensed one would, and runs what it posts. */
    static void passLicenceCheck(BootActivity activity) {
        // The response must be set before postLicenseCheck runs, because that call reads the
        // static field; idling then runs the download start it posts.
        CommonFunctions.mLicenseResponse = CommonFunctions.LICENSED;
        activity.postLicenseCheck();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A download of content_url queued before the app runs, its id kept as the app keeps it. */
    static long keptDownload() {
        Context app = RuntimeEnvironment.getApplication();
        long id = app.getSystemService(DownloadManager.class).enqueue(
                new DownloadManager.Request(Uri.parse(app.getString(R.string.content_url)))
                        .setDestinationUri(Uri.fromFile(PACK)));
        // Stored under downloadId in bootPrefs, which is where keptId() looks, so at launch the
        // app treats the download as its own.
        app.getSharedPreferences("bootPrefs", Context.MODE_PRIVATE).edit().putLong("downloadId", id).commit();
        return id;
    }

    /** The download id that the app keeps in its preferences. */
    static long keptId() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bootPrefs", Context.MODE_PRIVATE)
                .getLong("downloadId", -1);
    }

    static ShadowLiveDownloadManager downloads() {
        // The shadow is only a ShadowLiveDownloadManager when the test class names it in @Config.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class));
    }

    /** A zip holding the entries, given as name and content pairs. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Names and contents alternate, so zip("pack", "content") makes one entry named pack.
            // An odd count throws ArrayIndexOutOfBoundsException at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("US-ASCII"));
            }
        }
        return bytes.toByteArray();
    }

    static void write(File file, byte[] content) throws IOException {
        // Creates any missing folders and overwrites an existing file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    /** The latest dialog, once the main looper has run what is posted: a showing alert with that message. */
    static AlertDialog latestAlert(int messageId) {
        // The looper runs first, because dialogs are shown from posted work. The cast fails if the
        // latest dialog is not an AlertDialog, such as a progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(messageId),
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    /** Presses one of the dialog's buttons and runs what the press posts. */
    static void press(AlertDialog dialog, int which) {
        // The dialog must already be showing for its button to exist. Idling afterwards runs what
        // the click posts.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
