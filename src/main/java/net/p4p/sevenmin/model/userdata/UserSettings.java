/*
 * Holds the default user's profile and app preferences as plain fields with defaults, plus
 * notification alarms grouped by type and by workout id. ActivityLog's calorie estimate reads the
 * height, date of birth and gender. A zero height, or a zero age from calculateUserAge, makes that
 * estimate fall back to average values. The alarms list is indexed by a notification type's
 * ordinal, so the constructor's fill order and getAlarm/setAlarm depend on each other.
 */
package net.p4p.sevenmin.model.userdata;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import net.p4p.sevenmin.languages.Language;
import net.p4p.sevenmin.viewcontrollers.settings.NotificationSettingsActivity;

public class UserSettings {
    public enum Gender {
        MALE, FEMALE, NOT_SET
    }

    public final static String IMPERIAL = "lb/ft";
    public final static String METRIC = "kg/cm";
    private static final String TAG = UserSettings.class.getName();
    private String imagePath = "";
    private String name = "";
    private Gender gender = Gender.NOT_SET;
    /**
     * getHeightInCentimeters returns this unchanged, so it must hold centimetres whatever
     * unitOfMeasure says; the default 0 makes ActivityLog use its average height.
     */
    private double height;

    private Date dob;
    private Language language = Language.NOT_SET;

    /**
     * The unit getters compare this with METRIC; any other non-null string is treated as imperial.
     */
    private String unitOfMeasure = METRIC;

    private float musicVolume = 1;
    private float voiceVolume = 0.5f;
    private boolean soundEffects;
    private boolean tutorialShown = false;
    private String trainerId = null;
    /**
     * This is the workout id the constructor uses for its initial alarms, so the default selection
     * starts with one alarm of each of the three types.
     */
    private String selectedWorkout = "16058";
    // one map per notification type (indexed by ordinal), keyed by workout id
    private ArrayList<Map<String, NotificationAlarm>> alarms = new ArrayList<>();

    /**
     * Adds one map per type in the order WORKOUT, WEIGHT, MOTIVATION. Lookups use TYPE.ordinal(),
     * so this order must match the order in which those constants are declared. A type whose
     * ordinal is 3 or more has no slot.
     */
    public UserSettings() {
        Map<String, NotificationAlarm> alarmsByWorkout = new LinkedHashMap<>();
        alarmsByWorkout.put("16058", new NotificationAlarm((NotificationSettingsActivity.TYPE.WORKOUT)));
        alarms.add(alarmsByWorkout);

        alarmsByWorkout = new LinkedHashMap<>();
        alarmsByWorkout.put("16058", new NotificationAlarm((NotificationSettingsActivity.TYPE.WEIGHT)));
        alarms.add(alarmsByWorkout);

        alarmsByWorkout = new LinkedHashMap<>();
        alarmsByWorkout.put("16058", new NotificationAlarm(NotificationSettingsActivity.TYPE.MOTIVATION));
        alarms.add(alarmsByWorkout);

    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public Date getDob() {
        return dob;
    }

    public void setDob(Date dob) {
        this.dob = dob;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getUnitOfMeasure() {
        return unitOfMeasure;
    }

    public void setUnitOfMeasure(String unitOfMeasure) {
        this.unitOfMeasure = unitOfMeasure;
    }

    public float getMusicVolume() {
        return musicVolume;
    }

    public void setMusicVolume(float musicVolume) {
        this.musicVolume = musicVolume;
    }

    public float getVoiceVolume() {
        return voiceVolume;
    }

    public void setVoiceVolume(float voiceVolume) {
        this.voiceVolume = voiceVolume;
    }

    public boolean hasSoundEffects() {
        return soundEffects;
    }

    public void setSoundEffects(boolean soundEffects) {
        this.soundEffects = soundEffects;
    }

    public boolean isTutorialShown() {
        return tutorialShown;
    }

    public void setTutorialShown(boolean tutorialShown) {
        this.tutorialShown = tutorialShown;
    }

    public String getTrainerId() {
        return trainerId;
    }

    public void setTrainerId(String trainerId) {
        this.trainerId = trainerId;
    }

    /**
     * Picks the map for the type's ordinal, then the workout's entry in it; returns null when that
     * workout has no alarm of this type.
     */
    public NotificationAlarm getAlarm(String workoutId, NotificationSettingsActivity.TYPE type) {
        return alarms.get(type.ordinal()).get(workoutId);
    }

    /**
     * The slot comes from the alarm's own type, so it replaces any earlier alarm of that type for
     * this workout and leaves the other types untouched.
     */
    public void setAlarm(String workoutId, NotificationAlarm notificationAlarm) {
        Map<String, NotificationAlarm> alarms = this.alarms.get(notificationAlarm.getType().ordinal());
        alarms.put(workoutId, notificationAlarm);
        this.alarms.set(notificationAlarm.getType().ordinal(), alarms);
    }

    public String getSelectedWorkout() {
        return selectedWorkout;
    }

    public void setSelectedWorkout(String selectedWorkout) {
        this.selectedWorkout = selectedWorkout;
    }

    public double getHeightInCentimeters() {
        return height; //now we only support metric for the height
    }

    /**
     * Returns 0 when no date of birth is set, and ActivityLog treats 0 as unknown. Otherwise it
     * takes the year difference and subtracts one while this year's birthday is still ahead. For
     * example, if the month is the same, today is the 10th and the birthday is the 15th, a
     * difference of 34 becomes 33. The default time zone applies through Calendar.getInstance.
     */
    public int calculateUserAge() {
        if (dob == null) {
            return 0;
        }

        Calendar dobCal = Calendar.getInstance();
        dobCal.setTime(dob);
        Calendar today = Calendar.getInstance();

        int age = today.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR);

        if (today.get(Calendar.MONTH) < dobCal.get(Calendar.MONTH)) {
          age--;
        } else if (today.get(Calendar.MONTH) == dobCal.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dobCal.get(Calendar.DAY_OF_MONTH)) {
          age--;
        }
        return age;
    }

    /**
     * Any value other than METRIC, not only IMPERIAL, yields lb; getHeightUnit below uses the same
     * test.
     */
    public String getWeightUnit() {
        return getUnitOfMeasure().equals(UserSettings.METRIC) ? "kg" : "lb";
    }

    public String getHeightUnit() {
        return getUnitOfMeasure().equals(UserSettings.METRIC) ? "cm" : "ft";
    }
}
