/*
 * Hosts the main screen of the app. onCreate cancels any pending motivation reminders, applies the
 * selected language and the portrait lock, styles the toolbar and restores which menu section is
 * active. onResume then shows that section through NavigationManager, and onDestroy schedules the
 * reminders again. The purchase flow is registered in onCreate under REQUEST_CODE and reused by
 * getProver, and a successful purchase redraws the active section. onActivityResult saves and
 * displays a picked profile image, and hands other request codes to the app's login clients.
 */
package net.p4p.sevenmin.viewcontrollers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.intentsoftware.addapptr.AATKit;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.NotificationAlarm;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.navigation.MenuItemView;
import net.p4p.sevenmin.viewcontrollers.navigation.NavigationManager;
import net.p4p.sevenmin.viewcontrollers.settings.NotificationService;
import net.p4p.sevenmin.viewcontrollers.settings.NotificationSettingsActivity;

import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.Sku;

public class MainActivity extends ActivityWithCheckout
{
	/**
	 * Key of the purchase flow created in onCreate; getProver looks the flow up by the same value,
	 * so both must stay equal.
	 */
	private static int REQUEST_CODE = 2904;
	/**
	 * onActivityResult matches this value to treat a result as a picked image.
	 */
	public static final int LOAD_IMAGE_RESULTS = 100;

	private static final String TAG = MainActivity.class.getName();
	/**
	 * Ordinal into MenuItemView.Type of the section to show. It must stay within the bounds of
	 * values(), or onResume and purchase success throw. It is saved in onSaveInstanceState and
	 * restored in onCreate.
	 */
	private int activeFragmentId = 1;
	private static final String ACTIVE_FRAGMENT_ID = "ActiveFragmentId";

