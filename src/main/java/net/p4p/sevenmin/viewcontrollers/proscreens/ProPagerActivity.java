/*
 * Shows a four-page swipeable promotion with a row of dot indicators and a button that launches
 * the "net.p4p.sevenmin.pro" package if it is installed, or otherwise opens its store listing. The
 * start page comes from the launching intent's extra on first creation, or from the saved state
 * after recreation. It is applied to the ViewPager, and the dot is painted by calling
 * onPageSelected directly. The adapter creates one ProPageFragment per position and passes the
 * index under the same CURRENT_PAGE key. The fragment turns that index into resource names for its
 * image, title and details. The currentPage field is shared by onPageSelected, onSaveInstanceState
 * and the analytics call in onResume.
 */
package net.p4p.sevenmin.viewcontrollers.proscreens;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.utils.ResourceHelper;

public class ProPagerActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener
{
    /**
     * The same key is used for the intent extra, the saved instance state and each fragment's
     * arguments bundle.
     */
    public static final String CURRENT_PAGE = "currentPage";
    /**
     * Must agree with the layout's dot_1…dot_N views, the pro_image_N drawables and the four cases
     * in each switch below, because index i maps to resource suffix i+1.
     */
    public final static int PAGES_COUNT = 4;
    /**
     * Index of the page whose dot is yellow. It stays 0 when the activity is started without
     * extras.
     */
    int currentPage;
    ProPagerAdapter mProPagerAdapter;
    ViewPager mViewPager;
    ArrayList<ImageView> progress_dots = new ArrayList<>();
    ViewGroup progressDotsGroup;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets keep free rotation.
        if (!ResourceHelper.getBoolean(R.bool.is_tablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_pro_pager);

        for (int i = 0; i < PAGES_COUNT; i++)
        {
            // Dot views are looked up by name, so i=0 resolves the id "dot_1" and i=3 resolves
            // "dot_4".
            int resId = ResourceHelper.getResourceId("dot_" + (i + 1), "id");
            progress_dots.add((ImageView) this.findViewById(resId));
        }

        progressDotsGroup = ((ViewGroup) this.findViewById(R.id.progress_dots));

        // A restored value takes precedence over the intent, so a rotation keeps the page the user
        // had swiped to rather than the one originally requested.
        if (savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
            {
                currentPage = extras.getInt(CURRENT_PAGE, 0);
            }
        }
        else
        {
            currentPage = savedInstanceState.getInt(CURRENT_PAGE, 0);
        }

        View downloadButton = findViewById(R.id.download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String packageName = "net.p4p.sevenmin.pro";
                // An installed package is launched directly. Otherwise the user is sent to its
                // store listing.
                if (isInstalled(packageName))
                {
                    PackageManager manager = getPackageManager();
                    Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
                    startActivity(launchIntent);
                }
                else
                {
                    openInMarket(packageName);
                }
            }
        });

        mProPagerAdapter = new ProPagerAdapter(getFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mProPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setCurrentItem(currentPage);
        // The dot is painted explicitly rather than relying on the listener firing for the initial
        // item. Since currentPage already equals the position here, the same dot is grayed and
        // then made yellow.
        this.onPageSelected(currentPage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page is reported as a decimal string, so being on the third page sends "2". This
        // reflects whichever page is showing at resume time.
        GAManager.trackViewForScreen("CTAtoPRO", String.format("%d", currentPage));
    }

    /**
     * Reports presence by whether getPackageInfo succeeds. A NameNotFoundException means the
     * package is absent.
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

                // These flags make the store open in its own task, and reset an existing store
                // task if needed, instead of stacking on this one.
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

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Persists the current page so that onCreate can restore it after recreation.
        savedInstanceState.putInt(CURRENT_PAGE, currentPage);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Grays the old dot before yellowing the new one. This order matters when position equals
        // currentPage, because that dot must end up yellow. Both indices must lie in
        // 0..PAGES_COUNT-1.
        progress_dots.get(currentPage).setImageResource(R.drawable.pro_gray_circle);
        progress_dots.get(position).setImageResource(R.drawable.pro_yellow_circle);
        ProPagerActivity.this.currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    /**
     * Renders one promotion page from the index in its arguments. It requires a bundle set by
     * ProPagerAdapter.getItem, since getArguments() is read without a null check. The public
     * no-arg constructor lets the framework re-create it.
     */
    public static class ProPageFragment extends Fragment
    {

        public ProPageFragment()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView = inflater.inflate(R.layout.fragment_pro_page, container, false);
            int currentPage = getArguments().getInt(CURRENT_PAGE);

            ImageView pageImage = (ImageView) rootView.findViewById(R.id.page_image);

            TextView titleText = (TextView) rootView.findViewById(R.id.title_text);
            TextView detailsText = (TextView) rootView.findViewById(R.id.details_text);

            // Index 0 loads the drawable "pro_image_1", and so on. Glide loads it asynchronously
            // into the ImageView.
            int resId = ResourceHelper.getResourceId("pro_image_" + (currentPage + 1), "drawable");
            Glide.with(this).load(resId).into(pageImage);

            // The title's string resource is resolved by name from the index, then upper-cased.
            // The details text below is shown as stored.
            String title = ResourceHelper.getString(ResourceHelper.getResourceId(getTitleIdForIndex(currentPage), "string"));
            titleText.setText(title.toUpperCase());

            String details = ResourceHelper.getString(ResourceHelper.getResourceId(getDetailsIdForIndex(currentPage), "string"));
            detailsText.setText(details);

            return rootView;
        }

        /**
         * Maps page index 0–3 to a string resource name and returns null for any other index.
         * getDetailsIdForIndex follows the same scheme.
         */
        private String getTitleIdForIndex(int currentPage)
        {
            String id = null;
            switch (currentPage)
            {
                case 0: {
                    id = "activity_log";
                    break;
                }
                case 1: {
                    id = "customize_workout";
                    break;
                }
                case 2: {
                    id = "daily_motivation";
                    break;
                }
                case 3: {
                    id = "trainer_selector";
                    break;
                }
            }

            return id;
        }

        private String getDetailsIdForIndex(int currentPage)
        {
            String id = null;
            switch (currentPage)
            {
                case 0: {
                    id = "track_all_progress";
                    break;
                }
                case 1: {
                    id = "customize_your_workout_according_to_your_needs";
                    break;
                }
                case 2: {
                    id = "daily_motivation_description";
                    break;
                }
                case 3: {
                    id = "personalize_your_workout_text";
                    break;
                }
            }

            return id;
        }
    }

    /**
     * Supplies a fresh ProPageFragment carrying its position. FragmentPagerAdapter calls getItem
     * only when no fragment exists yet for that position.
     */
    private static class ProPagerAdapter extends FragmentPagerAdapter
    {

        public ProPagerAdapter(FragmentManager fm)
        {

            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            Fragment fragment = new ProPageFragment();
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

}
