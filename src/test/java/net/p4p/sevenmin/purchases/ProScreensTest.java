/*
 * Robolectric tests of the pro and purchase screens. They cover prices shown once billing answers,
 * buy taps refused by the billing service, the trainer gate opening the pro pager, and the pro
 * buttons choosing between the pro app, the store app and the store web page. Before each test,
 * Host.listen pauses frames and records the billing library's log. After each test the log is set
 * to null so recording stops. Waits use Host.settleUntil, which runs the main looper until the
 * condition has held for a few steps or the step limit runs out.
 */
package net.p4p.sevenmin.purchases;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.offers.pro.PurchaseWorkoutActivity;
import net.p4p.sevenmin.utils.NoInternetActivity;
import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.navigation.MenuItemView;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProPagerActivity;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProScreensTest {

    @Before
    public void listen() {
        Host.listen();
    }

    @After
    public void stop() {
        // Null stops the shared billing logger from recording once this test has ended.
        Host.billingLog = null;
    }

    /** Taps the buy button; the billing service is asked for the SKU, refuses, and the screen stays. */
    private static void buyIsRefused(Activity screen, int button) {
        // The log is cleared first so the count below covers this tap only.
        Host.billingLog.clear();
        screen.findViewById(button).performClick();
        // The refusal arrives from the billing library's thread, so the looper runs until the
        // error line appears.
        Host.settleUntil(() -> Host.logged("Error response: 3 in PurchaseRequest") > 0);
        // Exactly one such line is required; on failure the whole log is printed as the message.
        assertEquals(Host.billingLog.toString(), 1, Host.logged("Error response: 3 in PurchaseRequest"));
        // A refused purchase must neither close the screen nor open another one.
        assertFalse(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void b1ProScreen() {
        Activity pro = Robolectric.buildActivity(ProSingleActivity.class).setup().get();
        // The price reaches the label asynchronously from billing, so the wait lasts until the
        // text holds a dollar sign.
        Host.settleUntil(() -> ((TextView) pro.findViewById(R.id.buy_button)).getText().toString().contains("$"));
        assertEquals("BUY FOR $4.99", ((TextView) pro.findViewById(R.id.buy_button)).getText().toString());
        buyIsRefused(pro, R.id.download_button);

        // With no active network, the download tap opens NoInternetActivity instead of going on to
        // billing.
        shadowOf((ConnectivityManager) pro.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pro.findViewById(R.id.download_button).performClick();
        assertEquals(NoInternetActivity.class.getName(), shadowOf(pro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void b2ProPagerFromTheTrainerGate() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(main.findViewById(R.id.drawer), false);
        ((ViewGroup) main.findViewById(R.id.menu_container)).getChildAt(MenuItemView.Type.TRAINER.ordinal()).performClick();
        drawerLayout.closeDrawer(main.findViewById(R.id.drawer), false);
        // The gate's activity start is posted, so the looper runs until one is queued. peek leaves
        // the intent in place for getNextStartedActivity below.
        Host.settleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent gate = shadowOf(main).getNextStartedActivity();
        assertEquals(ProPagerActivity.class.getName(), gate.getComponent().getClassName());

        // The pager is built from the gate's own intent, which carries the page to open.
        Activity pager = Robolectric.buildActivity(ProPagerActivity.class, gate).setup().get();
        // The trainer gate opens page index 3, the last of the four pages.
        assertEquals(3, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
        // Drawables loaded from the same resource share a ConstantState, so comparing it by
        // identity tells whether a dot shows the yellow circle.
        Drawable.ConstantState yellow = pager.getResources().getDrawable(R.drawable.pro_yellow_circle).getConstantState();
        int[] dots = {R.id.dot_1, R.id.dot_2, R.id.dot_3, R.id.dot_4};
        for (int i = 0; i < dots.length; i++) {
            Drawable dot = ((ImageView) pager.findViewById(dots[i])).getDrawable();
            // Only the fourth dot, index 3, is yellow, matching the current page.
            assertEquals("dot " + (i + 1), i == 3, dot.getConstantState() == yellow);
        }
        // No store app is registered in this test, so the download tap opens the store's web page.
        pager.findViewById(R.id.download_button).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=net.p4p.sevenmin.pro"),
                shadowOf(pager).getNextStartedActivity().getData());
    }

    @Test
    public void b3BuyAWorkoutOrNoAds() {
        // A workoutId together with the BUY_WORKOUT ordinal selects the single-workout layout for
        // that workout.
        Activity workout = Robolectric.buildActivity(PurchaseWorkoutActivity.class, new Intent()
                .putExtra("workoutId", "16059").putExtra("purchaseType", PurchaseWorkoutActivity.PurchaseType.BUY_WORKOUT.ordinal())).setup().get();
        // The labels are read only after the price from billing has arrived.
        Host.settleUntil(() -> ((TextView) workout.findViewById(R.id.buy_item_button)).getText().toString().contains("$"));
        assertEquals(View.VISIBLE, workout.findViewById(R.id.workout_top).getVisibility());
        assertEquals("SEVEN MIN BUTT", ((TextView) workout.findViewById(R.id.workout_title_text)).getText().toString());
        assertEquals("BUY FOR $0.99", ((TextView) workout.findViewById(R.id.buy_item_button)).getText().toString());
        buyIsRefused(workout, R.id.buy_item_button);

        // Without a workoutId, the REMOVE_ADS ordinal shows the remove-ads header and its own
        // price.
        Activity noAds = Robolectric.buildActivity(PurchaseWorkoutActivity.class, new Intent()
                .putExtra("purchaseType", PurchaseWorkoutActivity.PurchaseType.REMOVE_ADS.ordinal())).setup().get();
        Host.settleUntil(() -> ((TextView) noAds.findViewById(R.id.buy_item_button)).getText().toString().contains("$"));
        assertEquals(View.VISIBLE, noAds.findViewById(R.id.remove_ads_top).getVisibility());
        assertEquals("BUY FOR $1.99", ((TextView) noAds.findViewById(R.id.buy_item_button)).getText().toString());
        buyIsRefused(noAds, R.id.buy_item_button);
    }

    /** Both pro buttons: the installed pro app, else the Play Store app, else the store's web page. */
    @Test
    public void proButtonsOpenTheProAppOrItsStore() {
        // Activities registered here make the package manager resolve intents the way installed
        // apps would.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        int[] buttons = {R.id.download_button, R.id.download_pro_button};

        // A store activity that answers market: VIEW intents. While it is present, both buttons
        // open the market link in that component.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        pm.addActivityIfNotPresent(store);
        pm.addIntentFilterForActivity(store, market);
        for (int i = 0; i < buttons.length; i++) {
            // Index 0 taps download_button on the pro pager; index 1 taps download_pro_button on
            // the remove-ads screen.
            Activity screen = i == 0 ? Robolectric.buildActivity(ProPagerActivity.class).setup().get()
                    : Robolectric.buildActivity(PurchaseWorkoutActivity.class, new Intent().putExtra("purchaseType", 1)).setup().get();
            screen.findViewById(buttons[i]).performClick();
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals("market://details?id=net.p4p.sevenmin.pro", opened.getDataString());
            // The started intent must name the store component itself.
            assertEquals(store, opened.getComponent());
        }

        // Adding a launcher activity for the pro package makes both buttons start it, even though
        // the store is still registered.
        ComponentName proApp = new ComponentName("net.p4p.sevenmin.pro", "net.p4p.sevenmin.pro.Splash");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addActivityIfNotPresent(proApp);
        pm.addIntentFilterForActivity(proApp, launcher);
        for (int i = 0; i < buttons.length; i++) {
            Activity screen = i == 0 ? Robolectric.buildActivity(ProPagerActivity.class).setup().get()
                    : Robolectric.buildActivity(PurchaseWorkoutActivity.class, new Intent().putExtra("purchaseType", 1)).setup().get();
            screen.findViewById(buttons[i]).performClick();
            assertEquals(proApp, shadowOf(screen).getNextStartedActivity().getComponent());
        }
    }
}
