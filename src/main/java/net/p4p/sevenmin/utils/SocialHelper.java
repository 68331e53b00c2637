/*
 * Runs the post-workout share flow and posts workout and achievement results to Twitter and
 * Facebook. getInstance(workoutId, achievements) must be called first. It stores the workout id
 * and pending achievements in static fields and resets the summary flag. getNextFragment then
 * hands out a workout summary screen, followed by achievement info and share screens, consuming
 * the set as it goes. Twitter posts format a localized message and send it as a status update at
 * once. Facebook posts first load a share image on a background AsyncTask, then build an Open
 * Graph action on the main thread and publish it through ShareApi.
 */
package net.p4p.sevenmin.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.core.services.StatusesService;

import io.realm.Realm;

import java.util.Set;
import java.util.concurrent.ExecutionException;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementCategory;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementItem;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementManager;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager;
import net.p4p.sevenmin.viewcontrollers.workout.AchievementInfoFragment;
import net.p4p.sevenmin.viewcontrollers.workout.AchievementShareFragment;
import net.p4p.sevenmin.viewcontrollers.workout.WorkoutShareFragment;

/**
 * Eager singleton: all callers share one instance plus the static workout and achievement state,
 * so each getInstance(workoutId, achievements) call replaces that state for every later screen and
 * post.
 */
public class SocialHelper {
    private static final String TAG = SocialHelper.class.getName();
    private static SocialHelper instance = new SocialHelper();

    private static String sWorkoutId;
    private static Set<AchievementItem> sAchievements;
    private static boolean woSummaryShown;
    /**
     * Appended to the workout tweet, where its leading space separates it from the message text;
     * the achievement tweet passes it as a format argument instead.
     */
    static String twitterUrl = " https://play.google.com/store/apps/details?id=net.p4p.sevenmin.free&hl=en #p4p #weightloss #motivation";

    /**
     * Achievement whose info screen was handed out last and whose share screen may come next;
     * cleared once that share screen is returned.
     */
    private AchievementItem currentShare = null;

    /**
     * The set is stored by reference, not copied, so getNextFragment removes entries from the
     * caller's own set.
     */
    public static SocialHelper getInstance(String workoutId, Set<AchievementItem> achievements) {
        sWorkoutId = workoutId;
        sAchievements = achievements;
        woSummaryShown = false;

        return instance;
    }

    public static SocialHelper getInstance() {
        return instance;
    }

    /**
     * Returns one screen per call, or null when nothing is left. Example with achievements {A, B}:
     * call 1 gives the workout summary; call 2 gives A's info screen and removes A; call 3 with
     * shareAnswer true gives A's share screen; call 4 gives B's info screen; call 5 with true
     * gives B's share screen; call 6 returns null. If shareAnswer is false, the pending share is
     * skipped and the next info screen replaces currentShare.
     */
    public Fragment getNextFragment(boolean shareAnswer) {
        Fragment fragment = null;

        if(!woSummaryShown) {
            fragment = new WorkoutShareFragment();
            woSummaryShown = true;
        } else if(currentShare != null && shareAnswer){
            Bundle args = new Bundle();
            // The fragments receive only the ordinal of the achievement type under item_type, so
            // the enum's declaration order is part of what they read back.
            args.putInt("item_type", currentShare.getType().ordinal());
            fragment = new AchievementShareFragment();
            fragment.setArguments(args);
            currentShare = null;
        } else if(sAchievements != null && sAchievements.size() > 0) {
            // Takes whichever element the set's iterator yields first; which one that is depends
            // on the Set implementation passed in.
            AchievementItem achievement = (AchievementItem) sAchievements.toArray()[0];
            Bundle args = new Bundle();
            args.putInt("item_type", achievement.getType().ordinal());
            fragment = new AchievementInfoFragment();
            fragment.setArguments(args);
            currentShare = achievement;
            // Removing the item is what moves the flow forward, so the next call either shares it
            // or picks another.
            sAchievements.remove(achievement);
        }

        return fragment;
    }

