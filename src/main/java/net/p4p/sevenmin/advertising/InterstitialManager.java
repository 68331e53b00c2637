/*
 * Decides when to show image and video interstitials through AATKit, and an Ogury interstitial
 * through Presage, keeping the counters and epoch-second timestamps that these decisions share. In
 * a pro build each show method does nothing. Otherwise it loads the Checkout inventory, returns
 * early if any in-app SKU is purchased, and makes the ad decision inside that asynchronous
 * callback. Tuning comes from the static fields, which updateTimeoutValues rewrites, and from
 * setters that also persist to the preferences file named by PREFS_NAME. A shown video ad keeps
 * its listener until videoAdDone releases it.
 */
package net.p4p.sevenmin.advertising;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.intentsoftware.addapptr.AATKit;

import io.presage.Presage;
import io.presage.utils.IADHandler;

import java.util.Date;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.player.PlayerManager;
import net.p4p.sevenmin.player.enums.PlayerState;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class InterstitialManager {
    private static final String TAG = InterstitialManager.class.getName();
    /**
     * Static fields initialize in textual order, so these two stand before the instance whose
     * fields copy them.
     */
    public static int IMAGE_TIMEOUT = 30;
    public static int ATTEMPTS = 5;

    private static InterstitialManager ourInstance = new InterstitialManager();

    public static InterstitialManager getInstance() {
        return ourInstance;
    }

    /**
     * Epoch seconds of the last GENARAL image ad or Ogury close. While it is 0, the elapsed time
     * equals the whole current epoch, so the first check passes any timeout.
     */
    private long lastShownImageTimestamp = 0;
    private int timeoutBetweenImages = IMAGE_TIMEOUT;
    /**
     * Starting at ATTEMPTS lets the first request go straight to the time check instead of
     * counting up first.
     */
    private int globalAttempt = ATTEMPTS;
    private int clicksBetweenImages = ATTEMPTS;
    private long appStartedTimestamp = 0;

    private int launchToVideoTimeout = 0;

    private long lastPlayerPauseTimestamp = 0;
    private long lastVideoTimestamp = 0;

    private InterstitialVideoListener videoListener;

    private boolean showToasts = false;

    public static final String PREFS_NAME = "Adv_File_Name";


    /**
     * Only timeoutBetweenImages is also updated and persisted here; globalAttempt and
     * clicksBetweenImages keep their current values.
     */
    public void updateTimeoutValues(int interstitialTimeout, int globalAttempts, int playerPauseTimeout, int playerQuitTimeout)  {
        IMAGE_TIMEOUT = interstitialTimeout;
        setTimeoutBetweenImages(interstitialTimeout);

        ATTEMPTS = globalAttempts;

        PLAYER_PAUSE_TIMEOUT = playerPauseTimeout;
        VIDEO_START_TO_QUIT_TIMEOUT = playerQuitTimeout;
    }

    private InterstitialManager() {
        if (!ResourceHelper.getBoolean(R.bool.is_pro)) {
        }
    }

    /**
     * No instance field copies these two, so their place after ourInstance does not affect their
     * values.
     */
    public static int PLAYER_PAUSE_TIMEOUT = 60;

    public static int VIDEO_START_TO_QUIT_TIMEOUT = 60;



    public int getClicksBetweenImages() {
        return clicksBetweenImages;
    }

    public void setClicksBetweenImages(int clicksBetweenImages) {
        this.clicksBetweenImages = clicksBetweenImages;
        // commit writes synchronously and returns after the value is stored, so the setting
        // survives an immediate process exit.
        SharedPreferences settings = App.baseContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("CLICKS", this.clicksBetweenImages);
        editor.commit();
    }

    public int getTimeoutBetweenImages() {
        return timeoutBetweenImages;
    }

    public void setTimeoutBetweenImages(int timeoutBetweenImages) {
        this.timeoutBetweenImages = timeoutBetweenImages;
        SharedPreferences settings = App.baseContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("IMAGE_TIMEOUT", this.timeoutBetweenImages);
        editor.commit();
    }

    public int getLaunchToVideoTimeout() {
        return launchToVideoTimeout;
    }

    public void setLaunchToVideoTimeout(int launchToVideoTimeout) {
        this.launchToVideoTimeout = launchToVideoTimeout;
        SharedPreferences settings = App.baseContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("LAUNCH_TO_VIDEO_TIMEOUT", this.launchToVideoTimeout);
        editor.commit();
    }

    public boolean getShowToasts() {
        return showToasts;
    }

    public void setShowToasts(boolean showToasts) {
        this.showToasts = showToasts;
        SharedPreferences settings = App.baseContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SHOW_TOASTS", this.showToasts);
        editor.commit();
    }

    public enum VideoPlacement {
        PLAYER_START,
        PLAYER_QUIT,
        VIDEO_TUTORIAL
    }

    public enum ImagePlacement {
        GENARAL,
        PLAYER
    }

    /**
     * handleVideoInterstitialAd calls this directly when no ad is shown, or keeps it for
     * videoAdDone when an ad starts.
     */
    public interface InterstitialVideoListener {
        void videoDone();
    }


    public void handleImageInterstitialAd(final ImagePlacement imagePlacement,final int attempts, final int timeout, final ActivityWithCheckout activityWithCheckout) {
        if (!ResourceHelper.getBoolean(R.bool.is_pro)) {
            // The decision waits for the inventory to load; until then no ad is shown and no
            // counter changes.
            final Inventory inventory = activityWithCheckout.getCheckout().loadInventory();

            inventory.whenLoaded(new Inventory.Listener() {
                @Override
                public void onLoaded(Inventory.Products products) {
                    final Inventory.Product product = products.get(ProductTypes.IN_APP);
                    // A purchased SKU with a token suppresses the ad. When in-app billing is
                    // unsupported, only a log line is written and the ad path goes on.
                    if (product.supported) {
                        for (Sku sku: product.getSkus()) {
                            Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                            if (purchase != null && purchase.token != null) {
                                return;
                            }
                        }
                    } else {
                        Log.e(TAG, "NOT SUPPORTED");
                    }

                    // Show ADS only if Item is not purchased

                    if (globalAttempt >= attempts) {
                        // Both values are epoch seconds, so timeout is in seconds. PLAYER measures
                        // from lastPlayerPauseTimestamp and GENARAL from lastShownImageTimestamp.
                        long timeFromLastImage = getTimestampInSeconds() - getLastImageTimestampForPlacement(imagePlacement);
                        // The test is strict: with timeout 30, exactly 30 seconds since the last
                        // image still shows nothing.
                        if (timeFromLastImage > timeout) {
                            // An image is never shown during active playback, and in that case no
                            // toast explains the skip.
                            if (PlayerManager.getInstance().playerState != PlayerState.PLAYING) {
                                InterstitialManager.this.showImageInterstitial(imagePlacement, false);
                            }
                        } else if (showToasts) {
                            Toast.makeText(App.baseContext, String.format("Attempt %d OK, but only %d sec since last image, need %d sec", globalAttempt+1, timeFromLastImage,timeout), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        globalAttempt++;
                        if (showToasts) {
                            Toast.makeText(App.baseContext, String.format("Interstitial attempt: %d/%d", globalAttempt, attempts), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    public void handleVideoInterstitialAd(final InterstitialVideoListener videoListener, final VideoPlacement vp, final int timeout, final ActivityWithCheckout activityWithCheckout) {
        if (!ResourceHelper.getBoolean(R.bool.is_pro)) {
            // In a pro build this method returns without calling videoListener.
            final Inventory inventory = activityWithCheckout.getCheckout().loadInventory();
            inventory.whenLoaded(new Inventory.Listener() {
                @Override
                public void onLoaded(Inventory.Products products) {
                    Inventory.Product product = products.get(ProductTypes.IN_APP);
                    if (product.supported) {
                        for (Sku sku: product.getSkus()) {
                            Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                            if (purchase != null && purchase.token != null) {
                                // A purchase ends the wait at once, so the caller goes on without
                                // an ad.
                                if (videoListener != null) videoListener.videoDone();
                                return;
                            }
                        }
                    } else {
                        Log.e(TAG, "NOT SUPPORTED");
                    }

                    // Show ADS only if Item is not purchased

                    if ((getTimestampInSeconds() - getLastVideoTimestampForPlacement(vp) > timeout)  || vp != VideoPlacement.PLAYER_QUIT) {
                        if (PlayerManager.getInstance().playerState != PlayerState.PLAYING) {
                            // The parameter shadows the field, which is why the qualified name is
                            // needed; the listener waits here until videoAdDone.
                            InterstitialManager.this.videoListener = videoListener;
                            if (showToasts) Toast.makeText(App.baseContext, String.format("Should show VIDEO AD"), Toast.LENGTH_SHORT).show();
                            InterstitialManager.this.showVideoInterstitial();
                            // Returning here keeps videoDone from firing now; videoAdDone calls it
                            // when the ad finishes.
                            return;
                        }
                    } else {
                        if (showToasts)  {
                            Toast.makeText(App.baseContext, String.format("%d/%d sec. NO VIDEO AD", (int) (getTimestampInSeconds() - getLastVideoTimestampForPlacement(vp)), timeout), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // No video ad is shown: the caller goes on at once.
                    if (videoListener != null) videoListener.videoDone();
                }
            });
        }
    }

    public void showOguryAdWithGoogleBackfill(final ActivityWithCheckout activityWithCheckout) {
        if (!ResourceHelper.getBoolean(R.bool.is_pro)) {
            final Inventory inventory = activityWithCheckout.getCheckout().loadInventory();
            inventory.whenLoaded(new Inventory.Listener() {
                @Override
                public void onLoaded(Inventory.Products products) {
                    Inventory.Product product = products.get(ProductTypes.IN_APP);
                    if (product.supported) {
                        for (Sku sku: product.getSkus()) {
                            Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                            if (purchase != null && purchase.token != null) {
                                return;
                            }
                        }
                    } else {
                        Log.e(TAG, "NOT SUPPORTED");
                    }

                // Show ADS only if Item is not purchased
                    Presage.getInstance().adToServe("interstitial", new IADHandler() {
                        @Override
                        public void onAdFound() {
                            Log.e(TAG, "OGURY Ad Found");
                            if (showToasts) Toast.makeText(App.baseContext, String.format("Show OGURY"), Toast.LENGTH_SHORT).show();
                            appStartedTimestamp = getTimestampInSeconds();
                        }

                        @Override
                        public void onAdNotFound() {
                            Log.e(TAG, "OGURY Ad NOT Found");
                            if (showToasts) Toast.makeText(App.baseContext, String.format("OGURY ad NOT found, show AdMob Image"), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onAdDisplayed() {

                        }

                        @Override
                        public void onAdError(final int code) {

                        }

                        @Override
                        public void onAdClosed() {
                            Log.e(TAG, "OGURY Ad closed");
                            lastShownImageTimestamp = getTimestampInSeconds();
                        }
                    });
                }
            });
        }
    }


    public void videoAdDone() {
        // The field is cleared before the call. A listener that starts another video ad therefore
        // keeps its new registration, and a second videoAdDone finds null and does nothing.
        InterstitialVideoListener listener = videoListener;
        videoListener = null;
        if (listener != null) listener.videoDone();
    }

    public void restartAdCountdown() {
        this.appStartedTimestamp = getTimestampInSeconds();
    }

    private void showImageInterstitial(ImagePlacement ip, boolean force) {
        AATKit.showPlacement(App.imagePlacementId);
        if (force) appStartedTimestamp = getTimestampInSeconds();
        // The timestamp is taken when the ad is requested, not when it closes, and the attempt
        // count restarts from 0.
        setLastImageTimestampForPlacement(ip);
        globalAttempt = 0;
    }

    private void showVideoInterstitial() {
        AATKit.showPlacement(App.videoPlacementId);
        // All video placements share this one timestamp, because getLastVideoTimestampForPlacement
        // ignores its argument.
        lastVideoTimestamp = getTimestampInSeconds();
    }

    private long getLastImageTimestampForPlacement(ImagePlacement ip) {
        switch (ip) {
            case GENARAL:
                return lastShownImageTimestamp;
            case PLAYER:
                return lastPlayerPauseTimestamp;
        }
        // This line is reached only if no case matches; a null placement throws
        // NullPointerException at the switch instead.
        return 0;
    }

    private void setLastImageTimestampForPlacement(ImagePlacement ip) {
        switch (ip) {
            case GENARAL:
                lastShownImageTimestamp = getTimestampInSeconds();
                break;
            case PLAYER:
                lastPlayerPauseTimestamp = getTimestampInSeconds();
                break;
        }

    }

    private long getLastVideoTimestampForPlacement(VideoPlacement vp) {
        return lastVideoTimestamp;
    }

    private long getTimestampInSeconds() {
        // java timestamp is in milliseconds
        long milliseconds = new Date().getTime();
        // Epoch seconds
        return milliseconds / 1000;
    }
}
