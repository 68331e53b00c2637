package net.p4p.sevenmin.p4pmodel;

import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;

/**
 * Represents exercise model. Exercise is a unit of workout. Exercise affect given muscles, usually have some media resource (video) and other details like equipment, difficulty etc.
 */
public class Exercise extends RealmObject {

    /**
     * Log Tag.
     */
    @SuppressWarnings("unused")
    private static final String TAG = Exercise.class.getName();

    @PrimaryKey
    private String id;
    private Difficulty difficulty;
    private RealmList<ExerciseMuscle> affectedMuscles;

    private TextMultiLang title;
    private TextMultiLang description;
    private TextMultiLang instruction;
    private TextMultiLang mistake;
    private TextMultiLang audioTitle;
    private RealmList<Equipment> equipment;
    private RealmList<ExerciseType> exerciseTypes;
    private TextMultiLang youTubeUrl;
    private RealmList<TrainerMedia> trainerMedia;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public RealmList<ExerciseMuscle> getAffectedMuscles() {
        return affectedMuscles;
    }

    public void setAffectedMuscles(RealmList<ExerciseMuscle> affectedMuscles) {
        this.affectedMuscles = affectedMuscles;
    }

    public TextMultiLang getTitle() {
        return title;
    }

    public void setTitle(TextMultiLang title) {
        this.title = title;
    }

    public TextMultiLang getDescription() {
        return description;
    }

    public void setDescription(TextMultiLang description) {
        this.description = description;
    }

    public TextMultiLang getInstruction() {
        return instruction;
    }

    public void setInstruction(TextMultiLang instruction) {
        this.instruction = instruction;
    }

    public TextMultiLang getMistake() {
        return mistake;
    }

    public void setMistake(TextMultiLang mistake) {
        this.mistake = mistake;
    }

    public RealmList<Equipment> getEquipment() {
        return equipment;
    }

    public void setEquipment(RealmList<Equipment> equipment) {
        this.equipment = equipment;
    }

    public TextMultiLang getAudioTitle() {
        return audioTitle;
    }

    public void setAudioTitle(TextMultiLang audioTitle) {
        this.audioTitle = audioTitle;
    }

    public TextMultiLang getYouTubeUrl() {
        return youTubeUrl;
    }

    public void setYouTubeUrl(TextMultiLang youTubeUrl) {
        this.youTubeUrl = youTubeUrl;
    }

    public RealmList<TrainerMedia> getTrainerMedia() {
        return trainerMedia;
    }

    public void setTrainerMedia(RealmList<TrainerMedia> trainerMedia) {
        this.trainerMedia = trainerMedia;
    }

    public RealmList<ExerciseType> getExerciseTypes() {
        return exerciseTypes;
    }

    public void setExerciseTypes(RealmList<ExerciseType> exerciseTypes) {
        this.exerciseTypes = exerciseTypes;
    }

    /**
     * Returns URL of audio title resource for given language and exercise object (as path).
     *
     * @param useDefault if useDefault is true then URL for default language will be returned. Otherwise URL for the current language will be returned.
     * @param exercise   Exercise object that contains audio title resource data.
     * @return Path to audio title resource, or empty string if it is not available.
     */
    public String getAudioTitleLocalUrl(boolean useDefault, Exercise exercise) {
        // The default-language string is used when useDefault is true, otherwise the
        // current-language one. The exercise argument is read rather than this object.
        String audioTitle = useDefault ? TextMultiLang.getDefaultLocalizedString(exercise.getAudioTitle()) : TextMultiLang.getLocalizedString(exercise.getAudioTitle());

        if (audioTitle != null && !audioTitle.equals("")) {
            // The name runs up to the first dot of the last path segment. For example,
            // "a/push_up.mp3" gives "push_up", which is the raw resource name.
            String resourceName = audioTitle.substring(audioTitle.lastIndexOf('/') + 1).split("\\.")[0];
            String fileName = audioTitle.substring(audioTitle.lastIndexOf('/') + 1);
            String androidUrl = "android.resource://" + App.baseContext.getPackageName() + "/raw/" + resourceName;
            String fileUrl = "file://" + ResourceManager.getFolderPath() + File.separator + fileName;

            // getIdentifier returns 0 when no such raw resource exists. A bundled resource wins
            // over a downloaded file of the same name.
            if (App.baseContext.getResources().getIdentifier(resourceName, "raw", App.baseContext.getPackageName()) != 0) {
                audioTitle = androidUrl;
            } else {
                File file = new File(ResourceManager.getFolderPath() + File.separator + fileName);
                // Empty string when neither the bundled nor the downloaded copy exists, so callers
                // only need to check for "".
                audioTitle = file.exists() ? fileUrl : "";
            }

        } else {
            audioTitle = "";
        }

        return audioTitle;
    }

    /**
     * Checks if exercises has two media resources (for both sides of body).
     *
     * @param exercise Exercise to check; if it is not two-sided, its right loop URL is empty.
     * @return true if exercise is two-sided.
     */
    public static boolean isDoubleSided(Exercise exercise) {
        // Requires a non-empty trainerMedia list, and only the first entry decides. An empty or
        // null right loop URL means one-sided.
        return !TextUtils.isEmpty(exercise.getTrainerMedia().get(0).getLoopRightUrl());
    }

