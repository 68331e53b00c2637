/*
 * Models one achievement area: a type chosen from four, resource names for its title and
 * description, and four AchievementItem levels chosen by that type in the constructor. Progress
 * for a workout is the number of its items that report an achievement date, and that count also
 * picks the area's image name. The area counts as pro only when every one of its items is pro.
 * Callers such as AchievementAreasFragment rely on the item count being four, since they show
 * progress as "n/4".
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AchievementCategory {

    private static final String TAG = AchievementCategory.class.getName();

    private Type type;
    private String titleId;
    private String descriptionId;
    private ArrayList<AchievementItem> achievementItems;

    public AchievementCategory(Type type) {
        this.type = type;
        achievementItems = new ArrayList<>();
        // Resource names come from the enum constant: WILL gives "will_title" and
        // "will_description"; Locale.ENGLISH keeps the lowercasing independent of the device
        // language.
        titleId = type.name().toLowerCase(Locale.ENGLISH) + "_title";
        descriptionId = type.name().toLowerCase(Locale.ENGLISH) + "_description";

        // Each category gets its four items in level order, 1 to 4; the default branch would leave
        // the list empty.
        switch (this.type) {
            case RESOLUTION:
                achievementItems.add(new AchievementItem(AchievementItem.Type.R1_FIRST_WORKOUT));
                achievementItems.add(new AchievementItem(AchievementItem.Type.R2_THREE_WORKOUTS_IN_ONE_WEEK));
                achievementItems.add(new AchievementItem(AchievementItem.Type.R3_SEVEN_WORKOUTS_IN_TWO_WEEKS));
                achievementItems.add(new AchievementItem(AchievementItem.Type.R4_TWENTY_ONE_WORKOUTS_IN_ONE_MONTH));
                break;
            case WILL:
                achievementItems.add(new AchievementItem(AchievementItem.Type.W1_TWO_WORKOUTS_IN_ONE_DAY));
                achievementItems.add(new AchievementItem(AchievementItem.Type.W2_THREE_WORKOUTS_IN_ONE_DAY));
                achievementItems.add(new AchievementItem(AchievementItem.Type.W3_TWO_WORKOUTS_PER_DAY_FOR_TWO_DAYS));
                achievementItems.add(new AchievementItem(AchievementItem.Type.W4_THREE_WORKOUTS_PER_DAY_FOR_THREE_DAYS));
                break;
            case HABIT:
                achievementItems.add(new AchievementItem(AchievementItem.Type.H1_THREE_DAYS_OF_TRAINING));
                achievementItems.add(new AchievementItem(AchievementItem.Type.H2_SEVEN_DAYS_OF_TRAINING));
                achievementItems.add(new AchievementItem(AchievementItem.Type.H3_FOURTEEN_DAYS_OF_TRAINING));
                achievementItems.add(new AchievementItem(AchievementItem.Type.H4_TWENTY_ONE_DAYS_OF_TRAINING));
                break;
            case PERSEVERANCE:
                achievementItems.add(new AchievementItem(AchievementItem.Type.P1_TWO_CYCLES_IN_ONE_WORKOUT));
                achievementItems.add(new AchievementItem(AchievementItem.Type.P2_THREE_CYCLES_IN_ONE_WORKOUT));
                achievementItems.add(new AchievementItem(AchievementItem.Type.P3_TWO_CYCLES_FOR_TWO_WORKOUTS_IN_ONE_DAY));
                achievementItems.add(new AchievementItem(AchievementItem.Type.P4_THREE_CYCLES_FOR_THREE_WORKOUTS_IN_ONE_DAY));
                break;
            default:
                break;
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public void setDescriptionId(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    /**
     * The drawable name carries the current level, for example "habit_2" when two HABIT items are
     * achieved, so images named with a suffix from 0 to 4 are expected.
     */
    public String getImageTitle(String workoutId) {
        return getType().name().toLowerCase(Locale.ENGLISH) + "_" + getProgress(workoutId);
    }

    public String getAlertImageTitle() {
        return "share_" + getType().name().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Each item's strategy is evaluated again on every call, and only a non-null date counts, so
     * the result ranges from 0 to the number of items.
     */
    public int getProgress(String workoutId) {
        int completionLevel = 0;

        for (AchievementItem achievementItem: achievementItems) {
            Date achievementDate = achievementItem.isAchieved(workoutId);
            if (achievementDate != null) {
                completionLevel++;
            }
        }

        return completionLevel;
    }

    /**
     * Returns true only when no item reports non-pro, which also makes an empty item list count as
     * pro.
     */
    public boolean isPro() {
        boolean isPro = true;

        for (AchievementItem achievementItem: achievementItems) {
            if (!achievementItem.isPro()) {
                isPro = false;
                break;
            }
        }

        return isPro;
    }

    public ArrayList<AchievementItem> getAchievementItems() {
        return achievementItems;
    }

    public void setAchievementItems(ArrayList<AchievementItem> achievementItems) {
        this.achievementItems = achievementItems;
    }

    /**
     * toString returns the lowercase title, and AchievementItem uses that text as the prefix of
     * its level title names.
     */
    public static enum Type {
        RESOLUTION("resolution"),
        WILL("will"),
        HABIT("habit"),
        PERSEVERANCE("perseverance");

        String title;

        Type(String title) {
            this.title = title;
        }

        @Override
        public String toString() {
            return this.title;
        }
    }
}
