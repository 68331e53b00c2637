/*
 * Runs a five-page onboarding pager with dot indicators and a skip/done button. onPageSelected
 * keeps the dots, the button label and currentPage in step, and currentPage is saved across
 * recreation. On a first run, the quit button asks for storage permission, and
 * onRequestPermissionsResult marks the tutorial as shown only when it is granted, then opens
 * MainActivity either way. If the tutorial was already shown, both quit and "get started" simply
 * finish. TutorialPageFragment builds each page from resources numbered by its index.
 */
package net.p4p.sevenmin.viewcontrollers;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.intentsoftware.addapptr.AATKit;

import java.util.ArrayList;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.utils.ResourceHelper;

public class TutorialActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener
{
	ViewGroup progressDotsGroup;
	TextView quitButton;
	ViewPager mViewPager;
	TutorialPagerAdapter mTutorialPagerAdapter;
	/**
	 * Index i holds the view with id dot_(i+1).
	 */
	ArrayList<ImageView> progress_dots = new ArrayList<ImageView>();
	/**
	 * The selected page. onPageSelected reads the old value to clear its dot before storing the
	 * new one.
	 */
	int currentPage;
	private static final String CURRENT_PAGE = "currentPage";
	/**
	 * Must match the count of dot_ ids and of the tutorial_image_, tutorial_title_ and
	 * tutorial_details_ resources numbered 1 to 5.
	 */
	public static final int PAGES_COUNT = 5;

	//flag for first start of the app
	public static final String INITIAL_START = "initialStart";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_tutorial);
		Toolbar toolbar = (Toolbar) findViewById(R.id.bar);
		setSupportActionBar(toolbar);
		// An empty title keeps the toolbar free of text.
		setTitle("");

		for(int i=0; i<PAGES_COUNT; i++)
		{
			// Ids are found by name, dot_1 to dot_5.
			int resId = ResourceHelper.getResourceId("dot_" + (i + 1), "id");
			progress_dots.add((ImageView)findViewById(resId));
		}
		progressDotsGroup = (ViewGroup)findViewById(R.id.progress_dots);
		quitButton = (TextView)findViewById(R.id.quit_text);

		if (savedInstanceState == null)
		{
			currentPage = 0;
		}
		else
		{
			// Defaults to page 0 when the key is missing.
			currentPage = savedInstanceState.getInt(CURRENT_PAGE, 0);
		}

		// Create an adapter that when requested, will return a fragment representing an object in
		// the collection.
		mTutorialPagerAdapter = new TutorialPagerAdapter(getFragmentManager());

		// set up the ViewPager, attaching the adapter.
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mTutorialPagerAdapter);
		mViewPager.addOnPageChangeListener(this);
		mViewPager.setCurrentItem(currentPage);
		// Called directly so the dots and the label match the restored page. When currentPage
		// already equals the position, the same dot is cleared and then highlighted.
		onPageSelected(currentPage);
		UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
		if (userSettings.isTutorialShown())
		{
			quitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
		else
		{
			quitButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Both branches end in onRequestPermissionsResult: the system calls it after
					// the prompt, or it is called here directly with a granted result.
					if (ContextCompat.checkSelfPermission(TutorialActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(TutorialActivity.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								1);
					}
					else
					{
						onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
					}
				}
			});
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The tutorial is marked as shown only when permission is granted. After a denial
		// MainActivity still opens, but SplashActivity will route to the tutorial again on the
		// next launch.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
			userSettings.setTutorialShown(true);
			UserSettingsManager.setSettingsForDefaultUser(userSettings);
		}

		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the page so onCreate can restore it.
		outState.putInt(CURRENT_PAGE, currentPage);
	}

    @Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageSelected(int position)
	{
		// The old dot is cleared before the new one is lit, so a repeat of the same position
		// leaves it lit.
		progress_dots.get(currentPage).setImageResource(R.drawable.tutorial_white_circle);
		progress_dots.get(position).setImageResource(R.drawable.tutorial_light_blue_circle);
		// The last page, index 4, shows "DONE"; every other page shows "SKIP".
		if (position == (PAGES_COUNT - 1))
		{
			quitButton.setText(ResourceHelper.getString(R.string.done).toUpperCase());
		}
		else
		{
			quitButton.setText(ResourceHelper.getString(R.string.skip).toUpperCase());
		}
		currentPage = position;
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onResume()
	{
		super.onResume();
		AATKit.onActivityResume(this);
		AATKit.startPlacementAutoReload(((App)getApplication()).getImagePlacementId());
		AATKit.startPlacementAutoReload(((App)getApplication()).getVideoPlacementId());

		// The page index is sent as text, for example "3".
		GAManager.trackViewForScreen("QuickTutorial", String.format("%d", currentPage));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AATKit.stopPlacementAutoReload(((App)getApplication()).getImagePlacementId());
		AATKit.stopPlacementAutoReload(((App)getApplication()).getVideoPlacementId());
		AATKit.onActivityPause(this);
	}

	/**
	 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
	 * one of the sections/tabs/pages.
	 */
	private static class TutorialPagerAdapter extends FragmentPagerAdapter
	{

		public TutorialPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int i)
		{
			// Each fragment receives only its index, under the same key the activity uses for its
			// saved page.
			Fragment fragment = new TutorialPageFragment();
			Bundle args = new Bundle();
			args.putInt(CURRENT_PAGE, i);
			fragment.setArguments(args);
			return fragment;
		}

		@Override
		public int getCount()
		{
			return PAGES_COUNT;
		}
	}

	public static class TutorialPageFragment extends Fragment
	{

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_tutorial_page, container, false);
			// Resource names count from 1, so page 0 uses tutorial_image_1, tutorial_title_1 and
			// tutorial_details_1.
			int page = getArguments().getInt(CURRENT_PAGE);

			ImageView pageImage = (ImageView)rootView.findViewById(R.id.page_image);
			TextView titleText = (TextView)rootView.findViewById(R.id.title_text);
			TextView detailsText = (TextView)rootView.findViewById(R.id.details_text);

			// Only the last page shows and wires the "get started" text.
			if (page == (PAGES_COUNT - 1))
			{
				TextView getStarted = (TextView)rootView.findViewById(R.id.get_started_text);
				getStarted.setVisibility(View.VISIBLE);
				setGetStarted(getStarted);
			}

			int resId = ResourceHelper.getResourceId("tutorial_image_" + (page + 1), "drawable");
			Glide.with(this).load(resId).into(pageImage);

			String title = ResourceHelper.getString(ResourceHelper.getResourceId("tutorial_title_" + (page + 1), "string"));
			titleText.setText(title.toUpperCase());

			String details = ResourceHelper.getString(ResourceHelper.getResourceId("tutorial_details_" + (page + 1), "string"));
			detailsText.setText(details);

			return rootView;
		}

		/**
		 * Follows the same split as the quit button, but on a first run it marks the tutorial as
		 * shown without asking for any permission.
		 */
		private void setGetStarted(View view)
		{
			final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
			if (userSettings.isTutorialShown())
			{
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						getActivity().finish();
					}
				});
			}
			else
			{
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						Intent i = new Intent(getActivity(), MainActivity.class);
						// MainActivity is started first; the flag is then saved and the tutorial
						// finished.
						startActivity(i);
						userSettings.setTutorialShown(true);
						UserSettingsManager.setSettingsForDefaultUser(userSettings);
						getActivity().finish();
					}
				});
			}
		}
	}
}
