/*
 * Sells a single in-app item, the SKU "prover", through the Checkout billing library, and shows
 * its price while running interstitial ad placements. onCreate registers a purchase flow under
 * REQUEST_CODE that closes the screen on success. The button later sends its purchase request
 * through that same flow. When online, a click loads the inventory and finds the SKU under the
 * "inapp" product. It does nothing if that SKU is already owned; otherwise it starts the purchase
 * once billing is ready. onResume and onPause start and stop the ad reloads as a pair, and
 * onResume also reloads the inventory to fill in the price label.
 */
package net.p4p.sevenmin.viewcontrollers.proscreens;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.intentsoftware.addapptr.AATKit;

import java.util.List;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.NoInternetActivity;
import net.p4p.sevenmin.utils.ResourceHelper;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class ProSingleActivity extends ActivityWithCheckout
{
    private  TextView buyForText;
    private static final String TAG = ProSingleActivity.class.getName();
    /**
     * Links the purchase request in the click handler to the flow created in onCreate. Both must
     * use this same code.
     */
    private static int REQUEST_CODE = 2904;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The flow is registered before any click can happen, so getPurchaseFlow(REQUEST_CODE)
        // finds it later. A successful purchase closes the screen, while an error leaves it open.
        checkout.createPurchaseFlow(REQUEST_CODE , new RequestListener<Purchase>()
        {
            @Override
            public void onSuccess( Purchase purchase)
            {
                finish();
            }

            @Override
            public void onError(int response, Exception e)
            {
            }
        });

        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_pro_single);

        View downloadButton = findViewById(R.id.download_button);
        downloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Offline users are routed to NoInternetActivity instead of starting a billing
                // request.
                if (App.isConnectedInternet())
                {
                    getCheckout().loadInventory().whenLoaded(new Inventory.Listener()
                    {
                        @Override
                        public void onLoaded(@NonNull Inventory.Products products)
                        {
                            // The "inapp" product holds the one-time purchases; the loop only runs
                            // when billing reports it as supported.
                            final Inventory.Product product = products.get("inapp");
                            if (product.supported)
                            {
                                // Search if sku is already purchased
                                for (final Sku sku : product.getSkus())
                                {
                                    // The SKU id is matched case-insensitively.
                                    if (sku.id.equalsIgnoreCase("prover"))
                                    {
                                        Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);

                                        // A PURCHASED entry with a token means the item is already
                                        // owned, so the click returns without starting a second
                                        // purchase.
                                        if (purchase != null && purchase.token != null)
                                        {
                                            return;
                                        }

                                        // whenReady defers the request until the billing service
                                        // is connected. The final loop variable sku is captured
                                        // for that later callback.
                                        getCheckout().whenReady(new Checkout.ListenerAdapter() {
                                            @Override
                                            public void onReady(@NonNull BillingRequests requests) {
                                                requests.purchase(sku, null, getCheckout().getPurchaseFlow(REQUEST_CODE));
                                            }
                                        });

                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
                else
                {
                    Intent intent = new Intent(ProSingleActivity.this, NoInternetActivity.class);
                    startActivity(intent);
                }
            }
        });

        ImageView theImage = (ImageView)findViewById(R.id.image_view);
        Glide.with(this).load(R.drawable.unlock).into(theImage);

        // The view is looked up here because onResume writes the price into it once the inventory
        // loads.
        buyForText = (TextView)findViewById(R.id.buy_button);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Tells the ad SDK the activity is in front before its placements begin auto-reloading.
        // onPause undoes this in the reverse order.
        AATKit.onActivityResume(this);

        // Load and display ads
        AATKit.startPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App) getApplication()).getVideoPlacementId());

        getCheckout().loadInventory().whenLoaded(new Inventory.Listener()
        {
            @Override
            public void onLoaded(@NonNull Inventory.Products products)
            {
                final Inventory.Product product = products.get("inapp");
                for (Sku s : product.getSkus())
                {
                    if (s.id.equalsIgnoreCase("prover"))
                    {
                        // The label is built as the upper-cased banner_buy_for string, a space,
                        // and the SKU's price string as supplied by the store.
                        buyForText.setText(ResourceHelper.getString(R.string.banner_buy_for).toUpperCase() + " " + s.price);
                        break;
                    }
                }
            }
        });

        GAManager.trackViewForScreen("DownloadPro", null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stop reloading and pause ads
        AATKit.stopPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }

    /**
     * Reports presence by whether getPackageInfo succeeds. NameNotFoundException yields false.
     */
    private boolean isInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        boolean appInstalled;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    public void openInMarket(String packageName)
    {
        String marketUri = "market://details?id=" + packageName;
        Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        boolean foundMarket = false;

        final PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(storeIntent, 0);
        for (ResolveInfo info : infos)
        {
            if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
            {
                ActivityInfo activityInfo = info.activityInfo;
                ComponentName comp = new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

                // These flags start the store in its own task rather than on top of this activity.
                storeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                storeIntent.setComponent(comp);

                startActivity(storeIntent);
                foundMarket = true;
                break;
            }
        }

        if (!foundMarket)
        {
            String webUri = "https://play.google.com/store/apps/details?id=" + packageName;
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
            startActivity(i);
        }
    }
}
