/*
 * Sends screen-view hits to Google Analytics through one shared Tracker. The class is an eagerly
 * created singleton, and its Tracker is built from the global_tracker XML configuration on the
 * first getDefaultTracker call. trackViewForScreen goes through that method, so every screen view
 * reuses the same Tracker. The string constants are the screen names callers pass in.
 */
package net.p4p.sevenmin.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;

public class GAManager {

    private static final String TAG = GAManager.class.getName();

    /**
     * Each value is sent as the screen name exactly as written, so editing a string changes how
     * that screen is reported.
     */
    public static final String SETTINGS = "Settings";
    public static final String ACHIEVEMENTS = "Achievements";
    public static final String ACHIEVEMENT_DETAIL = "AchievementDetail";
    public static final String ACHIEVEMENTS_WORKOUTS_LIST = "AchievementsWorkoutsList";
    public static final String ACTIVITY_LOG = "ActivityLog";
    public static final String ABOUT = "About";
    public static final String WEIGHT_TRACKER = "WeightTracker";
    public static final String DOWNLOAD_PRO = "DownloadPro";
    public static final String MENU = "Menu";
    public static final String WORKOUT_DETAILS = "WorkoutDetails";
    public static final String SHARE_SUMMARY = "ShareSummary";
    public static final String WORKOUTS_LIST = "WorkoutsList";
    public static final String EXERCISE_DETAILS = "ExerciseDetails";
    public static final String QUICK_TUTORIAL = "QuickTutorial";
    public static final String REMOVE_ADS_BANNER = "RemoveAdsBanner";
    public static final String PLAYER = "Player";
    public static final String SEVEN_TIPS = "7Tips";
    public static final String SEVEN_TIPS_CATEGORY_DETAILS = "7TipsCategoryDetail";
    public static final String SEVEN_TIPS_ITEM_DETAILS = "7TipsItemDetail";
    public static final String MOTIVATION = "Motivation";
    public static final String MOTIVATION_DETAIL = "MotivationDetail";
    public static final String SHARE_ACHIEVEMENT = "ShareAchievement";
    public static final String BUY_WORKOUT_BANNER = "BuyWorkoutBanner";
    public static final String PROFILE = "Profile";
    public static final String TRAINER_SELECTOR = "TrainerSelector";
    public static final String CUSTOMIZER = "Customizer";
    public static final String CTA_TO_PRO = "CTAtoPRO";

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static GAManager ourInstance = new GAManager();

    public static GAManager getInstance() {
        return ourInstance;
    }

    private Tracker mTracker;


    private GAManager() {

    }

    /**
     * Synchronized so two threads racing on the first call cannot each build a Tracker;
     * App.baseContext must already be set by then. Creating the tracker also raises the Analytics
     * logger to verbose output.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(App.baseContext);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            analytics.getLogger()
                    .setLogLevel(Logger.LogLevel.VERBOSE);

        }
        return mTracker;
    }

    /**
     * The screen name is set on the shared Tracker before the hit is built, so the view is
     * recorded under screenName, and that name stays on the Tracker until the next call.
     */
    public static void trackViewForScreen(String screenName, String param) {
        Tracker t = GAManager.getInstance().getDefaultTracker();
        t.setScreenName(screenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
