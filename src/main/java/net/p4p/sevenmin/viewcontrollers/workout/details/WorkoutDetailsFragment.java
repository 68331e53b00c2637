/*
 * Shows a workout's details screen: cover and title images, the exercise time, rest time and cycle
 * count from the saved customization, and the ordered exercise list. onCreate takes the workout id
 * from the hosting WorkoutDetailsActivity, onCreateView binds the views and loads the images, and
 * onResume re-reads the customization, rebuilds the list adapter and fills in the text. The start
 * button asks ResourceManager for the workout's missing resources, and its answer arrives in
 * reportReceived. That method starts PlayerActivity at once when nothing is missing, and otherwise
 * asks for storage permission or offers a download first. A local broadcast receiver is registered
 * only between onStart and onStop, and it only logs.
 */
package net.p4p.sevenmin.viewcontrollers.workout.details;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.model.managers.WorkoutCustomizationManager;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.player.PlayerManager;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.FragmentWithRealm;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.workout.player.PlayerActivity;

import org.solovyev.android.views.llm.LinearLayoutManager;

/**
 * Implements ResourceStateRequester so that ResourceManager can hand back the list of missing
 * resource links through reportReceived.
 */
public class WorkoutDetailsFragment extends FragmentWithRealm implements ResourceManager.ResourceStateRequester{

    private final static String TAG = WorkoutDetailsFragment.class.getName();

    public static String WORKOUT_ID = "workoutId";

    private BroadcastReceiver receiver;

    TextView titleText;
    TextView exerciseTimeText;
    TextView restTimeText;
    TextView cyclesCountText;
    ImageView imageView;
    ImageView imageTitleView;

    TextView descriptionText;

    View startWorkoutButton;
    TextView startWorkoutText;

    RecyclerView mWorkout_ExerciseList;

    RecyclerView.Adapter mAdapter;

    /**
     * Filled in onCreate from the hosting activity, which replaces any value passed earlier
     * through setWorkoutId; it keys the Realm query, the drawable names and the player launch.
     */
    private String workoutId = null;
    /**
     * Read in onResume before updateWorkoutInfo runs, because that method dereferences it without
     * a null check.
     */
    private WorkoutCustomization mWorkoutCustomization;

    private int activeDownloads = 0;

    public void setWorkoutId(String id)
    {
        workoutId = id;
    }

