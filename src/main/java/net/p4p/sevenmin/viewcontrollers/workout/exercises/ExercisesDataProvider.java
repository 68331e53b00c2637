/*
 * Builds the full exercise list once, at construction: one ExerciseData per id from
 * Exercise.getAllExerciseIDs, in that order, each loading its thumbnail and titles from the
 * default Realm. The adapter then reads the list by index and by stable id.
 */
package net.p4p.sevenmin.viewcontrollers.workout.exercises;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;

/**
 * List of exercises available
 */

public class ExercisesDataProvider {
    private static final String TAG = ExercisesDataProvider.class.getName();
    private List<Data> mData = new ArrayList<>();
    public ExercisesDataProvider(){
        List<String> exerciseIDs = Exercise.getAllExerciseIDs();
        for (String exeId : exerciseIDs) {
            // Each id must parse as a long, or Long.valueOf throws NumberFormatException.
            mData.add(new ExerciseData(Long.valueOf(exeId)));
        }
    }
    public int getCount() {
        return mData.size();
    }
    /**
     * Rejects indexes outside 0..getCount()-1 with an IndexOutOfBoundsException.
     */
    public Data getItem(int index) {
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }
        return mData.get(index);
    }
    public static abstract class Data {
        public abstract long getId();
    }
    public static final class ExerciseData extends Data {
        private final long mId;
        public String imgUrlString;
        public String titleEnglish;
        public String titleLocalized;

        /**
         * Copies the display strings out of Realm before closing it, so the row keeps no live
         * Realm object. The null workout id asks for trainer media that is not tied to any
         * workout.
         */
        ExerciseData(long id) {
            mId = id;
            Realm realm = Realm.getDefaultInstance();
            Exercise exercise = realm.where(Exercise.class).equalTo("id", String.valueOf(id)).findFirst();
            TrainerMedia trainerMedia = Exercise.getSelectedTrainerMedia(exercise,null);
            imgUrlString = TrainerMedia.getLocalThumbUrl(trainerMedia);
            titleEnglish = exercise.getTitle().getEn().toUpperCase();
            titleLocalized = TextMultiLang.getLocalizedString(exercise.getTitle());
            realm.close();
        }
        @Override
        public long getId() {
            return mId;
        }
    }
}
