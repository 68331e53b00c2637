/*
 * Builds the editable list behind the workout edit screen from the stored customization of one
 * workout, and turns that list back into a customization. Row 0 is always a HeaderData holding
 * exercise time, rest time and cycles; then one ExerciseData per exercise id; on phones a last
 * FooterData holds the random-order flag, while on tablets that flag lives in the header. The
 * screen reorders rows through moveItem and edits header or footer fields through their setters.
 * getCurrentCustomization reads the list back by position, so the header must stay first and, on
 * phones, the footer last.
 */
package net.p4p.sevenmin.viewcontrollers.workout.edit;

import io.realm.Realm;

import java.util.LinkedList;
import java.util.List;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.WorkoutCustomizationManager;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;
import net.p4p.sevenmin.utils.ResourceHelper;

/**
 * Handles the actual workout editing data (includes customization data and current order list)
 */

public class WorkoutEditDataProvider {
    /**
     * View type codes returned by each row's getViewType, so a list view can choose the layout for
     * a row.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_EXERCISE = 1;
    /**
     * Fixed row ids for the header and footer; exercise rows use their numeric exercise id
     * instead.
     */
    public static final int HEADER_ID = 0;
    public static final int FOOTER_ID = 9999;
    private static final String TAG = WorkoutEditDataProvider.class.getName();
    /**
     * Customization read when the provider is built. It is the baseline for needsSaved and the
     * source of the orders used by the two reorder methods, and it is never replaced.
     */
    private WorkoutCustomization initialCustomization;
    private List<Data> mData = new LinkedList<>();

