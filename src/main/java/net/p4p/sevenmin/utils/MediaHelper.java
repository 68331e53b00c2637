/*
 * Reads media durations in milliseconds through MediaMetadataRetriever, either for one URL or
 * summed over a list.
 */
package net.p4p.sevenmin.utils;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;

import net.p4p.sevenmin.App;

public class MediaHelper {
    private static final String TAG = MediaHelper.class.getName();


    /**
     * If duration metadata is missing, Long.valueOf throws. Failures from setDataSource also
     * propagate; the finally block still runs first.
     */
    public static long getMediaDuration(String url) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            Uri uri = Uri.parse(url);
            mediaMetadataRetriever.setDataSource(App.baseContext, uri);
            String durationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            return Long.valueOf(durationString);
        } finally {
            // The retriever's native resources are freed on every path, errors included.
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    /**
     * Sums each URL's duration, so 2000 and 3500 ms give 5500. An empty list gives 0, and any
     * failing URL ends the sum with its exception.
     */
    public static long getQueueDuration(ArrayList<String> urlList) {
        long queueDuration = 0;

        for(String url : urlList){
            queueDuration += getMediaDuration(url);
        }

        return queueDuration;
    }

}
