/*
 * Finds which media files a trainer, workout or music track still needs, and downloads them
 * through the platform DownloadManager into one local assets folder. The three getMissing methods
 * share a single MissingResourcesQuery slot: starting a query cancels the previous one, runs the
 * scan on an AsyncTask and reports the URL list to the listener. A URL counts as present when its
 * file name already exists in the folder, is queued as a pending, running or paused download, or
 * matches a raw resource. downloadResources enqueues URLs with the destination path as each
 * request's title, and a DownloadListener counts completions, updates a progress dialog and calls
 * back when all are done.
 */
package net.p4p.sevenmin.model.managers;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.viewcontrollers.workout.player.MusicManager;

public class ResourceManager {

    private static final String TAG = ResourceManager.class.getName();

    /**
     * Created eagerly when the class loads; every caller of getInstance shares this object and so
     * the single missingResourcesQuery slot.
     */
    private static ResourceManager ourInstance = new ResourceManager();
    /**
     * Every download is written to this folder under the URL's last path segment, and isProcessed
     * checks for files in the same folder, so the two must keep building paths the same way.
     */
    private static final String folderPath = UserDataStorage.FOLDER_PATH + File.separator + "assets";

    public static ResourceManager getInstance() {
        return ourInstance;
    }

    public static String getFolderPath(){return folderPath;}

    public interface ResourceStateRequester {
        void reportReceived(String trainerId, ArrayList<String> resourceIds);
    }

    /**
     * Holds at most one running query; each getMissing call cancels the previous one first, so a
     * superseded request's listener is not called back.
     */
    MissingResourcesQuery missingResourcesQuery = null;

    public void getMissingResourcesForTrainer(String trainerId, ResourceStateRequester listener) {
        if(missingResourcesQuery!=null) {
            missingResourcesQuery.cancel();
            missingResourcesQuery = null;
        }

        missingResourcesQuery = new MissingResourcesQuery(trainerId,listener, ResourceType.TRAINER);
    }

    public void getMissingResourcesForWorkout(String workoutId, ResourceStateRequester listener) {
        if(missingResourcesQuery!=null) {
            missingResourcesQuery.cancel();
            missingResourcesQuery = null;
        }

        missingResourcesQuery = new MissingResourcesQuery(workoutId,listener,ResourceType.WORKOUT);
    }

    public void getMissingMusic(int musicId, ResourceStateRequester listener){
        if(missingResourcesQuery!=null) {
            missingResourcesQuery.cancel();
            missingResourcesQuery = null;
        }

        // The music id travels as a String like the other ids and is parsed back with
        // Integer.parseInt in doInBackground.
        missingResourcesQuery = new MissingResourcesQuery(String.valueOf(musicId),listener,ResourceType.MUSIC);
    }

    enum ResourceType {
        TRAINER,
        WORKOUT,
        MUSIC
    }

    private class MissingResourcesQuery {

        boolean isCanceled;
        private String mTheId;
        ResourceStateRequester resourceRequester;
        ResourceType mResourceType;
        AsyncTask<Void, Void, ArrayList<String>> asyncTask;

        MissingResourcesQuery(String theId, ResourceStateRequester listener, ResourceType resourceType) {
            mTheId = theId;
            resourceRequester = listener;
            mResourceType = resourceType;
            isCanceled = false;

            // The task is started in the constructor, so creating a MissingResourcesQuery is what
            // launches the scan; there is no separate start call.
            asyncTask = new AsyncTask<Void, Void, ArrayList<String>>() {

                @Override
                protected ArrayList<String> doInBackground(Void... voids) {

                    if(mResourceType==ResourceType.TRAINER){
                        return getAllMissingResourcesForTrainer(mTheId);

                    }
                    else if(mResourceType==ResourceType.WORKOUT) {
                        return getAllMissingResourcesForWorkout(mTheId);

                    }
                    else if(mResourceType==ResourceType.MUSIC){
                        return getMissingMusicUrls(Integer.parseInt(mTheId));
                    }

                    // Not reached for the three current enum values; a ResourceType without a
                    // branch here would report null to the listener.
                    return null;
                }

                @Override
                protected void onPostExecute(ArrayList<String> resIds) {
                    // cancel(false) does not interrupt doInBackground, so the scan still runs to
                    // its end; this flag keeps a superseded query from reporting.
                    if(!isCanceled) {
                        resourceRequester.reportReceived(mTheId, resIds);
                    }
                }

            };
            asyncTask.execute();
        }

