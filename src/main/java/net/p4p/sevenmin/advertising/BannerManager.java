/*
 * Hides the banner container and sends users to the PRO app. goToPRO opens the app when it is
 * installed; otherwise openProInAppStore tries the store app's market link, then the web store
 * page. Every start goes through App.baseContext with FLAG_ACTIVITY_NEW_TASK.
 */
package net.p4p.sevenmin.advertising;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.utils.ActivityWithCheckout;

public class BannerManager {
    private static final String TAG = BannerManager.class.getName();
    /**
     * An eagerly created singleton; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static BannerManager ourInstance = new BannerManager();

    private final int BANNER_CYCLE = 3;

    private int bannerAppearances = 0;

    public static BannerManager getInstance() {
        return ourInstance;
    }

    private BannerManager() {
    }

    public void handleBannerVisibility(final View bannerHolder, final ActivityWithCheckout activityWithCheckout) {
        // The holder is set to GONE on every call, whatever the activity's purchase state.
        bannerHolder.setVisibility(View.GONE);
    }

    private void removeAdvertising(ActivityWithCheckout activityWithCheckout) {
    }

    public void goToPRO(){
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = App.baseContext.getPackageManager()
                .getLaunchIntentForPackage("net.p4p.sevenmin.pro");

        if (intent != null) {
            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.baseContext.startActivity(intent);
        } else {
            // PRO app is not installed, open its store page
            openProInAppStore(intent, "net.p4p.sevenmin.pro");
        }
    }

    public void openProInAppStore(Intent intent, String proPackageName) {
        intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets startActivity succeed even when App.baseContext is not an Activity
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.setData(Uri.parse("market://details?id=" + proPackageName));
            App.baseContext.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The fallback opens the same listing as a web page in whatever app handles http
            // links.
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + proPackageName));
            App.baseContext.startActivity(intent);
        }
    }
}
