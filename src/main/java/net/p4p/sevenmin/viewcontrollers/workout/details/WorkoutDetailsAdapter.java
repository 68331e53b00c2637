/*
 * Feeds a RecyclerView with a header row showing the workout's localized description, followed by
 * one row per exercise in the workout's customization order. The constructor resolves the
 * exercises from Realm once. Each bind opens the default Realm again to look up the Workout by id
 * for the header text and the trainer media. Position 0 is always the header, so the count is
 * exercises plus one and an item at position p uses exercise p - 1. Tapping an item opens
 * ExerciseDetailsActivity with the exercise and workout ids; a nested listener moves a header
 * image as the list scrolls.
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
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.model.managers.WorkoutCustomizationManager;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;
import net.p4p.sevenmin.p4pmodel.Workout;
import net.p4p.sevenmin.viewcontrollers.workout.ExerciseDetailsActivity;

public class WorkoutDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static String TAG = WorkoutDetailsAdapter.class.getName();
    WorkoutCustomization mWorkoutCustomization;
    RecyclerView mWorkout_ExerciseList;
    String workoutId = null;
    private Context mContext;
    private ArrayList<Exercise>  mExercises;

    /**
     * readFirst must return a customization for this id, since its exercise ids are read with no
     * null check.
     */
    WorkoutDetailsAdapter(Context context, String workoutId, RecyclerView exerciseList) {
        Realm realm = Realm.getDefaultInstance();

        this.mContext = context;
        this.workoutId = workoutId;
        this.mWorkoutCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
        this.mWorkout_ExerciseList = exerciseList;
        this.mExercises = new ArrayList<>();

        // Exercises are resolved once, here. An id with no stored Exercise is skipped, and later
        // changes to the customization are not picked up.
        for (String id : this.mWorkoutCustomization.getExerciseIds()){
            Exercise exercise = realm.where(Exercise.class).equalTo("id", id).findFirst();
            if (exercise != null) {
                this.mExercises.add(exercise);
            }
        }
        // The hosting fragment keeps its own Realm open, so the exercises stay readable.
        realm.close();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View view;

        if (viewType == TYPE_HEADER) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_workout_header, parent, false);

            vh = new HeaderViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.block_workout_item, parent, false);

            vh = new ItemViewHolder(view);
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
        // Each bind opens and closes its own Realm instance for the Workout lookup.
        Realm realm = Realm.getDefaultInstance();
        Workout workout;

        workout = realm.where(Workout.class).equalTo("id", this.workoutId).findFirst();

        // If no Workout matches the id, the holder's views keep whatever they showed before.
        if (workout != null) {
            if (vh instanceof HeaderViewHolder) {
                ((HeaderViewHolder) vh).descriptionText.setText(TextMultiLang.getLocalizedString(workout.getDescription()));
            } else {

                // Position 0 is the header, so items are shifted by one.
                Exercise exercise = this.mExercises.get(position - 1);

                ((ItemViewHolder) vh).titleText.setText(exercise.getTitle().getEn().toUpperCase());

                // The English title is always shown in upper case; the localized title line
                // appears only when the language key is not "en", so the same title is never shown
                // twice.
                if (LanguageManager.getLangKey().equalsIgnoreCase("en")) {
                    ((ItemViewHolder) vh).localeTitleText.setVisibility(View.GONE);
                } else {
                    ((ItemViewHolder) vh).localeTitleText.setVisibility(View.VISIBLE);
                    ((ItemViewHolder) vh).localeTitleText.setText(TextMultiLang.getLocalizedString(exercise.getTitle()));
                }

                // The trainer media is chosen per workout, so the same exercise can show a
                // different thumbnail in another workout.
                TrainerMedia trainerMedia = Exercise.getSelectedTrainerMedia(exercise, this.workoutId);

                this.setThumbUrl(TrainerMedia.getLocalThumbUrl(trainerMedia), ((ItemViewHolder) vh).imageView);

            }
        }
        realm.close();
    }

    /**
     * A null or empty URL loads nothing, so the image view keeps its current picture.
     */
    public void setThumbUrl(String url, ImageView imageView) {

        if (url != null) {
            if (!url.equals("")) {
                Glide
                    .with(this.mContext)
                    .load(url)
                    .into(imageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, 12 exercises give 13 rows; with no exercises only the header is shown.
        return this.mExercises.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else {
            return TYPE_ITEM;
        }
    }

    public class ParallaxScrollListener extends RecyclerView.OnScrollListener{
        ImageView headImage;

        public ParallaxScrollListener(ImageView imageView){
            headImage = imageView;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Shifts the image matrix by the full horizontal scroll and a fifth of the vertical
            // one, rounded; a dy of 12 moves it 2 pixels. invalidate() redraws the image with the
            // new matrix.
            headImage.getImageMatrix().postTranslate(dx, Math.round(dy * 0.2));
            headImage.invalidate();
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener, ResourceManager.ResourceDownloadListener {
        TextView titleText;
        TextView localeTitleText;
        ImageView imageView;
        private boolean descriptionDeployed = true;

        public ItemViewHolder(View view) {
            super(view);

            this.titleText = (TextView)view.findViewById(R.id.title_text);
            this.localeTitleText = (TextView)view.findViewById(R.id.locale_title_text);

            this.imageView = (ImageView)view.findViewById(R.id.image_view);

            this.itemView.setClickable(true);

            ViewGroup itemContainer = (ViewGroup)view.findViewById(R.id.item_container);

            view.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // The position counts the header row, hence the minus one when the exercise is picked
            // below.
            int index = getPosition();
            int pos = getAdapterPosition();
            int lpos = getLayoutPosition();


            Intent intent = new Intent(mContext, ExerciseDetailsActivity.class);

            // NO_ANIMATION opens the exercise screen without a transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("ExerciseId", mExercises.get(index - 1).getId());
            intent.putExtra("WorkoutId", workoutId);

            mContext.startActivity(intent);

        }

        @Override
        public void resourceDownloaded() {

        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        boolean descriptionDeployed = false;
        TextView descriptionText;

        public HeaderViewHolder(View view) {
            super(view);
            // The description text is filled in by onBindViewHolder from the Workout's
            // description.
            this.descriptionText = (TextView) this.itemView.findViewById(R.id.description_text);

        }

        @Override
        public void onClick(View v) {

        }

    }

}
