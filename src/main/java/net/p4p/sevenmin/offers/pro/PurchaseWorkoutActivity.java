/*
 * Screen that sells one in-app item through the Checkout billing library, either a single workout
 * or ad removal, chosen by an int extra. It also has a button that opens a separate pro app or
 * sends the user to its store listing. onCreate reads the extras, registers a purchase flow under
 * REQUEST_CODE and binds the views. onResume fills the layout for the chosen type, loads the
 * inventory to show the price, and wires the buy button: a click reloads the inventory, skips an
 * item already purchased and otherwise starts the registered flow. A successful purchase closes
 * the activity, and each resume reports the screen to analytics.
 */
package net.p4p.sevenmin.offers.pro;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.utils.ActivityWithRealm;
import net.p4p.sevenmin.utils.ResourceHelper;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class PurchaseWorkoutActivity extends ActivityWithRealm {

    private static final String TAG = PurchaseWorkoutActivity.class.getName();

    // region EXTRA STATIC STRINGS
    public static String WORKOUT_ID = "workoutId";
    /**
     * Key of an int extra that holds a PurchaseType ordinal, not the enum itself, because onCreate
     * indexes PurchaseType.values() with it.
     */
    public static String PURCHASE_TYPE = "purchaseType";
    // endregion EXTRA STATIC STRINGS

    // region STATIC VARIABLES
    private static int REQUEST_CODE = 2904;
    // endregion STATIC VARIABLES

    // region VIEWS
    ViewGroup workoutTop;
    ImageView workoutImage;
    ImageView workoutTitleImage;
    TextView workoutTitleText;
    ViewGroup removeAdsTop;
    ImageView removeAdsImage;
    TextView buyItemButton;
    ImageView proImage;
    View downloadProButton;
    // endregion VIEWS

    // region DATA VARIABLES
    PurchaseType purchaseType;
    /**
     * purchaseType and workoutId are set only from intent extras; with no extras both stay null
     * and onResume fills neither layout branch.
     */
    String workoutId;
    // endregion DATA VARIABLES

    // region ENUMS
    public enum PurchaseType {
        /**
         * Order matters because the PURCHASE_TYPE extra is an index into values(): 0 selects
         * BUY_WORKOUT and 1 selects REMOVE_ADS, so reordering changes what callers get.
         */
        BUY_WORKOUT,
        REMOVE_ADS
    }
    // endregion ENUMS

    // region OVERRIDE ACTIVITY
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get extras
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            workoutId = bundle.getString(WORKOUT_ID, null);
            // A missing extra defaults to 0, which is BUY_WORKOUT; an int outside 0..1 throws
            // ArrayIndexOutOfBoundsException here.
            purchaseType = PurchaseType.values()[bundle.getInt(PURCHASE_TYPE, 0)];
        }
        // The flow is registered before any click can happen, and both buy handlers fetch it back
        // with getPurchaseFlow(REQUEST_CODE), so the codes must match. On success the screen
        // finishes; on an error nothing is done and the screen stays open.
        checkout.createPurchaseFlow(REQUEST_CODE, new RequestListener<Purchase>() {
            @Override
            public void onSuccess(Purchase result) {
                finish();
            }

            @Override
            public void onError(int response, Exception e) {

            }
        });

        setContentView(R.layout.activity_purchase);

        workoutTop = (ViewGroup) findViewById(R.id.workout_top);
        workoutImage = (ImageView) findViewById(R.id.workout_image);
        workoutTitleImage = (ImageView) findViewById(R.id.workout_title_image);
        workoutTitleText = (TextView) findViewById(R.id.workout_title_text);
        removeAdsTop = (ViewGroup) findViewById(R.id.remove_ads_top);
        removeAdsImage = (ImageView) findViewById(R.id.remove_ads_image);
        buyItemButton = (TextView) findViewById(R.id.buy_item_button);
        proImage = (ImageView) findViewById(R.id.pro_image);

        // The pro artwork is fixed, so it is loaded once here rather than on each resume like the
        // type-specific images.
        Glide.with(this).load(R.drawable.pro_7min).into(proImage);

        downloadProButton = findViewById(R.id.download_pro_button);
    }



    @Override
    public void onResume() {
        super.onResume();

        // Everything below runs on every resume, so the listeners are reassigned and the price is
        // queried again whenever the screen returns to the foreground.
        if(purchaseType == PurchaseType.BUY_WORKOUT) {

            // get image resources for the workout
            int imageId = ResourceHelper.getResourceId("cover_image_" + workoutId, "drawable");
            int titleImageId = ResourceHelper.getResourceId("title_image_" + workoutId, "drawable");

            Glide.with(this).load(imageId).into(workoutImage);
            Glide.with(this).load(titleImageId).into(workoutTitleImage);


            // The workout is looked up in Realm by its id to get its multilingual title.
            final Workout workout = realm.where(Workout.class).equalTo("id", String.valueOf(workoutId)).findFirst();

            // findViewById returns null when the layout has no view with this id, so the title is
            // set only when the view exists.
            if(workoutTitleText != null)
                workoutTitleText.setText(TextMultiLang.getLocalizedString(workout.getTitle()).toUpperCase());

            // On click, the inventory is reloaded and the in-app SKU whose id equals
            // Workout.getWorkoutIapID(workoutId), ignoring case, is found. A purchase starts only
            // if that SKU has no PURCHASED purchase carrying a token.
            buyItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
                        @Override
                        public void onLoaded(Inventory.Products products) {
                            Inventory.Product product = products.get(ProductTypes.IN_APP);


                            // When in-app billing is not supported, the click does nothing.
                            if(product.supported){
                                Sku wktSku = null;
                                for(Sku iSku : product.getSkus()) {
                                    if(iSku.id.equalsIgnoreCase(Workout.getWorkoutIapID(workoutId))) {
                                        wktSku = iSku;
                                        break;
                                    }
                                }

                                final Sku sku = wktSku;
                                Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);

                                if(purchase != null && purchase.token != null) {
                                    // we have acquired it, so we don't need to do anything
                                } else {
                                    // whenReady defers the request until billing is connected. The
                                    // request uses the flow registered in onCreate, whose listener
                                    // finishes the activity on success.
                                    getCheckout().whenReady(new Checkout.ListenerAdapter() {
                                        @Override
                                        public void onReady(@NonNull BillingRequests requests) {
                                            requests.purchase(sku, null, getCheckout().getPurchaseFlow(REQUEST_CODE));
                                        }
                                    });
                                }

                            }
                        }
                    });
                }
            });


            // A separate inventory load just for the label appends the matching SKU's price. For
            // example, a string "Buy for" and a price "$1.99" give "BUY FOR $1.99". If no SKU
            // matches, the button keeps its layout text.
            getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
                @Override
                public void onLoaded(Inventory.Products products) {
                    Inventory.Product product = products.get(ProductTypes.IN_APP);

                    Sku wktSku;
                    for(Sku iSku : product.getSkus()) {
                        if(iSku.id.equalsIgnoreCase(Workout.getWorkoutIapID(workoutId))) {
                            wktSku = iSku;

                            buyItemButton.setText(ResourceHelper.getString(R.string.banner_buy_for).toUpperCase() +
                                                    " " + wktSku.price);
                            break;
                        }
                    }
                }
            });


            // set the correct visible state
            workoutTop.setVisibility(View.VISIBLE);

            // Only one header block is shown per type: the remove-ads block is hidden here, and
            // the workout block is hidden in the other branch.
            removeAdsTop.setVisibility(View.GONE);
        } else if(purchaseType == PurchaseType.REMOVE_ADS) {

            // Ad removal uses one fixed background image, unlike the per-workout drawables.
            Glide.with(this).load(R.drawable.remove_ads_bg).into(removeAdsImage);

            // The purchase path is the same as in the workout branch, but the SKU is matched by
            // the fixed id "noads", ignoring case.
            buyItemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
                        @Override
                        public void onLoaded(Inventory.Products products) {
                            Inventory.Product product = products.get(ProductTypes.IN_APP);


                            if(product.supported){
                                Sku wktSku = null;
                                for(Sku iSku : product.getSkus()) {
                                    if(iSku.id.equalsIgnoreCase("noads")) {
                                        wktSku = iSku;
                                        break;
                                    }
                                }

                                final Sku sku = wktSku;
                                Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);

                                if(purchase != null && purchase.token != null) {
                                    // we have acquired it, so we don't need to do anything
                                } else {
                                    getCheckout().whenReady(new Checkout.ListenerAdapter() {
                                        @Override
                                        public void onReady(@NonNull BillingRequests requests) {
                                            requests.purchase(sku, null, getCheckout().getPurchaseFlow(REQUEST_CODE));
                                        }
                                    });
                                }

                            }
                        }
                    });
                }
            });


            // Puts the price of the "noads" SKU on the buy button, formatted like the workout
            // label.
            getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
                @Override
                public void onLoaded(Inventory.Products products) {
                    Inventory.Product product = products.get(ProductTypes.IN_APP);

                    Sku wktSku;
                    for(Sku iSku : product.getSkus()) {
                        if(iSku.id.equalsIgnoreCase("noads")) {
                            wktSku = iSku;

                            buyItemButton.setText(ResourceHelper.getString(R.string.banner_buy_for).toUpperCase() +
                                    " " + wktSku.price);
                            break;
                        }
                    }
                }
            });

            workoutTop.setVisibility(View.GONE);

            removeAdsTop.setVisibility(View.VISIBLE);
        }

        // Launches the pro app when its package is installed; otherwise sends the user to its
        // store listing.
        downloadProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String proPackageName = "net.p4p.sevenmin.pro";
                if (isInstalled(proPackageName)) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(proPackageName);
                    startActivity(launchIntent);
                } else {
                    openInMarket(proPackageName);
                }

            }
        });

        // Reports this screen once per resume, under a name chosen by purchase type.
        GAManager.trackViewForScreen(getGAStringForType(purchaseType), null);
    }
    // endregion OVERRIDE ACTIVITY

    // region TRACKING
    private String getGAStringForType(PurchaseType pType) {

        String s;

        // The two current values each have their own case. The default branch keeps s assigned on
        // every path and maps any added type to the workout banner.
        switch (pType) {

            case BUY_WORKOUT:
                s = GAManager.BUY_WORKOUT_BANNER;
                break;
            case REMOVE_ADS:
                s = GAManager.REMOVE_ADS_BANNER;
                break;
            default:
                s = GAManager.BUY_WORKOUT_BANNER;
                break;
        }

        return s;
    }
    // endregion TRACKING

    // region HELPERS
    private boolean isInstalled(String packageName){
        PackageManager packageManager = getPackageManager();
        boolean appInstalled;
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, so reaching
            // the next line means the package is installed; the returned info is not used.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled ;
    }

    /**
     * Prefers the store app's own activity for the market URI. If no resolving activity belongs to
     * com.android.vending, it opens the web listing in whatever handles that URL.
     */
    private void openInMarket(String packageName) {
        boolean marketFound = false;

        final Intent marketIntent = new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("market://details?id=" + packageName));

        final List<ResolveInfo> otherApps = getPackageManager()
                .queryIntentActivities(marketIntent, 0);
        for (ResolveInfo otherApp: otherApps) {
            // Among all apps that can handle the market URI, only the one from the
            // com.android.vending package is taken, so no other store app receives the intent.
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                final ActivityInfo otherAppActivity = otherApp.activityInfo;
                final ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // NEW_TASK starts the store outside this app's task, and RESET_TASK_IF_NEEDED lets
                // an existing store task be reset when it is brought forward.
                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // Naming the component explicitly skips the app chooser.
                marketIntent.setComponent(componentName);
                startActivity(marketIntent);
                marketFound = true;
                break;

            }
        }

        // Fallback when the store app was not found: a plain VIEW intent for the web listing.
        if (!marketFound) {
            final Intent webIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
            startActivity(webIntent);
        }

    }
    // endregion HELPERS
}