    /**
     * Returns selected TrainerMedia object for exercise. Selection order: 1. - Chosen by default by user, 2. - Chosen for given workout, 3. - Chosen as media with the same gender as default person, 4. - first Trainer media if other rules are not applied.
     *
     * @param exercise  Exercise to check.
     * @param workoutId Workout to chosen media for exercise.
     * @return TrainerMedia object.
     */
    public static TrainerMedia getSelectedTrainerMedia(Exercise exercise, String workoutId) {

        TrainerMedia defaultPreferred = null;
        TrainerMedia workoutPreferred = null;
        TrainerMedia genderPreferred = null;
		// Stays null only when the exercise has no trainer media. Otherwise it falls back to the
		// first entry.
		TrainerMedia selectedTrainer = null;

        // user selection always first!
        String userPreferredTrainer = UserSettingsManager.getSettingsForDefaultUser().getTrainerId();

		// The default and workout matches keep the last matching entry, while the gender match
		// keeps the first.
		for (TrainerMedia trainerMedia : exercise.getTrainerMedia()) {

			if (selectedTrainer == null) {
				selectedTrainer = trainerMedia;
			}

			// When no trainer id is set, userPreferredTrainer is null and equalsIgnoreCase returns
			// false, so no match.
			if (trainerMedia.getTrainer().getId().equalsIgnoreCase(userPreferredTrainer)) {
				defaultPreferred = trainerMedia;
			}

			if (trainerMedia.getTrainer().getId().equalsIgnoreCase(Workout.getPreferredTrainerId(workoutId))) {
				workoutPreferred = trainerMedia;
			}

			// The gender fallback is only tried when the user has a preferred trainer.
			if (genderPreferred == null && userPreferredTrainer != null) {
				if(Trainer.sameGender(trainerMedia.getTrainer().getId(), userPreferredTrainer)){
					genderPreferred = trainerMedia;
				}
            }
		}

		// Priority is user choice, then workout choice, then same gender, then the first entry.
		if(defaultPreferred != null) {
			selectedTrainer = defaultPreferred;
		} else if(workoutPreferred != null) {
			selectedTrainer = workoutPreferred;
		} else if(genderPreferred != null) {
			selectedTrainer = genderPreferred;
		}

        return selectedTrainer;
    }

    /**
     * Returns "[new]" separated list of (localized) names of exercise muscles.
     *
     * @param exercise Exercise to make names from.
     * @return Concatenated names of active parts of exercise.
     */
    public static String getMuscleNames(Exercise exercise) {

        StringBuilder muscleNames = new StringBuilder();

        for (int i = 0; i < exercise.getAffectedMuscles().size(); i++) {
            ExerciseMuscle m = exercise.getAffectedMuscles().get(i);
            // Only muscles whose value is above 10 are listed. A value of exactly 10 is left out.
            if (m.getValue() > 10){
                // The separator goes before every listed name but the first.
                if (muscleNames.length() > 0) {
					muscleNames.append("[new]");
				}
                muscleNames.append(TextMultiLang.getLocalizedString(m.getMuscle().getName()));
            }
        }
        return muscleNames.toString();
    }

    /**
     * Returns collection of IDs of exercise muscles.
     *
     * @param exercise Exercise to take muscles from.
     * @return collection of IDs of active parts of exercise.
     */
    public static ArrayList<String> getMuscleIDs(Exercise exercise) {
        ArrayList<String> muscleIDs = new ArrayList<>();

        for (ExerciseMuscle m : exercise.getAffectedMuscles()) {
            // The same value > 10 threshold as getMuscleNames, so both list the same muscles.
            if (m.getValue() > 10){
                muscleIDs.add(m.getMuscle().getId());
            }
        }
        return muscleIDs;
    }

    /**
     * Gets collection of all exercise IDs.
     *
     * @return List of exercise identifiers.
     */
    public static ArrayList<String> getAllExerciseIDs() {

        ArrayList<String> ids = new ArrayList<>();

        Realm realm = Realm.getDefaultInstance();
        RealmResults<Exercise> exercises = realm.where(Exercise.class).findAll();

        // Ids are copied out as Strings because managed Realm objects become unusable after
        // realm.close().
        for (int i = 0; i < exercises.size(); i++) {
            Exercise exercise = exercises.get(i);
            ids.add(exercise.getId());
        }

        realm.close();

        return ids;
    }

    /**
     * Returns (localized) instructions of given exercise.
     *
     * @param exercise Exercise to take instructions from.
     * @return instructions for given exercise, numbered if there is more than one line.
     */
    public static String getLocalizedInstructions(Exercise exercise) {
        String tmpInstruction = TextMultiLang.getLocalizedString(exercise.getInstruction());
        // The "[new]" marker is regex-escaped for split. Text without it gives a one-element
        // array.
        String[] strings = tmpInstruction.split("\\[new\\]");
        if (strings.length > 1){

            String res = "";
            int i = 1;
            for (String s : strings) {
                // For example, "A[new]B" becomes "1) A \n2) B \n".
                res = res.concat(String.format("%d) %s \n", i, s));
                i++;
            }
            return res;

        }else{
            // A single line comes back unnumbered.
            return strings[0];
        }
    }

    /**
     * Returns information if exercise is freely available.
     * @param eID exercise id.
     * @return true if exercise is freely available.
     */
    public static boolean isFreelyAvailable(String eID) {
        // An exercise is free if it belongs to either of these two workouts.
        List<String> freeWorkouts = new ArrayList<>();
        freeWorkouts.add("16058");
        freeWorkouts.add("16062");
        return WorkoutCustomization.doesExeBelongToWorkouts(eID, freeWorkouts);
    }

}
