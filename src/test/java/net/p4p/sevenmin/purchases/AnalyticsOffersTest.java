/*
 * Robolectric tests that check which screen names reach the analytics tracker and how web offers
 * are fetched and turned into downloadable resources. A local HTTP server, started once for the
 * class, serves files from stubs/offers and records each requested path in asked. Its address
 * replaces the offers.base_url system property until the class ends. Tests rely on Host to pause
 * frames and to run the main looper until a condition holds. offersFetchedAtStart waits for the
 * startup fetch, then reads the offers the app loaded through a private field.
 */
package net.p4p.sevenmin.purchases;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import net.p4p.sevenmin.AboutActivity;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.model.managers.UserDataStorage;
import net.p4p.sevenmin.offers.pro.PurchaseWorkoutActivity;
import net.p4p.sevenmin.offers.web.Offer;
import net.p4p.sevenmin.offers.web.OfferActivity;
import net.p4p.sevenmin.offers.web.OfferResource;
import net.p4p.sevenmin.offers.web.OffersManager;
import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.TutorialActivity;
import net.p4p.sevenmin.viewcontrollers.navigation.MenuItemView;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProPagerActivity;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;
import net.p4p.sevenmin.viewcontrollers.trainer.TrainerListActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsOffersTest {

    private static HttpServer offers;
    /**
     * The offers.base_url value from before the class ran, or null if it was unset, so
     * stopOffersServer can put it back.
     */
    private static String runBaseUrl;
    /**
     * Paths the server was asked for, in arrival order; it is never cleared, so tests read only
     * its last entries.
     */
    private static final List<String> asked = new ArrayList<>();

    /** The offers server: stubs/offers on this machine, named by the app's base URL setting before the app starts. */
    @BeforeClass
    public static void offersServer() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back from getAddress when
        // the property is set below.
        offers = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        offers.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            File file = new File("stubs/offers", exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file answers 404. A length of -1 tells HttpServer that no body follows,
            // which also covers an existing empty file; any other body is sent with its exact
            // length.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        offers.start();
        runBaseUrl = System.getProperty("offers.base_url");
        System.setProperty("offers.base_url", "http://127.0.0.1:" + offers.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopOffersServer() {
        // Restores the property exactly: it is cleared if it was unset before, so the server's
        // address does not outlive the class.
        if (runBaseUrl == null) {
            System.clearProperty("offers.base_url");
        } else {
            System.setProperty("offers.base_url", runBaseUrl);
        }
        offers.stop(0);
    }

    @Before
    public void host() {
        Host.listen();
    }

    @After
    public void stop() {
        // With the log set to null, the logger installed by Host.listen drops further lines,
        // because it only adds while the list is non-null.
        Host.billingLog = null;
    }

    private static String screenName(Object expected) {
        // Waits until the tracker's "&cd" value equals the expected name. If it never does, Host
        // gives up after its step limit and the caller's assertEquals reports the value the
        // tracker actually holds.
        Host.settleUntil(() -> expected.equals(GAManager.getInstance().getDefaultTracker().get("&cd")));
        return GAManager.getInstance().getDefaultTracker().get("&cd");
    }

    @Test
    public void b6EveryScreenReachesTheTracker() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle();
        DrawerLayout drawerLayout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        ViewGroup rows = (ViewGroup) main.findViewById(R.id.menu_container);
        // Each pair is a drawer row type and the screen name it should report. The row is picked
        // by the type's ordinal, so this relies on the menu children being in enum order.
        Object[][] drawer = {{MenuItemView.Type.PROFILE, "Profile"}, {MenuItemView.Type.WORKOUT, "WorkoutsList"},
                {MenuItemView.Type.ACHIEVEMENTS, "AchievementsWorkoutsList"}, {MenuItemView.Type.WEIGHT_TRACKER, "WeightTracker"},
                {MenuItemView.Type.SEVEN_TIPS, "7Tips"}, {MenuItemView.Type.DAILY_MOTIVATION, "Motivation"},
                {MenuItemView.Type.SETTINGS, "Settings"}};
        for (Object[] row : drawer) {
            drawerLayout.openDrawer(main.findViewById(R.id.drawer), false);
            // Opening the drawer reports "Menu" before every tap, so each row's name is checked
            // against a fresh change of the tracked screen.
            assertEquals("Menu", screenName("Menu"));
            rows.getChildAt(((MenuItemView.Type) row[0]).ordinal()).performClick();
            drawerLayout.closeDrawer(main.findViewById(R.id.drawer), false);
            assertEquals(row[1], screenName(row[1]));
        }

        Context app = RuntimeEnvironment.getApplication();
        Object[][] screens = {{ProSingleActivity.class, null, "DownloadPro"}, {ProPagerActivity.class, null, "CTAtoPRO"},
                {PurchaseWorkoutActivity.class, new Intent().putExtra("workoutId", "16059").putExtra("purchaseType", 0), "BuyWorkoutBanner"},
                {PurchaseWorkoutActivity.class, new Intent().putExtra("purchaseType", 1), "RemoveAdsBanner"},
                {AboutActivity.class, null, "About"}, {TrainerListActivity.class, null, "TrainerSelector"},
                {TutorialActivity.class, null, "QuickTutorial"}};
        for (Object[] screen : screens) {
            // Screens with no extras get an empty Intent, and setClass then aims it at the
            // activity. PurchaseWorkoutActivity reports a different screen name for purchaseType 0
            // and 1.
            Intent intent = screen[1] == null ? new Intent() : (Intent) screen[1];
            Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class), intent.setClass(app, (Class<?>) screen[0])).setup();
            assertEquals(screen[2], screenName(screen[2]));
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Offer> offersFetchedAtStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Zero is the default for a missing TIMESTAMP, so the wait ends once the startup fetch has
        // stored a value.
        Host.settleUntil(() -> app.getSharedPreferences(OffersManager.PREFS_NAME, Context.MODE_PRIVATE).getLong("TIMESTAMP", 0) != 0);
        assertEquals(1765800000L, app.getSharedPreferences(OffersManager.PREFS_NAME, Context.MODE_PRIVATE).getLong("TIMESTAMP", 0));
        // allOffers is private; reflection returns the list the OffersManager singleton holds.
        Field all = OffersManager.class.getDeclaredField("allOffers");
        all.setAccessible(true);
        return (List<Offer>) all.get(OffersManager.getInstance());
    }

    @Test
    public void b7WebOffers() throws Exception {
        List<Offer> fetched = offersFetchedAtStart();
        // The last two requests must be the timestamp file followed by the offers file, in that
        // order.
        assertEquals(Arrays.asList("/v_1/offers_timestamp.json", "/v_1/offers.json"), asked.subList(asked.size() - 2, asked.size()));
        assertEquals(2, fetched.size());

        // OfferActivity is expected to load the first offer's index page; the WebView shadow
        // records the last URL loaded.
        Activity offer = Robolectric.buildActivity(OfferActivity.class).setup().get();
        assertEquals("https://dev.offers-site.example/generated/offers/lucky/index.html",
                shadowOf((WebView) offer.findViewById(R.id.offer_web_view)).getLastLoadedUrl());
    }

    /** Each resource's URL and local path follow its scope; a name that leaves the offers folder is refused. */
    @Test
    public void offerResourcesUrlsAndPaths() throws Exception {
        Offer lucky = offersFetchedAtStart().get(0);
        assertEquals("lucky", lucky.getId());
        String base = System.getProperty("offers.base_url");
        // Local copies live in the offers subfolder of the user data folder.
        String folder = UserDataStorage.FOLDER_PATH + File.separator + "offers" + File.separator;
        List<String> pairs = new ArrayList<>();
        for (OfferResource resource : lucky.getResources()) {
            pairs.add(resource.getMissingSourceDestPair().getKey() + " " + resource.getMissingSourceDestPair().getValue());
        }
        // Worked example: a resource of the lucky offer maps to base + lucky/index.html and to
        // folder/lucky/index.html. A common resource is fetched from common_resources/ but stored
        // under common_res.
        assertEquals(Arrays.asList(base + "lucky/index.html " + folder + "lucky" + File.separator + "index.html",
                base + "common_resources/style.css " + folder + "common_res" + File.separator + "style.css"), pairs);

        OfferResource outside = lucky.getResources().get(0);
        // This changes the fetched resource in place, giving it a name with two parent steps.
        outside.setFileName(".." + File.separator + ".." + File.separator + "settings" + File.separator + "1.json");
        try {
            outside.getLocalFilePath();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
