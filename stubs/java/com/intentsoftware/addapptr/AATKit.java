// Stands in for AddApptr's AATKit ad SDK: no ad is loaded or drawn; showing a placement reports
// the ad as shown and closed at once through the delegate.
package com.intentsoftware.addapptr;

import android.app.Activity;
import android.app.Application;

public class AATKit {

    private static Delegate delegate;
    private static int placements;

    public interface Delegate {

        void aatkitPauseForAd(int placementId);

        void aatkitResumeAfterAd(int placementId);
    }

    public static void init(Application application, Delegate aatkitDelegate) {
        delegate = aatkitDelegate;
    }

    public static int createPlacement(String name, PlacementSize size) {
        return placements++;
    }

    public static void onActivityResume(Activity activity) {
    }

    public static void onActivityPause(Activity activity) {
    }

    public static void startPlacementAutoReload(int placementId) {
    }

    public static void stopPlacementAutoReload(int placementId) {
    }

    public static void showPlacement(int placementId) {
        delegate.aatkitPauseForAd(placementId);
        delegate.aatkitResumeAfterAd(placementId);
    }
}
