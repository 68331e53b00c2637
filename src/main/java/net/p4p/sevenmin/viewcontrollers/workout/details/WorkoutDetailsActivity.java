/*
 * Hosts the workout details screen. It reads the workout id from the launching intent, applies the
 * user's chosen language as the locale, sets up the toolbar with a back arrow and a custom title
 * font, and passes the id to the embedded WorkoutDetailsFragment. The edit icon opens
 * WorkoutEditActivity directly in a pro build. Otherwise it loads the Checkout inventory and opens
 * the editor only if an in-app SKU is purchased, and shows ProSingleActivity if not. onResume and
 * onPause start and stop auto-reload of the image and video ad placements in mirrored order.
 */
package net.p4p.sevenmin.viewcontrollers.workout.details;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.intentsoftware.addapptr.AATKit;

import java.lang.reflect.Field;
import java.util.Locale;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.utils.ActivityWithRealm;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;
import net.p4p.sevenmin.viewcontrollers.workout.edit.WorkoutEditActivity;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

public class WorkoutDetailsActivity extends ActivityWithRealm {

    private static final String TAG = WorkoutDetailsActivity.class.getName();
    String workoutId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets may rotate.
        if (!ResourceHelper.getBoolean(R.bool.is_tablet))
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Resources resources = getResources();

        // Change locale of this app.
        Configuration config = resources.getConfiguration();
        // The locale is applied before setContentView, so the inflated layout and its strings use
        // the selected language.
        config.locale = new Locale(LanguageManager.getInstance().getSelectedLanguage().getSystemName());
        resources.updateConfiguration(config, null);

        Bundle bundle = this.getIntent().getExtras();

        if (bundle != null) {
            // Without extras the id stays null and is passed on as null to the fragment and to the
            // editor.
            this.workoutId = bundle.getString(WorkoutDetailsFragment.WORKOUT_ID, null);
        }

        this.setContentView(R.layout.activity_workout_details);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.tool_bar);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.arrow_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Reach the toolbar's private title view to apply a custom font.
        TextView titleTextView = null;

        try {
            // Reads the toolbar's private title view by its field name; if the field is absent the
            // exceptions are swallowed and the title keeps its default font.
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            titleTextView = (TextView) f.get(toolbar);

        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }

        if (titleTextView != null) {
            Typeface font = Typeface.createFromAsset(this.getAssets(), "fonts/OpenSans-Regular.ttf");
            titleTextView.setTypeface(font);
        }

        this.setTitle(R.string.workout);

        ImageView editImage = (ImageView) this.findViewById(R.id.edit_image);
        
        editImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ResourceHelper.getBoolean(R.bool.is_pro)){
					Intent intent = new Intent(WorkoutDetailsActivity.this, WorkoutEditActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString(WorkoutDetailsFragment.WORKOUT_ID, workoutId);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {

					// The inventory loads asynchronously, so the editor or the pro screen opens
					// only once the listener runs.
					getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
						@Override
						public void onLoaded(Inventory.Products products) {
							boolean purchased = false;
							// Scans every SKU of the "inapp" product; the first one found
							// purchased with a token opens the editor and ends the scan.
							final Inventory.Product product = products.get("inapp");
							for (Sku sku : product.getSkus()) {

								Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);

								if (purchase != null && purchase.token != null) {
									purchased = true;
									Intent intent = new Intent(WorkoutDetailsActivity.this, WorkoutEditActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString(WorkoutDetailsFragment.WORKOUT_ID, workoutId);
									intent.putExtras(bundle);
									startActivity(intent);
									return;
								}
							}

							if (!purchased) {

								// No purchased SKU was found, so the user is sent to the pro
								// purchase screen instead.
								Intent intent = new Intent(WorkoutDetailsActivity.this, ProSingleActivity.class);

								startActivity(intent);

							}
						}
					});


				}
			}
		});

        // The fragment is declared in the layout, so it exists once setContentView has run.
        WorkoutDetailsFragment woDetailsFragment = (WorkoutDetailsFragment) this.getSupportFragmentManager().findFragmentById(R.id.workout_details_fragment);
        woDetailsFragment.setWorkoutId(this.workoutId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Auto-reload starts only after AATKit learns the activity resumed; onPause stops
        // reloading first and reports the pause last.
        AATKit.onActivityResume(this);
        AATKit.startPlacementAutoReload(((App)this.getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App)this.getApplication()).getVideoPlacementId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        AATKit.stopPlacementAutoReload(((App)this.getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App)this.getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }

    public String getWorkoutId() {
        return this.workoutId;
    }

}