	/**
	 * Only records the ordinal and does not switch the screen. The new section appears on the next
	 * onResume or purchase success, and it survives recreation through the saved state.
	 */
	public void setActiveFragmentId(int activeFragmentId)
	{
		this.activeFragmentId = activeFragmentId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//Lazy notifications
		disableLazyNotifications();//Disable lazy notification because we enable it again in onDestroy()

		// The listener reads activeFragmentId only when a purchase succeeds, so it sees the value
		// restored further down in onCreate. Errors are ignored, and the current screen stays as
		// it is.
		checkout.createPurchaseFlow(REQUEST_CODE, new RequestListener<Purchase>()
		{
			@Override
			public void onSuccess(Purchase result)
			{
				NavigationManager navigationManager = new NavigationManager(MainActivity.this);
				navigationManager.setFragment(MenuItemView.Type.values()[activeFragmentId]);
			}

			@Override
			public void onError(int response, Exception e)
			{
			}
		});

		// Phones are locked to portrait, while tablets keep free rotation.
		if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		Resources resources = this.getResources();
		Configuration config = resources.getConfiguration();
		// The locale is replaced before setContentView, so the layout inflates with strings in the
		// selected language. Moving this below the inflation would leave the first screen in the
		// system language.
		config.locale = new Locale(LanguageManager.getInstance().getSelectedLanguage().getSystemName());
		resources.updateConfiguration(config, null);

		this.setContentView(R.layout.activity_main);
		Toolbar mToolBar = (Toolbar)this.findViewById(R.id.tool_bar);
        this.setSupportActionBar(mToolBar);

		TextView titleTextView = null;
		try {
			// Toolbar has no public accessor for its title view, so the private field is read by
			// reflection. If the field is missing or inaccessible, the exception is swallowed and
			// the title keeps its default font.
			Field f = mToolBar.getClass().getDeclaredField("mTitleTextView");
			f.setAccessible(true);
			titleTextView = (TextView) f.get(mToolBar);
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		}
		if (titleTextView != null) {
			Typeface font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
			titleTextView.setTypeface(font);
		}


		//Retrieve state
		if (savedInstanceState == null)
		{
			// A fresh start always opens the section with ordinal 1.
			activeFragmentId = 1;
		}
		else
		{
			// getInt gives 0 when the key is absent.
			activeFragmentId = savedInstanceState.getInt(ACTIVE_FRAGMENT_ID);
		}
		//AdAppTr
		InterstitialManager.getInstance().showOguryAdWithGoogleBackfill(this);
		// Restarts the countdown right after the interstitial request, so the next ad is timed
		// from app start.
		InterstitialManager.getInstance().restartAdCountdown();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Resume and pause calls are paired. Auto-reload of both placements runs only while this
		// activity is in the foreground.
		AATKit.onActivityResume(this);
		AATKit.startPlacementAutoReload(((App) getApplication()).getImagePlacementId());
		AATKit.startPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
		NavigationManager navigationManager = new NavigationManager(MainActivity.this);
		// Runs on every resume, so the active section is rebuilt after recreation and after
		// returning from another activity.
		navigationManager.setFragment(MenuItemView.Type.values()[activeFragmentId]);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AATKit.stopPlacementAutoReload(((App) getApplication()).getImagePlacementId());
		AATKit.stopPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
		AATKit.onActivityPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle)
	{
		// The ordinal is written before super, so it is in the bundle the framework keeps.
		bundle.putInt(ACTIVE_FRAGMENT_ID, activeFragmentId);
		super.onSaveInstanceState(bundle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Reminders are scheduled only when the activity is destroyed. This mirrors the cancel in
		// onCreate, so they fire only while the app is not open.
		enableLazyNotifications();
	}

	/**
	 * Resolves a content URI to the path in the DATA column. Expects the query to return at least
	 * one row; a provider without that column gives null.
	 */
	public String getRealPathFromURI(Uri contentUri)
	{
		Cursor cursor = this.getContentResolver().query(contentUri, null, null, null, null);
		cursor.moveToFirst();
		int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
		// getColumnIndex returns -1 for a missing column, which becomes a null path.
		String path = idx < 0 ? null : cursor.getString(idx);
		cursor.close();
		return path;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// The picked path is saved to settings first (a pick with no path keeps the old one). The
		// images are reloaded only if the file exists and the views are in the current layout.
		if (requestCode == LOAD_IMAGE_RESULTS && resultCode == RESULT_OK && null != data)
		{
			Uri pickedImage = data.getData();
			String uriString = getRealPathFromURI(pickedImage);
			// A null path ends here, before settings or views are touched.
			if (uriString == null) return;
			UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
			userSettings.setImagePath(uriString);
			// Read-modify-write of the stored settings: only the image path changes.
			UserSettingsManager.setSettingsForDefaultUser(userSettings);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 4;
			File file = new File(uriString);
			CircleImageView drawerImage = (CircleImageView)this.findViewById(R.id.image_picker);
			CircleImageView menuImage = (CircleImageView)this.findViewById(R.id.circle_view);

			if (file.exists())
			{
				if (drawerImage != null)
				{
					Glide.with(this).load(file).into(drawerImage);
				}
				if (menuImage != null)
				{
					Glide.with(this).load(file).into(menuImage);
				}
			}
		}
		else if (requestCode == 140)
		{
			((App) getApplication()).getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == 64206)
		{
			((App) getApplication()).getFacebookCallbackManager().onActivityResult(requestCode, resultCode, data);
		}
	}

	private void enableLazyNotifications()
	{
		UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
		// The motivation alarm belongs to the currently selected workout, so switching workouts
		// changes which slots are scheduled.
		NotificationAlarm lazyAlarm = userSettings.getAlarm(userSettings.getSelectedWorkout(), NotificationSettingsActivity.TYPE.MOTIVATION);
		//choose three closest notifications
		for (int i = 0; i < 3; i++)
		{
			// A slot is scheduled only when the alarm as a whole is active and that slot is
			// checked. Unchecked slots are skipped, not cancelled, because onCreate already
			// cancelled all three.
			if (lazyAlarm.isActive() && lazyAlarm.isChecked(i))
			{
				Calendar calendar = Calendar.getInstance();

				//schedule notification
				Intent intent = new Intent(this, NotificationService.class);
				intent.putExtra("notificationType", NotificationSettingsActivity.TYPE.MOTIVATION.ordinal());
				AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				// Concatenates the ordinal with the slot, so an ordinal of 2 gives 20, 21 and 22. It
				// must equal the id in disableLazyNotifications, because a PendingIntent matches on
				// request code and intent but not on extras.
				int id = Integer.parseInt(String.valueOf(NotificationSettingsActivity.TYPE.MOTIVATION.ordinal()) + String.valueOf(i));
				// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same id and intent
				// before this one is created.
				PendingIntent pintent = PendingIntent.getService(App.baseContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				// getTime is minutes since midnight: 450 gives 7 hours and 30 minutes. Seconds and
				// milliseconds keep the current values.
				calendar.set(Calendar.HOUR_OF_DAY, lazyAlarm.getTime() / 60);
				calendar.set(Calendar.MINUTE, lazyAlarm.getTime() % 60);
				// Slot i fires 2i+1 days from today, so slots 0, 1 and 2 land on days 1, 3 and 5.
				calendar.add(Calendar.DATE, i * 2 + 1);
				// RTC_WAKEUP is wall-clock time and wakes the device, with one delivery per alarm.
				alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
			}
		}
	}

	private void disableLazyNotifications()
	{
		UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
		NotificationAlarm lazyAlarm = userSettings.getAlarm(userSettings.getSelectedWorkout(), NotificationSettingsActivity.TYPE.MOTIVATION);
		// All three slots are cancelled whatever their checked state, so slots turned off since
		// they were scheduled are cleared as well.
		for (int i = 0; i < 3; i++)
		{
			Calendar calendar = Calendar.getInstance();

			//cancel notification
			Intent intent = new Intent(this, NotificationService.class);
			intent.putExtra("notificationType", NotificationSettingsActivity.TYPE.MOTIVATION.ordinal());
			AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			int id = Integer.parseInt(String.valueOf(NotificationSettingsActivity.TYPE.MOTIVATION.ordinal()) + String.valueOf(i));
			PendingIntent pintent = PendingIntent.getService(App.baseContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Cancellation matches on the same service intent and id that enableLazyNotifications
			// used, so the extra put above does not affect the match.
			alarm.cancel(pintent);
		}
	}

	/**
	 * Starts a purchase of the SKU with id "prover", matched without regard to case, unless the
	 * inventory already holds it as purchased with a token. Nothing happens if in-app products are
	 * unsupported or the SKU is not listed. A completed purchase reaches the onSuccess listener
	 * registered in onCreate.
	 */
	public void getProver()
	{
		getCheckout().loadInventory().whenLoaded(new Inventory.Listener()
		{
			@Override
			public void onLoaded(Inventory.Products products)
			{
				final Inventory.Product product = products.get(ProductTypes.IN_APP);
				if (!product.supported)
				{
					return;
				}

				for (final Sku sku : product.getSkus())
				{
					if (sku.id.equalsIgnoreCase("prover"))
					{
						final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
						if (purchase != null && purchase.token != null)
						{
							return;
						}
						getCheckout().whenReady(new Checkout.ListenerAdapter()
						{
							@Override
							public void onReady(@NonNull BillingRequests requests)
							{
								// The null payload means no developer payload is attached, and the
								// result goes to the flow registered under REQUEST_CODE.
								requests.purchase(sku, null, getCheckout().getPurchaseFlow(REQUEST_CODE));
							}
						});
						return;
					}
				}
			}
		});
	}
}
