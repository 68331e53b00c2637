/*
 * Supplies the rows of the tablet exercise list. Each row shows the exercise's position number,
 * its English and localized titles, a trainer thumbnail, the exercise time and, on every row
 * except the last, the rest time. The constructor loads the exercises once, in the order saved in
 * the workout's customization, and every later bind indexes that list by position. Each bind opens
 * its own Realm instance and closes it again, and fills the row only when the workout still
 * exists. Tapping a row opens ExerciseDetailsActivity for that exercise and workout.
 */
package net.p4p.sevenmin.viewcontrollers.workout.details;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.realm.Realm;

import java.util.ArrayList;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.model.managers.WorkoutCustomizationManager;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.viewcontrollers.workout.ExerciseDetailsActivity;

public class WorkoutDetailsTabletAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private static String TAG = WorkoutDetailsAdapter.class.getName();

    String workoutId = null;
    WorkoutCustomization mWorkoutCustomization;
    RecyclerView mWorkout_ExerciseList;

    /**
     * The only view type, so every row uses the block_workout_item layout.
     */
    private static final int TYPE_ITEM = 1;
    private ArrayList<Exercise> mExercises;
    private Context mContext;

    /**
     * Assumes readFirst returns a customization for this id; a null one fails in the loop below.
     */
    WorkoutDetailsTabletAdapter(Context context, String workoutId, RecyclerView exerciseList) {
        Realm realm = Realm.getDefaultInstance();
        mContext = context;

        this.workoutId = workoutId;
        mWorkoutCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
        mWorkout_ExerciseList = exerciseList;

        // The exercises are loaded once, here, in the order saved in the customization. Later
        // reordering only shows up with a new adapter. An id with no Exercise is skipped.
        mExercises = new ArrayList<>();
        /**
         * use the exercise order saved in the workout customization
         */
        for (String id : mWorkoutCustomization.getExerciseIds()) {

            Exercise exercise = realm.where(Exercise.class).equalTo("id", id).findFirst();
            if (exercise != null)
                mExercises.add(exercise);
        }
        // The hosting fragment keeps its own Realm open, so the exercises stay readable.
        realm.close();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_workout_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        // This Realm instance is opened for each bind and closed at the end of the method. The
        // workout lookup only serves as a guard: if the workout is missing, the row keeps whatever
        // a recycled holder last showed.
        Realm realm = Realm.getDefaultInstance();
        Workout workout = realm.where(Workout.class).equalTo("id", workoutId).findFirst();
        if(workout != null)
        {
            ( ( ItemViewHolder )vh).order_text.setText( String.format( "%d", position + 1 ) );
            // The position indexes straight into mExercises, and the number shown is one-based, so
            // position 0 reads "1".
            final Exercise exercise = mExercises.get(position);

            ( ( ItemViewHolder )vh).titleText.setText(exercise.getTitle().getEn().toUpperCase());
            ( ( ItemViewHolder )vh).localeTitleText.setText( TextMultiLang.getLocalizedString( exercise.getTitle() ) );

            // The thumbnail comes from the trainer media chosen for this workout. A null local URL
            // triggers no load, so the image view is left unchanged.
            TrainerMedia trainerMedia = Exercise.getSelectedTrainerMedia( exercise, workoutId);
            setThumbUrl(TrainerMedia.getLocalThumbUrl(trainerMedia), (( ItemViewHolder )vh).imageView);

            ( ( ItemViewHolder )vh ).exercise_time_text.setText( String.format( "%d\"", mWorkoutCustomization.getExerciseTime() ) );

            // No rest follows the final exercise, so with 12 exercises only position 11 hides its
            // rest time. INVISIBLE keeps the space in the layout. Other rows set VISIBLE again
            // because a recycled holder may have been hidden.
            if(position == mExercises.size() - 1)
                ( ( ItemViewHolder )vh ).rest_time_text.setVisibility( View.INVISIBLE );
            else
            {
                ( ( ItemViewHolder )vh ).rest_time_text.setVisibility( View.VISIBLE );
                ( ( ItemViewHolder )vh ).rest_time_text.setText( String.format( "%d\"", mWorkoutCustomization.getRestTime() ) );
            }
        }
        realm.close();
    }

    public void setThumbUrl(String url, ImageView imageView)
    {
        if(url != null)
            Glide.with(mContext).load(url).into(imageView);
    }

    @Override
    public int getItemCount() {

        // Counts only the exercises that were found, which can be fewer than the ids saved in the
        // customization.
        return mExercises.size();
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_ITEM;
    }

    /**
     * Holds the views of one row and opens the exercise details when that row is tapped.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ResourceManager.ResourceDownloadListener {

        TextView titleText;
        TextView localeTitleText;
        ImageView imageView;
        TextView order_text;
        TextView exercise_time_text;
        TextView rest_time_text;

        private boolean descriptionDeployed = true;

        public ItemViewHolder(View view) {
            super(view);
            titleText = ( TextView ) view.findViewById( R.id.title_text );
            localeTitleText = ( TextView ) view.findViewById( R.id.locale_title_text );
            imageView = ( ImageView ) view.findViewById( R.id.image_view );
            order_text = ( TextView ) view.findViewById( R.id.order_text );
            exercise_time_text = ( TextView ) view.findViewById( R.id.exe_time_text );
            rest_time_text = ( TextView ) view.findViewById( R.id.rest_time_text );

            itemView.setClickable(true);

            view.findViewById(R.id.item_container);

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            int adapterPosition = getPosition();
            getAdapterPosition();
            getLayoutPosition();

            // The details screen opens without a transition animation and receives both the
            // exercise id and the workout id, so it can show the trainer media chosen for this
            // workout.
            Intent i = new Intent( mContext, ExerciseDetailsActivity.class );

            i.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );

            i.putExtra("ExerciseId", mExercises.get( adapterPosition ).getId());
            i.putExtra("WorkoutId", workoutId);

            mContext.startActivity( i );
        }

        @Override
        public void resourceDownloaded() {

        }
    }
}
