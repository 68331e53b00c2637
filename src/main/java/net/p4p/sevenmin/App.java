/*
 * Startup for the whole process, in a fixed order. It publishes the instance and both contexts,
 * then builds the app-wide billing Checkout for four in-app product ids. Next it creates two
 * fullscreen ad placements and starts the ad SDKs, and sets up the social login helpers. It
 * imports the bundled content into Realm only when no Workout row exists, and finally starts the
 * tag container and the offers check. The getters hand these shared objects to activities, and
 * aatkitResumeAfterAd tells InterstitialManager when the video placement has finished.
 */
package net.p4p.sevenmin;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.intentsoftware.addapptr.AATKit;
import com.intentsoftware.addapptr.PlacementSize;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.presage.Presage;
import io.realm.Realm;

import java.util.Arrays;

import net.p4p.sevenmin.GTM.GTManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.api.ApiManager;
import net.p4p.sevenmin.offers.web.OffersManager;
import net.p4p.sevenmin.p4pmodel.Workout;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Products;

public class App extends Application implements AATKit.Delegate {

    /**
     * Set first in onCreate: eager singletons read them when their classes load.
     */
    public static Context baseContext;
    public static Context applicationContext;

    /**
     * Static and written once in onCreate; the instance getters below return these same statics.
     */
    public static int imagePlacementId;
    public static int videoPlacementId;

    /**
     * Null until onCreate runs. ActivityWithCheckout reads App.get() in a field initializer, so no
     * activity may be built before this is set.
     */
    private static App instance;

    private Checkout checkout;
    private TwitterAuthClient twitterAuthClient;
    private CallbackManager facebookCallbackManager;
    private boolean mFbEnabled = true;
    private boolean mTwitterEnabled = true;

    public static App get() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so code started from later steps of onCreate can already call
        // App.get().
        instance = this;
        baseContext = getBaseContext();
        applicationContext = getApplicationContext();

        // No public key: no purchase signature can be verified, so every purchase is refused.
        Billing billing = new Billing(this, new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                return "none";
            }
        });
        // Every product id sold in the app must appear in this list for the Checkout to handle it.
        checkout = Checkout.forApplication(billing, Products.create().add(ProductTypes.IN_APP,
                Arrays.asList("prover", "noads", "butt", "aerobic")));
        checkout.start();

        // Passing this as the delegate is what makes the SDK call aatkitPauseForAd and
        // aatkitResumeAfterAd.
        AATKit.init(this, this);
        imagePlacementId = AATKit.createPlacement("Image", PlacementSize.Fullscreen);
        videoPlacementId = AATKit.createPlacement("Video", PlacementSize.Fullscreen);
        // Uses baseContext, so it has to come after the contexts are assigned above.
        Presage.getInstance().setContext(baseContext);
        Presage.getInstance().start();

        // Must run before the CallbackManager and LoginManager calls below, which need the
        // initialised SDK.
        FacebookSdk.sdkInitialize(applicationContext);
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }
        });
        twitterAuthClient = new TwitterAuthClient();

        // First-run check: the presence of any Workout row stands for a finished import. If a
        // later run finds one, the import is skipped even when the bundled file has changed.
        Realm realm = Realm.getDefaultInstance();
        if (realm.where(Workout.class).findFirst() == null) {
            ApiManager.importContent(this);
        }
        // Closes only this local instance; ApiManager opens its own instance for the import.
        realm.close();

        GTManager.getInstance().initContainer();
        OffersManager.getInstance().checkAndMaybeRetrieveOffers();
    }

    /**
     * Returns false when there is no active network at all (null info) as well as when that
     * network is not connected. It reads baseContext, so it only works after onCreate.
     */
    public static boolean isConnectedInternet() {
        NetworkInfo info = ((ConnectivityManager) baseContext.getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public Checkout getCheckout() {
        return checkout;
    }

    public int getImagePlacementId() {
        return imagePlacementId;
    }

    public int getVideoPlacementId() {
        return videoPlacementId;
    }

    public TwitterAuthClient getTwitterAuthClient() {
        return twitterAuthClient;
    }

    public CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }

    /**
     * Both flags start true and change only through their setters; nothing in this class reads
     * them.
     */
    public boolean ismFbEnabled() {
        return mFbEnabled;
    }

    public void setmFbEnabled(boolean mFbEnabled) {
        this.mFbEnabled = mFbEnabled;
    }

    public boolean ismTwitterEnabled() {
        return mTwitterEnabled;
    }

    public void setmTwitterEnabled(boolean mTwitterEnabled) {
        this.mTwitterEnabled = mTwitterEnabled;
    }

    @Override
    public void aatkitPauseForAd(int placementId) {
    }

    @Override
    public void aatkitResumeAfterAd(int placementId) {
        // Only the video placement is reported; the image placement resuming does nothing here.
        if (placementId == videoPlacementId) InterstitialManager.getInstance().videoAdDone();
    }
}