    /**
     * Fills the list in order: header, one exercise row per stored id, then a footer on
     * non-tablets only. Each id must parse as a long, or Long.valueOf throws
     * NumberFormatException.
     */
    public WorkoutEditDataProvider(String workoutId) {
        initialCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
        mData.add(new HeaderData(HEADER_ID,initialCustomization));
        for (String exeId : initialCustomization.getExerciseIds()) {
            mData.add(new ExerciseData(Long.valueOf(exeId),workoutId));
        }
        if (!ResourceHelper.getBoolean(R.bool.is_tablet)){
            mData.add(new FooterData(FOOTER_ID,initialCustomization));
        }
    }
    public int getCount() {
        return mData.size();
    }
    /**
     * Rejects indexes outside 0..getCount()-1 with an IndexOutOfBoundsException that carries the
     * bad index.
     */
    public Data getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }
        return mData.get(index);
    }
    /**
     * Removes the row first, so toPosition counts positions in the shortened list. Example: with
     * [H,A,B,C,F], moving 1 to 3 gives [H,B,C,A,F].
     */
    public void moveItem(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        final Data item = mData.remove(fromPosition);
        mData.add(toPosition, item);
    }
    public void saveCustomization(){
        WorkoutCustomizationManager.getInstance().create(getCurrentCustomization());
    }
    public void restoreCustomization(){
        WorkoutCustomizationManager.getInstance().delete(initialCustomization.getWorkoutId());
    }
    /**
     * Builds a fresh customization from the rows as they are now. Timings come from row 0, and
     * exercise ids come from the rows in their current order.
     */
    private WorkoutCustomization getCurrentCustomization(){
        WorkoutCustomization result = new WorkoutCustomization();
        result.setWorkoutId(initialCustomization.getWorkoutId());
        // This cast throws ClassCastException if any move has taken the header away from position
        // 0.
        WorkoutEditDataProvider.HeaderData headerData = (WorkoutEditDataProvider.HeaderData) mData.get(0);
        result.setExerciseTime(headerData.getExeTime());
        result.setRestTime(headerData.getRestTime());
        result.setCyclesNumber(headerData.getCycles());
        // On tablets there is no footer, so every row after the header is an exercise. Example: 7
        // rows give 6 ids.
        if (ResourceHelper.getBoolean(R.bool.is_tablet)) {
            result.setRandomOrder(headerData.isRandom());
            String[] exeIds = new String[getCount() - 1];
            for (int i = 1; i < getCount(); i++) {
                WorkoutEditDataProvider.ExerciseData exeData = (WorkoutEditDataProvider.ExerciseData) mData.get(i);
                exeIds[i - 1] = String.valueOf(exeData.getId());
            }
            result.setExerciseIds(exeIds);
        } else {
            // On phones the footer is the last row, so the exercises are rows 1 to count-2.
            // Example: 8 rows give 6 ids.
            WorkoutEditDataProvider.FooterData footerData = (WorkoutEditDataProvider.FooterData) mData.get(getCount() - 1);
            result.setRandomOrder(footerData.isRandom());
            String[] exeIds = new String[getCount() - 2];
            for (int i = 1; i < getCount()-1; i++) {
                WorkoutEditDataProvider.ExerciseData exeData = (WorkoutEditDataProvider.ExerciseData) mData.get(i);
                exeIds[i - 1] = String.valueOf(exeData.getId());
            }
            result.setExerciseIds(exeIds);
        }
        return result;
    }
    public boolean isDefault(){
        return getCurrentCustomization().isDefault();
    }
    /**
     * True when the rows no longer match the customization read at construction, as judged by
     * isEqualTo.
     */
    public boolean needsSaved(){
        return !getCurrentCustomization().isEqualTo(initialCustomization);
    }
    public void randomizeExercises(){
        reorderExercises(initialCustomization.getRandomExercises());
    }
    public void restoreInitialExeOrder(){
        reorderExercises(initialCustomization.getExerciseIds());
    }

    /**
     * Puts the exercise rows in newList order, one slot at a time. For slot i+1 it searches only
     * the rows from that slot to the end of the exercises, so rows already placed are never
     * touched, and it moves the match into the slot. Example: [H,A,B,C,F] with newList [C,A,B]
     * first moves C from 3 to 1, giving [H,C,A,B,F]; A and B are then already in place. An id that
     * is not found leaves oldPosition equal to newPosition, so moveItem does nothing.
     */
    private void reorderExercises(String[] newList){
        // on tablets there is no footer, so the last item is an exercise too
        int exercisesEnd = ResourceHelper.getBoolean(R.bool.is_tablet) ? getCount() : getCount()-1;
        for (int i = 0; i < newList.length; i++) {
            int newPosition = i+1;
            int oldPosition = newPosition;
            for (int j = newPosition; j < exercisesEnd; j++) {
                WorkoutEditDataProvider.ExerciseData exeData = (WorkoutEditDataProvider.ExerciseData) mData.get(j);
                if (exeData.mId == Long.valueOf(newList[i])) {
                    oldPosition = j;
                    break;
                }
            }
            moveItem(oldPosition,newPosition);
        }
    }

    /**
     * Base for every row: a view type code and a stable id.
     */
    public static abstract class Data {
        public abstract int getViewType();
        public abstract long getId();
    }

    /**
     * Editable copy of the timing fields and the random flag, taken from the customization when
     * the row is built. The setters change only this copy until saveCustomization writes it.
     */
    public static final class HeaderData extends Data {
        private final long mId;
        private int exeTime;
        private int restTime;
        private int cycles;
        private boolean random;

        HeaderData(long id, WorkoutCustomization customization) {
            mId = id;
            this.exeTime = customization.getExerciseTime();
            this.restTime = customization.getRestTime();
            this.cycles = customization.getCyclesNumber();
            this.random = customization.isRandomOrder();
        }

        @Override
        public int getViewType() {
            return TYPE_HEADER;
        }

        @Override
        public long getId() {
            return mId;
        }

        public int getExeTime() {
            return exeTime;
        }

        public void setExeTime(int exeTime) {
            this.exeTime = exeTime;
        }

        public int getRestTime() {
            return restTime;
        }

        public void setRestTime(int restTime) {
            this.restTime = restTime;
        }

        public int getCycles() {
            return cycles;
        }

        public void setCycles(int cycles) {
            this.cycles = cycles;
        }

        public boolean isRandom() {
            return random;
        }

        public void setRandom(boolean random) {
            this.random = random;
        }
    }

    /**
     * Phone-only row holding its own copy of the random-order flag, which getCurrentCustomization
     * reads instead of the header's flag on phones.
     */
    public static final class FooterData extends Data {
        private final long mId;
        private boolean random;

        FooterData(long id, WorkoutCustomization customization) {
            mId = id;
            this.random = customization.isRandomOrder();
        }

        @Override
        public int getViewType() {
            return TYPE_FOOTER;
        }

        @Override
        public long getId() {
            return mId;
        }

        public boolean isRandom() {
            return random;
        }

        public void setRandom(boolean random) {
            this.random = random;
        }
    }
    public static final class ExerciseData extends Data {
        private final long mId;
        public String imgUrlString;
        public String titleEnglish;
        public String titleLocalized;
        public String workoutId;

        /**
         * Loads the display fields once from the default Realm. The finally block closes the Realm
         * even if a lookup throws, so only plain strings are kept after construction.
         */
        ExerciseData(long id,String wID) {
            mId = id;
            workoutId = wID;
            Realm realm = Realm.getDefaultInstance();
            try {
                Exercise exercise = realm.where(Exercise.class).equalTo("id", String.valueOf(id)).findFirst();
                // Picks the trainer media chosen for this workout; its local thumbnail path
                // becomes imgUrlString.
                TrainerMedia trainerMedia = Exercise.getSelectedTrainerMedia(exercise,workoutId);
                imgUrlString = TrainerMedia.getLocalThumbUrl(trainerMedia);
                titleEnglish = exercise.getTitle().getEn().toUpperCase();
                titleLocalized = TextMultiLang.getLocalizedString(exercise.getTitle());
            } finally {
                realm.close();
            }
        }

        @Override
        public int getViewType() {
            return TYPE_EXERCISE;
        }

        @Override
        public long getId() {
            return mId;
        }
    }

}