    /**
     * Listens for the "content-update-completed" local broadcast while the fragment is started,
     * and only writes a log line.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e(TAG, "Content finished updating");
        }
    };

    @Override
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be WorkoutDetailsActivity; any other host throws
        // ClassCastException here.
        workoutId = ( (WorkoutDetailsActivity)getActivity() ).getWorkoutId();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_workout_details, container, false);

        titleText = (TextView)rootView.findViewById(R.id.title_text);
        imageView = (ImageView)rootView.findViewById(R.id.main_image);
        imageTitleView = (ImageView)rootView.findViewById(R.id.workout_title_image);
        exerciseTimeText = (TextView)rootView.findViewById(R.id.exercise_time_text);
        restTimeText = (TextView)rootView.findViewById(R.id.rest_time_text);
        cyclesCountText = (TextView)rootView.findViewById( R.id.cycles_count_text );
        mWorkout_ExerciseList = (RecyclerView)rootView.findViewById(R.id.workout_exercise_list);

        // On tablets the list scrolls horizontally. The description view is looked up only in that
        // branch, so on phones descriptionText stays null, and updateWorkoutInfo repeats the same
        // is_tablet check before using it.
        mWorkout_ExerciseList.setHasFixedSize(true);
        if(ResourceHelper.getBoolean(R.bool.is_tablet)) {
            LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            mWorkout_ExerciseList.setLayoutManager(llm);
            descriptionText = (TextView)rootView.findViewById(R.id.description_text);
        }
        else {
            mWorkout_ExerciseList.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(getActivity()));
        }

        startWorkoutButton = rootView.findViewById( R.id.start_workout_button );
        startWorkoutText = ( TextView ) rootView.findViewById( R.id.start_workout_text );

        startWorkoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing starts here; the result comes back through reportReceived on this
                // fragment, which chooses between playing and downloading.
                ResourceManager.getInstance().getMissingResourcesForWorkout(workoutId, WorkoutDetailsFragment.this);
            }
        });

        // Drawable names are built from the id, so a workout id of 3 looks up cover_image_3 and
        // title_image_3.
        int imageId = ResourceHelper.getResourceId("cover_image_" + workoutId, "drawable");
        int titleImageId = ResourceHelper.getResourceId("title_image_" + workoutId, "drawable");

        Glide.with( this ).load(imageId).into(imageView);
        Glide.with(this).load(titleImageId).into(imageTitleView);

        return rootView;
    }

    private void updateWorkoutInfo()
    {
        // When no Workout matches the id, the texts keep whatever the layout holds.
        Workout workout = realm.where(Workout.class).equalTo("id", workoutId).findFirst();
        if(workout != null)
        {
            if( titleText != null )
                titleText.setText(TextMultiLang.getLocalizedString(workout.getTitle()).toUpperCase());

            // Times are shown as seconds with a double-quote mark, so an exercise time of 30 reads
            // 30".
            exerciseTimeText.setText(String.valueOf(mWorkoutCustomization.getExerciseTime()) + "\"");
            restTimeText.setText(String.valueOf(mWorkoutCustomization.getRestTime()) + "\"");
            cyclesCountText.setText(String.valueOf(mWorkoutCustomization.getCyclesNumber()));

            if(ResourceHelper.getBoolean(R.bool.is_tablet))
                descriptionText.setText(TextMultiLang.getLocalizedString(workout.getDescription()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the receiver is only active while the fragment
        // is visible.
        LocalBroadcastManager.getInstance(App.baseContext).registerReceiver(mReceiver, new IntentFilter("content-update-completed"));
    }

    @Override
    public void onResume() {
        super.onResume();
        startWorkoutText.setText(ResourceHelper.getString(R.string.start_workout).toUpperCase());
        // Re-read on every resume so that changes saved on another screen show up. It must come
        // before updateWorkoutInfo, which reads it.
        mWorkoutCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
        // The adapters read the exercise order when built, so they are rebuilt here too.
        if(ResourceHelper.getBoolean(R.bool.is_tablet))
            mWorkout_ExerciseList.setAdapter(new WorkoutDetailsTabletAdapter(getActivity(), workoutId, mWorkout_ExerciseList));
        else
            mWorkout_ExerciseList.setAdapter(new WorkoutDetailsAdapter(getActivity(), workoutId, mWorkout_ExerciseList));
        updateWorkoutInfo();
        // The cast requires the host activity to be an ActivityWithCheckout.
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL, InterstitialManager.ATTEMPTS,
                InterstitialManager.IMAGE_TIMEOUT, (ActivityWithCheckout)getActivity() );
        GAManager.trackViewForScreen("WorkoutDetails", null);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void reportReceived(String workoutId, final ArrayList<String> links) {

        // An empty list means every resource is already present, so the player starts immediately.
        // After a permission request, this call does not show the download dialog; that dialog
        // appears only on a later call made once permission is granted.
        if(links.size() > 0)
        {
            // missing resources need write access to storage before downloading
            if (ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
            {
                // Android returns true here after the user has already refused once, so an
                // explanatory dialog comes before asking again. Its negative button does nothing.
                if ( ActivityCompat.shouldShowRequestPermissionRationale( getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) )
                {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(ResourceHelper.getString(R.string.allow_access_to_workout))
                                    .setPositiveButton(ResourceHelper.getString(R.string.allow), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            ActivityCompat.requestPermissions( getActivity(),
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            1);
                                        }
                                    }
                                    ).setNegativeButton(ResourceHelper.getString(R.string.forbid), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).create().show();
                }
                else
                    ActivityCompat.requestPermissions( getActivity(),
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
            }
            else
                askToDownload(links);
        }
        else
        {
            startPlayer();
        }
    }

    /**
     * Shows a titleless dialog on a transparent background. OK starts downloading the given links
     * and closes the dialog right away, without waiting. The player starts only when the
     * download-complete callback fires while the fragment is still attached to an activity.
     */
    private void askToDownload(final ArrayList<String> links)
    {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Android requires the window feature to be requested before setContentView, so this order
        // must stay.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ask_to_download_dialog);

        TextView okText = (TextView) dialog.findViewById(R.id.ok_text);
        TextView cancelText = (TextView) dialog.findViewById(R.id.cancel_text);

        okText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ResourceManager.getInstance().downloadResources(getActivity(), links, new ResourceManager.DownloadListener.DownloadCompleteCallback() {
                    @Override
                    public void downloadComplete(String params) {
                        // The download can finish after the user has left, and startPlayer needs a
                        // non-null activity, hence the check.
                        if (getActivity() != null) startPlayer();
                    }
                }, null);
                dialog.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Launches PlayerActivity with the workout id in the "WorkoutId" extra, after setting
     * PlayerManager's workout id to null.
     */
    private void startPlayer()
    {
        PlayerManager.getInstance().setWorkoutId(null);
        Bundle bundle = new Bundle();
        bundle.putString( "WorkoutId", workoutId);
        Intent playerIntent = new Intent(getActivity(), PlayerActivity.class);
        playerIntent.putExtras(bundle);

        // getActivity() must be non-null here; the download callback checks this before calling.
        getActivity().startActivity(playerIntent);
    }
}
