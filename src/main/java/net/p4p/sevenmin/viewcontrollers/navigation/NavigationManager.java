/*
 * Builds the navigation drawer's menu for the hosting activity and turns a menu choice into a
 * screen change. menuPressed records the chosen item type in mType, sets mActionPending and closes
 * the drawer; the drawer toggle's onDrawerClosed callback then passes that type to setFragment.
 * setFragment either swaps the fragment in the container view, starts another activity, or fires
 * an external intent. In builds where the is_pro flag is false, the activity log and trainer items
 * first check the Checkout inventory for a purchase and open the pro pager when none is found. The
 * context must be a MainActivity for setFragment to work, and an ActivityWithCheckout for the
 * constructor.
 */
package net.p4p.sevenmin.viewcontrollers.navigation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.p4p.sevenmin.AboutActivity;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.MainActivity;
import net.p4p.sevenmin.viewcontrollers.TutorialActivity;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementsWorkoutsListFragment;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogFragment;
import net.p4p.sevenmin.viewcontrollers.dailymotivation.MotivationListFragment;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProPagerActivity;
import net.p4p.sevenmin.viewcontrollers.settings.ProfileFragment;
import net.p4p.sevenmin.viewcontrollers.settings.SettingsFragment;
import net.p4p.sevenmin.viewcontrollers.seventips.TipCategoriesFragment;
import net.p4p.sevenmin.viewcontrollers.trainer.TrainerListActivity;
import net.p4p.sevenmin.viewcontrollers.weighttracker.WeightTrackerFragment;
import net.p4p.sevenmin.viewcontrollers.workout.exercises.ExercisesFragment;
import net.p4p.sevenmin.viewcontrollers.workout.list.WorkoutListFragment;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class NavigationManager {
    private static final String TAG = NavigationManager.class.getName();
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_SUBHEADER = 1;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_ADDITIONAL_ITEM = 3;
    private static final int TYPE_SEPARATOR = 4;
    /**
     * The item type chosen in the last menuPressed call; onDrawerClosed passes it to setFragment.
     */
    MenuItemView.Type mType;
    /**
     * Set by menuPressed, read and cleared in onDrawerClosed, so a choice runs once. The
     * fragment-swapping branches of setFragment, including the purchase-confirmed path, clear it too.
     */
    boolean mActionPending = false;
    /**
     * The hosting activity. setFragment casts it to MainActivity and AppCompatActivity, so any
     * other context fails there with a ClassCastException.
     */
    Context mContext;
    private String name;
    private int photo;
    private ArrayList<MenuItemView> menuItems;
    private DrawerLayout mDrawerLayout;
    private View mDrawerView;
    ActionBarDrawerToggle mDrawerToggle;

    /**
     * Requires the activity's layout to contain menu_container, drawer_layout, drawer and
     * tool_bar; each of these lookups is used without a null check.
     */
    public NavigationManager(Context context) {
        mContext = context;
        final ActivityWithCheckout activity = (ActivityWithCheckout)context;
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);
        // Empties the menu container before this manager creates its item views, so no views from
        // an earlier build are left in it.
        menuContainer.removeAllViews();

        // Item views are created in the order of these add calls.
        menuItems = new ArrayList<>();
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.PROFILE));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.WORKOUT));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.EXERCISES));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.ACHIEVEMENTS));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.WEIGHT_TRACKER));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.ACTIVITY_LOG));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.SEVEN_TIPS));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.DAILY_MOTIVATION));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.TRAINER));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.SETTINGS));

        // DOWNLOAD_PRO is added only when the is_pro boolean resource is false. In pro builds the
        // list therefore has one entry fewer and ABOUT directly follows SETTINGS.
        if (!ResourceHelper.getBoolean(R.bool.is_pro)) {
            menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.DOWNLOAD_PRO));
        }
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.ABOUT));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.QUICK_TUTORIAL));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.SUPPORT));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.P4P_FITNESS_VIDEO));
        menuItems.add(new MenuItemView(this, activity, MenuItemView.Type.OTHER_APPS));

        mDrawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        mDrawerView = activity.findViewById(R.id.drawer);
        Toolbar mToolBar = (Toolbar)(activity.findViewById(R.id.tool_bar));
        mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, mToolBar,R.string.open_drawer, R.string.close_drawer) {

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                // The super call sets the toggle to its fully open position. The zero-offset slide
                // call that follows resets it, so the indicator keeps its closed-state drawing
                // while the drawer is open.
                super.onDrawerOpened(drawerView);
                super.onDrawerSlide(drawerView, 0.0f);
                GAManager.trackViewForScreen("Menu", null);
            }


            @Override
            public void onDrawerStateChanged(int newState) {
                // Runs on every drawer state change, whether dragging, settling or idle. Clearing
                // focus in the profile screen whenever the drawer starts to move does the same
                // work as the toolbar click listener below.
                Fragment currentFragment = ((AppCompatActivity)mContext).getSupportFragmentManager().findFragmentById(R.id.container);
                if (currentFragment instanceof ProfileFragment) {
                    ProfileFragment profileFragment = (ProfileFragment)currentFragment;
                    profileFragment.clearAllFocus();
                }
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // The screen change is deferred until the drawer has fully closed, rather than
                // done at tap time. Clearing the flag first keeps a later close, for example after
                // a manual swipe, from repeating the same choice.
                if (mActionPending) {
                    mActionPending = false;
                    setFragment(mType);
                }
            }

            /** Called when a drawer is sliding; the slide offset is always passed on as zero. */
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, 0.0f);
            }
        };

        // Registers the toggle so it receives the open, close, slide and state callbacks defined
        // above. syncState then brings the indicator in line with the drawer's current state.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // Replaces the toggle's drawn indicator with the app's own menu drawable.
        mToolBar.setNavigationIcon(R.drawable.menu);
        // Tapping anywhere on the toolbar clears focus in the profile screen, if that screen is
        // showing.
        mToolBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment currentFragment = ((AppCompatActivity)mContext).getSupportFragmentManager().findFragmentById(R.id.container);
                if (currentFragment instanceof ProfileFragment) {
                    ProfileFragment profileFragment = (ProfileFragment)currentFragment;
                    profileFragment.clearAllFocus();
                }
            }
        });
    }
    /**
     * Example: pressing WORKOUT stores WORKOUT and sets the flag, then closes the drawer; once the
     * drawer settles closed, onDrawerClosed clears the flag and calls setFragment(WORKOUT).
     * Pressing twice before the drawer closes keeps only the second type.
     */
    public void menuPressed(MenuItemView.Type type) {
        mType = type;
        mActionPending = true;
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mDrawerView);
        }
    }

    /**
     * The fragment cases share one pattern: replace whatever is in R.id.container with a new
     * instance, set the upper-cased title, clear mActionPending, and record the type's ordinal as
     * the active fragment id. That id comes from the enum's declaration order, so reordering
     * MenuItemView.Type changes the ids. Cases that start an activity or intent leave the title
     * and active id unchanged.
     */
    public void setFragment(MenuItemView.Type type) {
        final FragmentManager fragmentManager = ((AppCompatActivity)mContext).getSupportFragmentManager();

        final MainActivity activity = (MainActivity)mContext;

        switch (type) {
            case PROFILE:
                Fragment fragment = new ProfileFragment();
                // commitAllowingStateLoss lets the transaction go through even after the activity
                // has saved its state. The asynchronous inventory callbacks below can fire at such
                // a time, but the change may then be lost if the activity is restored.
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                activity.setTitle(mContext.getResources().getString(R.string.your_profile).toUpperCase());
                mActionPending = false;
                activity.setActiveFragmentId(type.ordinal());
                break;
            case WORKOUT:
                fragment = new WorkoutListFragment();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                activity.setTitle(mContext.getResources().getString(R.string.workouts).toUpperCase());
                mActionPending = false;
                activity.setActiveFragmentId(type.ordinal());
                break;
            case EXERCISES:
                fragment = new ExercisesFragment();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                activity.setTitle(mContext.getResources().getString(R.string.exercises).toUpperCase());
                mActionPending = false;
                activity.setActiveFragmentId(type.ordinal());
                break;
            case ACHIEVEMENTS:
                fragment = new AchievementsWorkoutsListFragment();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                activity.setTitle(mContext.getResources().getString(R.string.achievements).toUpperCase());
                mActionPending = false;
                activity.setActiveFragmentId(type.ordinal());
                break;
            case WEIGHT_TRACKER:
                fragment = new WeightTrackerFragment();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                activity.setTitle(mContext.getResources().getString(R.string.weight_tracker).toUpperCase());
                mActionPending = false;
                activity.setActiveFragmentId(type.ordinal());
                break;
            case ACTIVITY_LOG:
                if (ResourceHelper.getBoolean(R.bool.is_pro)) {
                    fragment = new ActivityLogFragment();
                    fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                    activity.setTitle(mContext.getResources().getString(R.string.activity_log).toUpperCase());
                    mActionPending = false;
                    activity.setActiveFragmentId(type.ordinal());
                }
                else {
                    // The fragment is created before the inventory loads and is declared final so
                    // the listener can use it.
                    final Fragment finalFragment = new ActivityLogFragment();
                    // The inventory loads asynchronously, so the swap may happen well after the
                    // drawer closed.
                    activity.getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {

                        @Override
                        public void onLoaded(Inventory.Products products) {
                            // Only the "inapp" product is examined. The first SKU found in the
                            // PURCHASED state with a non-null token unlocks the screen and returns
                            // at once, so one qualifying purchase is enough.
                            Inventory.Product product = products.get("inapp");
                            for (Sku sku : product.getSkus()) {
                                Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                                if (purchase != null) {
                                    if (purchase.token != null) {
                                        fragmentManager.beginTransaction().replace(R.id.container, finalFragment).commitAllowingStateLoss();
                                        activity.setTitle(mContext.getResources().getString(R.string.activity_log).toUpperCase());
                                        mActionPending = false;
                                        activity.setActiveFragmentId(MenuItemView.Type.ACTIVITY_LOG.ordinal());
                                        return;
                                    }
                                }
                            }
                            // Reached when no purchased SKU has a token. The pro pager then opens
                            // at page 0 and the current screen stays as it was.
                            launchProPagerActivity(0);
                        }
                    });
                }
                break;
            case SEVEN_TIPS:
                fragment = new TipCategoriesFragment();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                activity.setTitle(mContext.getResources().getString(R.string.seven_tips).toUpperCase());
                mActionPending = false;
                activity.setActiveFragmentId(type.ordinal());
                break;
            case DAILY_MOTIVATION:
                fragment = new MotivationListFragment();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                activity.setTitle(mContext.getResources().getString(R.string.daily_motivation).toUpperCase());
                mActionPending = false;
                activity.setActiveFragmentId(type.ordinal());
                break;
            case TRAINER:

                // In pro builds the trainer list opens directly. Otherwise the same purchase check
                // as for the activity log applies, but a success starts TrainerListActivity
                // instead of swapping a fragment.
                if (ResourceHelper.getBoolean(R.bool.is_pro)) {
                    Intent trainerIntent = new Intent(mContext, TrainerListActivity.class);
                    mContext.startActivity(trainerIntent);
                }
                else {
                    activity.getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {

                        @Override
                        public void onLoaded(Inventory.Products products) {
                            Inventory.Product product = products.get("inapp");
                            for (Sku sku : product.getSkus()) {
                                Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                                if (purchase != null) {
                                    if (purchase.token != null) {
                                        Intent trainerIntent = new Intent(mContext, TrainerListActivity.class);
                                        mContext.startActivity(trainerIntent);
                                        return;
                                    }
                                }
                            }
                            // Without a qualifying purchase, the pro pager opens at page 3 instead
                            // of page 0.
                            launchProPagerActivity(3);
                        }
                    });
                }
                break;
            case SETTINGS:
                fragment = new SettingsFragment();
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
                activity.setTitle(mContext.getResources().getString(R.string.settings).toUpperCase());
                mActionPending = false;
                activity.setActiveFragmentId(type.ordinal());
                break;
            case DOWNLOAD_PRO:
                ((MainActivity)mContext).getProver();
                break;
            case ABOUT:
                Intent about = new Intent(mContext, AboutActivity.class);
                mContext.startActivity(about);
                break;
            case QUICK_TUTORIAL:
                Intent intro = new Intent(mContext, TutorialActivity.class);
                mContext.startActivity(intro);
                break;
            case SUPPORT:
                // ACTION_SENDTO with a mailto URI offers only apps that handle mailto links.
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app.example"));
                // The subject is built as "<app name> v<fixed version string>(<language key>)
                // [Android]". With language key "en", for example, it ends in "(en) [Android]".
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("%s v%s(%s) [Android]", ResourceHelper.getString(R.string.app_name), "1.4.7", LanguageManager.getLangKey()));
                // A chooser titled with the upper-cased support_and_feedback string lets the user
                // pick the mail app.
                mContext.startActivity(Intent.createChooser(emailIntent, ResourceHelper.getString(R.string.support_and_feedback).toUpperCase()));
                break;
            case P4P_FITNESS_VIDEO:
                Intent youTubeIntent = new Intent(Intent.ACTION_VIEW);
                // The address comes from the currently selected language, so each language can
                // point to its own video page.
                youTubeIntent.setData(Uri.parse(LanguageManager.getInstance().getSelectedLanguage().getYouTubeUrl()));
                mContext.startActivity(youTubeIntent);
                break;
            case OTHER_APPS:
                Intent ownApps = new Intent(Intent.ACTION_VIEW);
                final String publisher = ResourceHelper.getString(R.string.publisher);
                try {
                    final String uri = ResourceHelper.getString(R.string.play_uri);
                    // play_uri is a format pattern that takes the publisher string as its single
                    // argument.
                    ownApps.setData(Uri.parse(String.format(uri, publisher)));
                    mContext.startActivity(ownApps);
                }
                catch (ActivityNotFoundException ex) {
                    final String uri = ResourceHelper.getString(R.string.play_browser_uri);
                    ownApps.setData(Uri.parse(String.format(uri, publisher)));
                    mContext.startActivity(ownApps);
                }
                break;
        }
    }

    /**
     * Opens the pro pager at page index.
     */
    private void launchProPagerActivity(int index) {
        Intent intent = new Intent(mContext, ProPagerActivity.class);
        // The page index goes in the CURRENT_PAGE extra. Callers in this class pass 0 from the
        // activity log check and 3 from the trainer check.
        intent.putExtra(ProPagerActivity.CURRENT_PAGE, index);
        mContext.startActivity(intent);
    }


}
