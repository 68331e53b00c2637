/*
 * Builds one row of the side navigation menu for each instance. The constructor dispatches on the
 * requested Type to an init method. That method inflates a layout straight into the activity's
 * menu_container, takes the newly appended child as the row, fills its title or profile data, and
 * wires a click listener that reports the Type to the shared NavigationManager. Because rows are
 * appended, the order of constructor calls fixes the menu order. The activity-log, trainer and
 * download-pro rows also load the Checkout inventory asynchronously, then lock, unlock or remove
 * themselves depending on whether a purchased in-app product exists.
 */
package net.p4p.sevenmin.viewcontrollers.navigation;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;

import javax.annotation.Nonnull;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.p4pmodel.Trainer;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class MenuItemView extends View {
    private static final String TAG = MenuItemView.class.getName();

    /**
     * Records which row this instance built, so code holding the instance can tell the rows apart
     * after construction.
     */
    public final Type mType;

    /**
     * Each constant selects exactly one init method in the constructor's switch. The same constant
     * is passed back to NavigationManager.menuPressed when its row is tapped.
     */
    public enum Type {
        PROFILE,
        WORKOUT,
        EXERCISES,
        ACHIEVEMENTS,
        WEIGHT_TRACKER,
        ACTIVITY_LOG,
        SEVEN_TIPS,
        DAILY_MOTIVATION,
        TRAINER,
        SETTINGS,
        DOWNLOAD_PRO,
        ABOUT,
        QUICK_TUTORIAL,
        SUPPORT,
        P4P_FITNESS_VIDEO,
        OTHER_APPS
    }

    /**
     * Receives every row click. Each anonymous listener reads this field through the enclosing
     * instance at click time, not at construction time.
     */
    NavigationManager navigationManager;

    /**
     * The activity must contain R.id.menu_container. For ACTIVITY_LOG on a non-pro build, and for
     * TRAINER and DOWNLOAD_PRO in any build, it must also be an ActivityWithCheckout, or the cast
     * inside the init method throws ClassCastException.
     */
    public MenuItemView(NavigationManager navigationManager, Activity activity, Type type) {
        // The view itself is created on App.baseContext, while the rows are inflated with the
        // activity passed in. The rows live in the activity's container, not inside this view.
        super(App.baseContext);

        mType = type;
        this.navigationManager = navigationManager;

        // There is no default branch, so a Type constant added without a matching case would
        // silently build no row. All sixteen current constants have a case.
        switch (type) {
            case PROFILE:
                initProfile(activity);
                break;
            case WORKOUT:
                initWorkout(activity);
                break;
            case EXERCISES:
                initExercises(activity);
                break;
            case ACHIEVEMENTS:
                initAchievements(activity);
                break;
            case WEIGHT_TRACKER:
                initWeightTracker(activity);
                break;
            case ACTIVITY_LOG:
                initActivityLog(activity);
                break;
            case SEVEN_TIPS:
                initSevenTips(activity);
                break;
            case DAILY_MOTIVATION:
                initDailyActivity(activity);
                break;
            case TRAINER:
                initTrainer(activity);
                break;
            case SETTINGS:
                initSettings(activity);
                break;
            case DOWNLOAD_PRO:
                initDownloadPro(activity);
                break;
            case ABOUT:
                initAbout(activity);
                break;
            case QUICK_TUTORIAL:
                initTutorial(activity);
                break;
            case SUPPORT:
                initSupport(activity);
                break;
            case P4P_FITNESS_VIDEO:
                initFitnessVideo(activity);
                break;
            case OTHER_APPS:
                initOtherApps(activity);
                break;
        }
    }

    /**
     * Builds the profile header, with the user's photo and name from the default user's settings.
     */
    private void initProfile(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        // View.inflate with a non-null root attaches the inflated layout to menuContainer. The new
        // row is therefore the container's last child, which the next line relies on.
        inflate(activity, R.layout.navigation_profile, menuContainer);

        // For example, if the container already held three rows, the new profile row is at index
        // 3, because getChildCount() is now 4 and 4 - 1 = 3.
        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        int imageId = ResourceHelper.getResourceId("placeholder_profile", "drawable");

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 4;

        ImageView photo = ((ImageView) itemView.findViewById(R.id.circle_view));
        TextView name = (TextView) itemView.findViewById(R.id.profile_menu_name);

        UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        // An empty path means no custom photo, so the drawable placeholder is loaded. A non-empty
        // path whose file has been deleted also falls back to the placeholder.
        String filePath = userSettings.getImagePath();
        if (filePath.equals(""))
            Glide.with(activity).load(imageId).into(photo);

        else {

            File file = new File(filePath);
            if (file.exists())

                Glide.with(activity).load(file).into(photo);
            else
                Glide.with(activity).load(imageId).into(photo);
        }
        String nameString = userSettings.getName();
        // Comparing from the literal side means a null name is not dereferenced here. Only an
        // empty name gets the generic R.string.name label.
        if ("".equals(nameString)) {
            name.setText(R.string.name);
        } else {
            name.setText(nameString);
        }

        // Tapping anywhere on the inflated profile layout reports PROFILE.
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.PROFILE);
            }
        });
    }

    /**
     * Uses the plain-row pattern that most init methods repeat: inflate navigation_item, take the
     * last child, set an upper-cased title from resources, and forward clicks to menuPressed with
     * the row's own Type.
     */
    private void initWorkout(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        // toUpperCase() without arguments uses the device's default locale, so the casing of the
        // title follows that locale.
        title.setText(ResourceHelper.getString(R.string.workout).toUpperCase());


        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.WORKOUT);
            }
        });
    }

    private void initExercises(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.exercises).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.EXERCISES);
            }
        });
    }

    private void initAchievements(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.achievements).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.ACHIEVEMENTS);
            }
        });
    }

    private void initWeightTracker(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.weight_tracker).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.WEIGHT_TRACKER);
            }
        });
    }

    /**
     * A plain row plus a lock icon that appears only on non-pro builds once the inventory shows no
     * purchased in-app item.
     */
    private void initActivityLog(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.activity_log).toUpperCase());

        final ImageView proImage = ((ImageView) itemView.findViewById(R.id.pro_image));
        // The icon starts hidden so that it never shows on pro builds and does not appear before
        // the asynchronous inventory answer arrives.
        proImage.setVisibility(GONE);
        Glide.with(activity).load(R.drawable.locked_icon).into(proImage);

        // Pro builds skip the inventory load entirely, so their icon stays GONE.
        if (!ResourceHelper.getBoolean(R.bool.is_pro)) {
            ((ActivityWithCheckout) activity).getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
                @Override
                public void onLoaded(@Nonnull Inventory.Products products) {
                    // Only IN_APP products are checked. Subscriptions and other product types do
                    // not unlock this row.
                    Inventory.Product product = products.get(ProductTypes.IN_APP);
                    // One SKU in PURCHASED state with a non-null token is enough to unlock. For
                    // example, with two SKUs where only the second is purchased, the loop reaches
                    // the second, hides the icon and returns.
                    for (Sku sku : product.getSkus()) {
                        Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                        if (purchase != null && purchase.token != null) {
                            proImage.setVisibility(GONE);
                            return;
                        }
                    }
                    // Reached when no SKU qualifies, including when the product lists no SKUs at
                    // all.
                    proImage.setVisibility(VISIBLE);
                }
            });
        }

        // The click is forwarded whether or not the row is locked. Any gating on tap is left to
        // NavigationManager.
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.ACTIVITY_LOG);
            }
        });
    }

    private void initSevenTips(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.seven_tips).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.SEVEN_TIPS);
            }
        });
    }

    private void initDailyActivity(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.daily_motivation).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.DAILY_MOTIVATION);
            }
        });
    }

    /**
     * Shows the chosen trainer's name next to the title, and locks the row on non-pro builds
     * without a purchase. Unlike the activity log, it always loads the inventory and tests the pro
     * flag inside the listener.
     */
    private void initTrainer(final Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        // Declared final so the anonymous inventory listener can read it.
        final boolean isPro = ResourceHelper.getBoolean(R.bool.is_pro);

        inflate(activity, R.layout.navigation_trainer, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.trainer).toUpperCase());

        final TextView trainerName = (TextView) itemView.findViewById(R.id.value_text);
        String trainerId = UserSettingsManager.getSettingsForDefaultUser().getTrainerId();
        // A null trainer id falls back to "1" before the name lookup.
        if (trainerId == null) {
            trainerId = "1";
        }
        // The name is set right away, but whether it is visible is decided only when the inventory
        // finishes loading.
        trainerName.setText(Trainer.getTrainerNameFromId(trainerId));

        final ImageView proImage = ((ImageView) itemView.findViewById(R.id.pro_image));
        Glide.with(activity).load(R.drawable.locked_icon).into(proImage);

        final View arrowRight = itemView.findViewById(R.id.arrow_right);

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.TRAINER);
            }
        });

        ((ActivityWithCheckout) activity).getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
            @Override
            public void onLoaded(@Nonnull Inventory.Products products) {
                Inventory.Product product = products.get(ProductTypes.IN_APP);
                for (Sku sku : product.getSkus()) {
                    Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    // Because && binds tighter than ||, this reads as isPro || (purchase != null
                    // && purchase.token != null). A pro build therefore unlocks at the first SKU
                    // iterated.
                    if (isPro || purchase != null && purchase.token != null) {
                        proImage.setVisibility(GONE);
                        // Unlocking shows both the trainer name and the arrow, so the row looks
                        // like a navigable setting.
                        trainerName.setVisibility(View.VISIBLE);
                        arrowRight.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                // In the locked state the name and arrow become INVISIBLE rather than GONE. They
                // keep their layout space, so the row keeps the same width and alignment.
                proImage.setVisibility(VISIBLE);
                trainerName.setVisibility(View.INVISIBLE);
                arrowRight.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void initSettings(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.settings).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.SETTINGS);
            }
        });
    }

    /**
     * An upsell row that removes itself from the menu once any IN_APP SKU is found purchased. It
     * does not check the pro build flag.
     */
    private void initDownloadPro(Activity activity) {
        // Declared final so the inventory listener can remove the row from this container later.
        final ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_download_pro, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.unlock_full_version).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.DOWNLOAD_PRO);
            }
        });

        ((ActivityWithCheckout) activity).getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
            @Override
            public void onLoaded(@Nonnull Inventory.Products products) {
                Inventory.Product product = products.get(ProductTypes.IN_APP);
                for (Sku sku : product.getSkus()) {
                    Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    if (purchase != null && purchase.token != null) {
                        // The row is removed from the container, but the listener set earlier
                        // stays on the detached view. NavigationManager keeps no reference to the
                        // row through this code.
                        menuContainer.removeView(itemView);
                        // Stops after the first purchase, so removeView runs at most once even
                        // when several SKUs are purchased.
                        break;
                    }
                }
            }
        });
    }

    /**
     * Starts the secondary section of the menu: a spacer layout followed by the first
     * additional-style row.
     */
    private void initAbout(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        // The spacer must be inflated before the row. Otherwise the last-child lookup below would
        // pick up the spacer and set the title and listener on it.
        inflate(activity, R.layout.navigation_space, menuContainer);
        inflate(activity, R.layout.navigation_additional_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.about_7_minutes_workout).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.ABOUT);
            }
        });
    }

    /**
     * Additional-style rows like this one use navigation_additional_item. They rely on the same
     * last-child lookup as the main rows, so they appear in the order they are constructed after
     * ABOUT.
     */
    private void initTutorial(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_additional_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.quick_tutorial).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.QUICK_TUTORIAL);
            }
        });
    }

    /**
     * Same additional-row pattern. Only the title string and the Type reported on click differ.
     */
    private void initSupport(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_additional_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.support_and_feedback).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.SUPPORT);
            }
        });
    }

    /**
     * Same additional-row pattern, titled from R.string.p4p_fitness_video and reporting
     * P4P_FITNESS_VIDEO.
     */
    private void initFitnessVideo(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_additional_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.p4p_fitness_video).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.P4P_FITNESS_VIDEO);
            }
        });
    }

    /**
     * The last additional-row variant. Its title comes from R.string.other_apps_from_p4p, and taps
     * report OTHER_APPS to the navigation manager.
     */
    private void initOtherApps(Activity activity) {
        ViewGroup menuContainer = (ViewGroup) activity.findViewById(R.id.menu_container);

        inflate(activity, R.layout.navigation_additional_item, menuContainer);

        final View itemView = menuContainer.getChildAt(menuContainer.getChildCount() - 1);

        TextView title = (TextView) itemView.findViewById(R.id.row_text);
        title.setText(ResourceHelper.getString(R.string.other_apps_from_p4p).toUpperCase());

        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationManager.menuPressed(Type.OTHER_APPS);
            }
        });
    }
}
