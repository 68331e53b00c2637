/*
 * Two static maps keyed by download id, both in insertion order, hold each request and its status.
 * enqueue adds a pending entry and remove drops an entry from both maps. query filters entries by
 * the query's id list and status flags into a cursor with the real service's column names, and
 * completeAll turns pending entries into successful ones. The static methods and completeAll lock
 * on the class, while the shadow's instance methods lock on the shadow.
 */
package net.p4p.sevenmin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's download service as the host gives it: list this class in
 * {@code @Config(shadows = HostDownloads.class)}; enqueued requests stay pending until
 * {@link #completeAll(Context)} writes their files, marks them successful and broadcasts
 * ACTION_DOWNLOAD_COMPLETE for each, as the system would. completeAll idles the main looper: when the
 * app's player (an endless TimeAnimator) runs, call ShadowChoreographer.setPaused(true) first.
 */
@Implements(DownloadManager.class)
public class HostDownloads {

    private static final Map<Long, DownloadManager.Request> requests = new LinkedHashMap<>();
    private static final Map<Long, Integer> status = new LinkedHashMap<>();
    /**
     * reset leaves this counter alone, so ids keep growing across tests and never repeat.
     */
    private static long nextId = 1;

    /**
     * Robolectric calls this between tests, so requests from one test do not show up in the next.
     */
    @Resetter
    public static synchronized void reset() {
        requests.clear();
        status.clear();
    }

    @Implementation
    protected synchronized long enqueue(DownloadManager.Request request) {
        // Ids start at 1 and rise by one for each request.
        long id = nextId++;
        requests.put(id, request);
        status.put(id, DownloadManager.STATUS_PENDING);
        return id;
    }

    @Implementation
    protected synchronized int remove(long... ids) {
        int n = 0;
        for (long id : ids) {
            // Counts only ids that were present; unknown ids are skipped and add nothing to the
            // result.
            if (requests.remove(id) != null) n++;
            status.remove(id);
        }
        return n;
    }

    @Implementation
    protected synchronized Cursor query(DownloadManager.Query query) {
        // These private fields of Query are read by reflection. Each is null when the query sets
        // no id filter or no status filter, and that null means "match all".
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer flags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor c = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
                DownloadManager.COLUMN_REASON});
        for (Map.Entry<Long, DownloadManager.Request> e : requests.entrySet()) {
            long id = e.getKey();
            // Safe to unbox, because enqueue and remove always update both maps together.
            int st = status.get(id);
            if (ids != null && !contains(ids, id)) continue;
            // The status constants are single bits, so the flags work as a bitmask; for example, a
            // filter of STATUS_SUCCESSFUL (8) skips a pending entry (1), since 8 & 1 is 0.
            if (flags != null && (flags & st) == 0) continue;
            ShadowDownloadManager.ShadowRequest r = Shadow.extract(e.getValue());
            // A null title, URI or destination becomes the text "null", and the reason column is
            // always 0.
            c.addRow(new Object[]{id, String.valueOf(r.getTitle()), st, String.valueOf(r.getUri()),
                    String.valueOf(r.getDestination()), 0});
        }
        return c;
    }

    private static boolean contains(long[] ids, long id) {
        for (long i : ids) if (i == id) return true;
        return false;
    }

    /** The requests still pending, in the order they were enqueued. */
    public static synchronized List<DownloadManager.Request> pending() {
        List<DownloadManager.Request> list = new ArrayList<>();
        for (Map.Entry<Long, DownloadManager.Request> e : requests.entrySet()) {
            // The Integer from the map is unboxed for this comparison.
            if (status.get(e.getKey()) == DownloadManager.STATUS_PENDING) list.add(e.getValue());
        }
        return list;
    }

    /** Completes every pending download, broadcasts each completion and idles the main looper; returns how many. */
    public static int completeAll(Context context) {
        List<Long> done = new ArrayList<>();
        synchronized (HostDownloads.class) {
            for (Map.Entry<Long, DownloadManager.Request> e : requests.entrySet()) {
                if (status.get(e.getKey()) != DownloadManager.STATUS_PENDING) continue;
                ShadowDownloadManager.ShadowRequest r = Shadow.extract(e.getValue());
                Uri dest = r.getDestination();
                // Only requests with a file path as destination get a file. Its contents are the
                // request's URI as text, which is enough for code that only checks that the file
                // exists.
                if (dest != null && dest.getPath() != null) {
                    File f = new File(dest.getPath());
                    f.getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(String.valueOf(r.getUri()).getBytes());
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                }
                // Statuses are marked successful under the lock; the broadcasts are sent after the
                // lock is released.
                status.put(e.getKey(), DownloadManager.STATUS_SUCCESSFUL);
                done.add(e.getKey());
            }
        }
        for (long id : done) {
            // One broadcast per finished id, carrying the id in EXTRA_DOWNLOAD_ID as the system
            // does, so receivers can look the download up with query.
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Ten rounds of 10 ms of looper time, with real sleeps in between, so the receivers of
        // those broadcasts run before this returns.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return done.size();
    }
}