        public void cancel(){
            isCanceled = true;
            asyncTask.cancel(false);
        }


        private ArrayList<String> getAllMissingResourcesForTrainer(String trainerId) {

            // Opened on the AsyncTask worker thread and closed at the end of this method, because
            // a Realm instance may only be used on the thread that opened it.
            Realm realm = Realm.getDefaultInstance();
            Context context = App.baseContext;
            DownloadManager manager = (DownloadManager) App.baseContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // Only unfinished downloads are listed. A completed download is found through its file
            // on disk instead, and a failed one that left no file is in neither place, so it is
            // reported as missing again.
            DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(
                    DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
            Cursor cursor = manager.query(query);

            // All exercises are loaded; filtering by trainer happens per TrainerMedia below.
            RealmResults<Exercise> exercises = realm.where(Exercise.class).findAll();
            ArrayList<String> resourceUrls = new ArrayList<>();

            // Every exercise is scanned. Media URLs are added only for the given trainer, but
            // audio titles are added for every exercise. A default audio URL equal to the current
            // one is added once.
            for (Exercise exercise : exercises) {

                    for (TrainerMedia trainerMedia : exercise.getTrainerMedia()) {
                        // Trainer ids are compared case-insensitively, and media of other trainers
                        // on the same exercise are skipped.
                        if (trainerMedia.getTrainer().getId().equalsIgnoreCase(trainerId)) {

                            String url = trainerMedia.getThumbUrl();
                            if (url != null) {
                                if (!isProcessed(url, cursor)) {
                                    resourceUrls.add(url);
                                }
                            }
                            // For the trainer, only the thumbnail and the low-quality left and
                            // right loops are collected; null URLs are skipped, and the list is
                            // not de-duplicated, so a URL shared by two media entries appears
                            // twice.
                            url = TrainerMedia.get_LQ_loopLeft(trainerMedia);
                            if (url != null) {
                                if (!isProcessed(url, cursor)) {
                                    resourceUrls.add(url);
                                }
                            }
                            url = TrainerMedia.get_LQ_loopRight(trainerMedia);
                            if (url != null) {
                                if (!isProcessed(url, cursor)) {
                                    resourceUrls.add(url);
                                }
                            }


                        }
                    }

                String currentLangUrl = TextMultiLang.getLocalizedString(exercise.getAudioTitle());
                String defaultLangUrl = TextMultiLang.getDefaultLocalizedString(exercise.getAudioTitle());

                if (currentLangUrl != null && !currentLangUrl.equals("")) {
                    if (!isProcessed(currentLangUrl, cursor)) {
                        resourceUrls.add(currentLangUrl);
                    }
                }
                // The extra equals check keeps the same audio URL from being listed twice when the
                // current language is the default one; empty strings are treated like null.
                if (defaultLangUrl != null && !defaultLangUrl.equals("") && !defaultLangUrl.equals(currentLangUrl)) {
                    if (!isProcessed(defaultLangUrl, cursor)) {
                        resourceUrls.add(defaultLangUrl);
                    }
                }
            }
            realm.close();
            cursor.close();
            return resourceUrls;
        }


        private ArrayList<String> getAllMissingResourcesForWorkout(String workoutId) {

            Context context = App.baseContext;
            DownloadManager manager = (DownloadManager) App.baseContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(
                    DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
            Cursor cursor = manager.query(query);

            // Workout.getAllRequiredUrls supplies the full list, and this method only filters it
            // through isProcessed, keeping the original order.
            ArrayList<String> allResources = Workout.getAllRequiredUrls(workoutId);
            ArrayList<String> missing = new ArrayList<String>();
            for (String url : allResources) {
                if (!isProcessed(url, cursor)) {
                    missing.add(url);
                }
            }

            cursor.close();
            return missing;
        }

        private ArrayList<String> getMissingMusicUrls(int id){

            Context context = App.baseContext;
            DownloadManager manager = (DownloadManager) App.baseContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query().setFilterByStatus(
                    DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
            Cursor cursor = manager.query(query);

            ArrayList<String> allResources  = new ArrayList<>();
            // A one-element list reuses the same filter loop as the workout case; the result is
            // empty when that track is already present.
            allResources.add(MusicManager.getUrl(id));
            ArrayList<String> missing = new ArrayList<String>();
            for (String url : allResources) {
                if (!isProcessed(url, cursor)) {
                    missing.add(url);
                }
            }

            cursor.close();
            return missing;

        }

        /**
         * Each call rewinds the shared cursor with moveToFirst, so one cursor serves every URL in
         * a scan; the three checks stop at the first one that finds the file.
         */
        private boolean isProcessed(String url, Cursor cursor) {

            //check if file is in the downloads directory
            boolean processed = true;
            String path[] = url.split("/");
            // Example: a URL ending in /squat.mp4 maps to folderPath/squat.mp4, the same
            // destination downloadResources gives it, so two URLs with the same last segment share
            // one file.
            String filePath = folderPath + File.separator + path[path.length - 1];
            File file = new File(filePath);

            if (file.exists()) {
                return processed;
            }

            //check if the file is already queued in the download manager
            if(cursor.moveToFirst()) {

                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                while (!cursor.isAfterLast()) {
                    String fileUri = cursor.getString(columnIndex);
                    // Download titles are set to the destination path in downloadResources, which
                    // is why the title column identifies a queued file here.
                    if (fileUri.equals(filePath)) {
                        return processed;
                    }
                    cursor.moveToNext();
                }
            }

            //check if file is in the raw folder
            String pathString = url.substring(url.lastIndexOf('/') + 1);
            // The raw lookup uses the name before the first dot: squat.mp4 becomes squat, and
            // a.b.mp4 becomes a; getIdentifier returns 0 when no such raw resource exists.
            String[] justFileName = pathString.split("\\.");
            int rawResourceId = App.baseContext.getResources().getIdentifier(justFileName[0], "raw", App.baseContext.getPackageName());
            if (rawResourceId == 0) {
                processed = false;
            }
            return processed;
        }
    }

    public interface ResourceDownloadListener {
        void resourceDownloaded();
    }

    public interface ResourceQueueListener {
        void resourcesQueued();
    }

    public void downloadResources(Context context, ArrayList<String> urls, DownloadListener.DownloadCompleteCallback callback, String parameters) {
        // With an empty list the dialog shows 0 of 0, and no completion broadcast arrives to close it.
        DownloadListener listener = new DownloadListener(callback, parameters);
        // progressCount starts at 0 and totalCount is fixed here; onReceive compares the two to
        // decide when the whole batch has finished.
        listener.setProgress(0, urls.size());
        listener.showDialog(context);
        // Registered on the application context rather than on the passed context, so it outlives
        // the calling screen; it stays registered until its own count reaches the total.
        App.baseContext.registerReceiver(listener, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // onReceive filters on these enqueue ids, so broadcasts for other downloads leave this
        // listener's count unchanged.
        listener.downloadIds = downloadResources(urls);
    }


    public void downloadResources(Context context, ArrayList<String> urls) {
        downloadResources(context, urls, null, null);
    }

    private ArrayList<Long> downloadResources(ArrayList<String> urls) {
        ArrayList<Long> ids = new ArrayList<>();
        String destinationPath;
        Context context = App.baseContext;
        DownloadManager manager = (DownloadManager) App.baseContext.getSystemService(Context.DOWNLOAD_SERVICE);

        //Create the directory
        File storage = new File(folderPath);
        // mkdirs also creates any missing parent folders.
        if (!storage.exists()) {
            storage.mkdirs();
        }

        for (String downloadUrl : urls) {

            Uri downloadUri = Uri.parse(downloadUrl);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);
            String path[] = downloadUrl.split("/");
            destinationPath = folderPath + File.separator + path[path.length - 1];

            // The title carries the destination path so that isProcessed can match a queued
            // download to the file it will create.
            request.setTitle(destinationPath);
            request.setDestinationUri(Uri.parse("file://" + destinationPath));
            // enqueue returns the new download's id right away; the transfer itself runs in the
            // platform download service.
            ids.add(manager.enqueue(request));

        }
        return ids;
    }

    /**
     * One listener per downloadResources call: it counts only its own downloads and unregisters
     * itself when the last one completes.
     */
    public static class DownloadListener extends BroadcastReceiver {
        Dialog dialog;
        ProgressBar progress;
        TextView downloadFraction;
        private int progressCount;
        private int totalCount;
        /**
         * Filled by ResourceManager.downloadResources after the receiver is registered; only ids
         * in this list are counted.
         */
        ArrayList<Long> downloadIds = new ArrayList<>();
        DownloadCompleteCallback callback = null;
        String callbackParameter;

        public DownloadListener(DownloadCompleteCallback callback, String params) {
            this.callback = callback;
            this.callbackParameter = params;
        }

        /**
         * With this constructor callback stays null, so finishing the batch makes no completion
         * callback.
         */
        public DownloadListener() {

        }


        void setProgress(int val, int total) {
            progressCount = val;
            totalCount = total;
        }

        void showDialog(Context ctx) {
            dialog = new Dialog(ctx);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.downloading_dialog);

            downloadFraction = (TextView) dialog.findViewById(R.id.downloading_text);
            progress = (ProgressBar) dialog.findViewById(R.id.download_progress);
            // Shows the starting fraction, e.g. 0 of 12, by passing progressCount and then
            // totalCount into the downloading_ph_files format string.
            downloadFraction.setText(String.format(ctx.getResources().getString(R.string.downloading_ph_files), progressCount, totalCount));
            dialog.show();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // EXTRA_DOWNLOAD_ID falls back to 0 when absent. Ids this listener did not enqueue
                // are ignored, because every registered DownloadListener receives every completion
                // broadcast.
                if (!downloadIds.contains(downloadId)) {
                    return;
                }
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = manager.query(query);
                // The query filters on one id, so the cursor holds at most one row and each
                // broadcast adds at most one to the count.
                if (c.moveToFirst()) {
                    int columnIndex = c
                            .getColumnIndex(DownloadManager.COLUMN_TITLE);
                    while (!c.isAfterLast()) {
                        String fileUri = c.getString(columnIndex);
                        progressCount++;
                        if (downloadFraction != null) {
                            downloadFraction.setText(String.format(context.getResources()
                                    .getString(R.string.downloading_ph_files), progressCount, totalCount));
                        }

                        // Dividing in float keeps the fraction: with totalCount 3 and
                        // progressCount 2, 100f / 3 * 2 is about 66.67, which rounds to 67.
                        int percentage = Math.round(100f / totalCount * progressCount);
                        if (progress != null) {
                            progress.setProgress(percentage);
                        }
                        c.moveToNext();
                    }
                }
                c.close();

                // Exact equality ends the batch: the receiver unregisters itself, the callback
                // gets the parameter string passed to downloadResources, and the dialog closes.
                if(progressCount == totalCount) {
                    App.baseContext.unregisterReceiver(this);
                    if(callback!=null) {
                        Log.e(TAG, "WE ARE CALLING THE CALLBACK FROM " + this);
                        callback.downloadComplete(callbackParameter);
                    }

                    dialog.dismiss();
                }
            }
        }

        public interface DownloadCompleteCallback {
            void downloadComplete(String params);
        }
    }
}
