/*
 * Stand-in for the device's download service, compiled with the tests only: a shadow of DownloadManager that
 * extends Robolectric's, which lacks what the app uses. A queued request starts as pending, as on a device;
 * query() returns a cursor that reads each request's status, reason, bytes so far and total size live, takes
 * content observers and tells them when a download changes. A try or a test moves a download along through
 * running(), stopped() and succeeded(). Tests name it in @Config(shadows = ...).
 */
package com.draratro.shadows;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.AbstractCursor;
import android.database.Cursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(DownloadManager.class)
public class ShadowLiveDownloadManager extends ShadowDownloadManager {
    /**
     * Only these four columns exist, unlike a real DownloadManager cursor, which also has the id,
     * title, URIs and more.
     */
    private static final String[] COLUMNS = {
        DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
    };
    private static final Map<Long, Integer> reasons = new HashMap<>();
    private static final List<LiveCursor> openCursors = new ArrayList<>();

    @Resetter
    public static void reset() {
        ShadowDownloadManager.reset();
        reasons.clear();
        openCursors.clear();
    }

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
        return id;
    }

    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        // A query without ids gives an empty cursor here, unlike DownloadManager, which then lists
        // every download; a status filter set on the query is also ignored here, where
        // DownloadManager applies it.
        LiveCursor cursor = new LiveCursor(ids == null ? new long[0] : ids);
        openCursors.add(cursor);
        return cursor;
    }

    /** The download is running, with the bytes so far out of the total. */
    public void running(long id, long bytesSoFar, long totalBytes) {
        ShadowRequest request = shadowOf(getRequest(id));
        request.setBytesSoFar(bytesSoFar);
        request.setTotalSize(totalBytes);
        change(id, DownloadManager.STATUS_RUNNING, 0);
    }

    /** The download is paused or has failed (the status) for the reason. */
    public void stopped(long id, int status, int reason) {
        change(id, status, reason);
    }

    /** The download has ended successfully: the content is written at the request's destination. */
    public void succeeded(long id, byte[] content) throws IOException {
        ShadowRequest request = shadowOf(getRequest(id));
        File destination = new File(request.getDestination().getPath());
        destination.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(destination)) {
            out.write(content);
        }
        request.setBytesSoFar(content.length);
        request.setTotalSize(content.length);
        change(id, DownloadManager.STATUS_SUCCESSFUL, 0);
    }

    private void change(long id, int status, int reason) {
        shadowOf(getRequest(id)).setStatus(status);
        reasons.put(id, reason);
        for (LiveCursor cursor : new ArrayList<>(openCursors)) {
            cursor.changed();
        }
    }

    /** A cursor over the requested downloads that still exist. */
    private class LiveCursor extends AbstractCursor {
        private final long[] ids;

        LiveCursor(long[] ids) {
            this.ids = ids;
        }

        /**
         * Rows are worked out again on every read, so the cursor follows later changes, unlike a
         * DownloadManager cursor, which keeps its rows until it is requeried.
         */
        private List<Long> rows() {
            List<Long> rows = new ArrayList<>();
            for (long id : ids) {
                if (getRequest(id) != null) rows.add(id);
            }
            return rows;
        }

        void changed() {
            onChange(false);
        }

        @Override
        public void close() {
            super.close();
            openCursors.remove(this);
        }

        @Override
        public int getCount() {
            return rows().size();
        }

        @Override
        public String[] getColumnNames() {
            return COLUMNS;
        }

        @Override
        public long getLong(int column) {
            long id = rows().get(getPosition());
            ShadowRequest request = shadowOf(getRequest(id));
            switch (column) {
                case 0:
                    return request.getStatus();
                case 1:
                    Integer reason = reasons.get(id);
                    return reason == null ? 0 : reason;
                case 2:
                    return request.getBytesSoFar();
                default:
                    return request.getTotalSize();
            }
        }

        @Override
        public int getInt(int column) {
            return (int) getLong(column);
        }

        @Override
        public short getShort(int column) {
            return (short) getLong(column);
        }

        @Override
        public float getFloat(int column) {
            return getLong(column);
        }

        @Override
        public double getDouble(int column) {
            return getLong(column);
        }

        @Override
        public String getString(int column) {
            return String.valueOf(getLong(column));
        }

        @Override
        public boolean isNull(int column) {
            return false;
        }
    }
}