    public void postWorkoutToTwitter() {
        // The calorie figure comes from the log ActivityLogManager returns as the last one, not
        // from sWorkoutId.
        ActivityLog activityLog = ActivityLogManager.getInstance().getLastActivityLog();
        Session session = Twitter.getInstance().core.getSessionManager().getActiveSession();

        // The localized template receives the kcal value; the link and hashtag text is appended
        // afterwards.
        String msg = String.format(ResourceHelper.getString(R.string.i_have_just_burned_ph_text), activityLog.getKcal());

        StatusesService statusesService = Twitter.getApiClient(session).getStatusesService();
        msg += twitterUrl;

        // The nulls leave every optional status parameter unset; the call is asynchronous, and
        // only failures produce output, in the log.
        statusesService.update(msg, null, null, null, null, null, null, null, null, new Callback<Tweet>() {
            @Override
            public void success(Result<Tweet> result) {
                // nothing to do here
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, exception.getLocalizedMessage());
            }
        });
    }

    public void postWorkoutToFacebook(Activity context, String msg) {
        // Passes the application context so Glide's request is tied to the application rather than
        // to this activity; the task only loads the image, and the post itself happens in
        // onPostExecute.
        new WorkoutImageLoad(msg).execute(context.getApplication());
    }

    /**
     * Loads the workout share image off the main thread and then hands it to the static Facebook
     * poster; it keeps only the message text, no reference to the activity.
     */
    private static class WorkoutImageLoad extends AsyncTask<Context, Void, Bitmap> {
        private String msg;

        public WorkoutImageLoad(String msg) {
            this.msg = msg;
        }

        @Override
        protected Bitmap doInBackground(Context... params) {
            Bitmap bitmap = null;

            try {
                if (params.length > 0) {
                    // get() blocks this background thread until Glide has decoded the drawable
                    // into an 800 x 420 bitmap.
                    bitmap = Glide.with(params[0])
                                  .load(R.drawable.share_calories)
                                  .asBitmap()
                                  .into(800, 420)
                                  .get();
                }
            } catch (InterruptedException e) {
                // Load errors are only logged; doInBackground then returns null and onPostExecute
                // still runs with that null bitmap.
                Log.e(TAG, "ERROR LOADING IMAGE: ", e);
            } catch (ExecutionException e) {
                Log.e(TAG, "ERROR LOADING IMAGE: ", e);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread; the unqualified call resolves to the outer class's static
            // (Bitmap, String) overload.
            postWorkoutToFacebook(result, msg);
        }
    }

    /**
     * Builds and publishes the workout Open Graph story. The workout is looked up by sWorkoutId
     * when this runs, so it reflects the id from the latest getInstance call.
     */
    private static void postWorkoutToFacebook(Bitmap bitmap, String msg) {
        ActivityLog activityLog = ActivityLogManager.getInstance().getLastActivityLog();
        // Realm is open only for the description lookup and is closed once the localized text has
        // been turned into a plain String.
        Realm realm = Realm.getDefaultInstance();
        TextMultiLang woMultiLangDescription = realm
                                                    .where(Workout.class)
                                                    .equalTo("id", sWorkoutId)
                                                    .findFirst()
                                                    .getDescription();
        String woDescription = TextMultiLang.getLocalizedString(woMultiLangDescription);
        realm.close();

        // setUserGenerated(false) marks the image as app-supplied artwork rather than a photo
        // taken by the user.
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setUserGenerated(false).build();

        // The title uses the same kcal value as the workout tweet, formatted into a different
        // string resource.
        ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                .putString("og:type", "seven_minutes_app:workout")
                .putString("og:title", String.format(ResourceHelper.getString(R.string.ive_just_burned_ph_kcal), activityLog.getKcal()))
                .putString("og:description", woDescription)
                .putPhoto("og:image", photo)
                .build();

        String message = msg;
        message += " " + ResourceHelper.getString(R.string.hash_tags);

        // The object goes under the key workout, the same name set as the preview property below,
        // which tells Facebook which property to preview.
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType("seven_minutes_app:perform")
                .putObject("workout", object)
                .putString("message", message)
                .putBoolean("fb:explicitly_shared", true)
                .build();

        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName("workout")
                .setAction(action)
                .build();

        // Share the content using the ShareApi
        ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
            // Each of the three outcomes is only logged, at error level; nothing is reported back
            // to the caller.
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.e(TAG, "posted to FB with non errors");
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "facebook post canceled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "ERROR: ", error.fillInStackTrace());
                Log.e(TAG, "CAUSE ERROR: ", error.getCause());
            }
        });
    }

    /**
     * Tweets the category title and current progress for the achievement of the given type. The
     * type is resolved to its item and then to that item's category, and the category is what
     * picks the title.
     */
    public void postAchievementToTwitter(AchievementItem.Type achievementType) {
        ActivityLog activityLog = ActivityLogManager.getInstance().getLastActivityLog();
        Session session = Twitter.getInstance().core.getSessionManager().getActiveSession();

        AchievementItem achievementItem = AchievementManager.getInstance().getItemByType(achievementType);
        AchievementCategory achievementCategory = AchievementManager.getInstance().getCategoryByType(achievementItem.getCategoryType());

        // Stays empty if the category type matches none of the four cases.
        String title = "";
        switch (achievementCategory.getType()) {
            case RESOLUTION:
                title = ResourceHelper.getString(R.string.resolution_title);
                break;
            case WILL:
                title = ResourceHelper.getString(R.string.will_title);
                break;
            case HABIT:
                title = ResourceHelper.getString(R.string.habit_title);
                break;
            case PERSEVERANCE:
                title = ResourceHelper.getString(R.string.perseverance_title);
                break;
        }

        // The template gets the title, the progress for sWorkoutId and the link text as three
        // arguments; here the link is formatted in rather than appended.
        String msg = String.format(ResourceHelper.getString(R.string.ive_reached_a_new_goal_ph_text), title, achievementCategory.getProgress(sWorkoutId), twitterUrl);

        StatusesService statusesService = Twitter.getApiClient(session).getStatusesService();

        statusesService.update(msg, null, null, null, null, null, null, null, null, new Callback<Tweet>() {
            @Override
            public void success(Result<Tweet> result) {
                Log.e(TAG, "looks like EVERYTHING IS FINE");
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, exception.getLocalizedMessage());
            }
        });
    }

    public void postAchievementToFacebook(Activity context, String msg, AchievementItem.Type achievementType) {
        // Captures sWorkoutId now, so a getInstance call made before the image finishes loading
        // does not change which workout's progress is posted.
        new AchievementImageLoad(msg, achievementType, sWorkoutId).execute(context.getApplication());
    }

    /**
     * Picks the unlock image by achievement category, loads it in the background, then posts
     * through the static overload.
     */
    private static class AchievementImageLoad extends AsyncTask<Context, Void, Bitmap> {
        private String msg;
        private AchievementItem.Type achievementType;
        String workoutId;

        public AchievementImageLoad(String msg, AchievementItem.Type achievementType, String workoutId) {
            this.msg = msg;
            this.achievementType = achievementType;
            this.workoutId = workoutId;
        }

        @Override
        protected Bitmap doInBackground(Context... params) {
            Bitmap bitmap = null;

            try {
                if (params.length > 0) {
                    AchievementItem achievementItem = AchievementManager.getInstance().getItemByType(achievementType);
                    AchievementCategory achievementCategory = AchievementManager.getInstance().getCategoryByType(achievementItem.getCategoryType());

                    // Stays 0 if the category matches none of the cases; each drawable is looked
                    // up by its resource name through ResourceHelper.
                    int imageId = 0;
                    switch (achievementCategory.getType()) {
                        case RESOLUTION:
                            imageId = ResourceHelper.getResourceId("unlock_resolution", "drawable");
                            break;
                        case WILL:
                            imageId = ResourceHelper.getResourceId("unlock_will", "drawable");
                            break;
                        case HABIT:
                            imageId = ResourceHelper.getResourceId("unlock_habit", "drawable");
                            break;
                        case PERSEVERANCE:
                            imageId = ResourceHelper.getResourceId("unlock_perseverance", "drawable");
                            break;
                    }

                    // Same blocking load as the workout image, decoded to 800 x 420.
                    bitmap = Glide.with(params[0])
                                  .load(imageId)
                                  .asBitmap()
                                  .into(800, 420)
                                  .get();
                }
            } catch (InterruptedException e) {
                // As in the workout task, errors are only logged and a null bitmap is passed on.
                Log.e(TAG, "ERROR LOADING IMAGE: ", e);
            } catch (ExecutionException e) {
                Log.e(TAG, "ERROR LOADING IMAGE: ", e);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // This runs the static overload below, which builds the title from the workout id
            // captured when the load started.
            postAchievementToFacebook(result, msg, achievementType, workoutId);
        }
    }

    /**
     * Builds the achievement Open Graph story. Example for a HABIT category with progress 2: the
     * title is the localized goal text, then ": ", the habit title, " " and "2/4", and the object
     * type becomes seven_minutes_app:habit_goal.
     */
    private static void postAchievementToFacebook(Bitmap bitmap, String msg, AchievementItem.Type achievementType, String workoutId) {
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setUserGenerated(false).build();

        AchievementItem achievementItem = AchievementManager.getInstance().getItemByType(achievementType);
        AchievementCategory achievementCategory = AchievementManager.getInstance().getCategoryByType(achievementItem.getCategoryType());

        // fbType is used three times: as the suffix of the object type, as the action's property
        // key and as the preview property name. All three come from this one variable, so they
        // always agree.
        String fbType = "";
        String title = ResourceHelper.getString(R.string.ive_just_reached_a_new_goal);
        String description = "";
        title += ": ";
        switch (achievementCategory.getType()) {
            case RESOLUTION:
                fbType = "resolution_goal";
                title += ResourceHelper.getString(R.string.resolution_title);
                description = ResourceHelper.getString(R.string.resolution_description);
                break;
            case WILL:
                fbType = "will_goal";
                title += ResourceHelper.getString(R.string.will_title);
                description = ResourceHelper.getString(R.string.will_description);
                break;
            case HABIT:
                fbType = "habit_goal";
                title += ResourceHelper.getString(R.string.habit_title);
                description = ResourceHelper.getString(R.string.habit_description);
                break;
            case PERSEVERANCE:
                fbType = "perseverance_goal";
                title += ResourceHelper.getString(R.string.perseverance_title);
                description = ResourceHelper.getString(R.string.perseverance_description);
                break;
        }
        title += " ";
        title += achievementCategory.getProgress(workoutId);
        // Progress is shown out of a fixed 4 for every category.
        title += "/4";

        ShareOpenGraphObject object = new ShareOpenGraphObject.Builder()
                .putString("og:type", "seven_minutes_app:" + fbType)
                .putString("og:title", title)
                .putString("og:description", description)
                .putPhoto("og:image", photo)
                .build();

        String message = msg;
        message += " " + ResourceHelper.getString(R.string.hash_tags);

        // Unlike the workout story, the action type is reach and the object is keyed by the
        // category-specific fbType.
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType("seven_minutes_app:reach")
                .putObject(fbType, object)
                .putString("message", message)
                .putBoolean("fb:explicitly_shared", true)
                .build();

        ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName(fbType)
                .setAction(action)
                .build();

        // Share the content using the ShareApi
        ShareApi.share(content, new FacebookCallback<Sharer.Result>() {
            // As with the workout post, each outcome is only logged, at error level.
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.e(TAG, "posted to FB with no errors");
            }

            @Override
            public void onCancel() {
                Log.e(TAG, "facebook post canceled");
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "ERROR: ", error.fillInStackTrace());
                Log.e(TAG, "CAUSE ERROR: ", error.getCause());
            }
        });
    }

}
