/*
 * Represents one achievement level, built from its Type alone. The constructor works out the
 * owning category and the level number from the enum's position, builds the level title resource
 * name, and picks the matching strategy object. isAchieved hands the workout id to that strategy,
 * so the rule for each achievement lives in its strategy class, and this class only routes to it.
 * A non-null date from isAchieved is what AchievementCategory counts as progress.
 */
package net.p4p.sevenmin.viewcontrollers.achievements;

import java.util.Date;
import java.util.Locale;

public class AchievementItem {

    private static final String TAG = AchievementItem.class.getName();

    private Type type;
    private Date achievementDate;
    /**
     * Derived from the type's position in the constructor rather than passed in, so it stays in
     * step with the Type order.
     */
    private AchievementCategory.Type categoryType;
    private String titleId;
    private AchievementStrategy achievementStrategy;

    public AchievementItem(Type type) {
        this.type = type;

        // This relies on Type being declared in blocks of four per category: for example
        // H3_FOURTEEN_DAYS_OF_TRAINING has ordinal 10, which fails the checks for 4 and 8 but
        // passes the one for 12, so its category is HABIT.
        if (type.ordinal() < 4) {
            categoryType = AchievementCategory.Type.RESOLUTION;
        } else if (type.ordinal() < 8) {
            categoryType = AchievementCategory.Type.WILL;
        } else if (type.ordinal() < 12) {
            categoryType = AchievementCategory.Type.HABIT;
        } else {
            categoryType = AchievementCategory.Type.PERSEVERANCE;
        }

        // The level is the position within its block of four: ordinal 10 gives 10 % 4 + 1 = 3, so
        // the title becomes "habit_level_3".
        String postfix = "_level_" + (type.ordinal() % 4 + 1);
        titleId = categoryType.toString().toLowerCase(Locale.ENGLISH) + postfix;

        // All sixteen Type values have a case here, so with the current enum every item gets a
        // strategy and the default branch is not reached.
        switch (this.type) {
            case R1_FIRST_WORKOUT:
                achievementStrategy = new R1Strategy();
                break;
            case R2_THREE_WORKOUTS_IN_ONE_WEEK:
                achievementStrategy = new R2Strategy();
                break;
            case R3_SEVEN_WORKOUTS_IN_TWO_WEEKS:
                achievementStrategy = new R3Strategy();
                break;
            case R4_TWENTY_ONE_WORKOUTS_IN_ONE_MONTH:
                achievementStrategy = new R4Strategy();
                break;
            case W1_TWO_WORKOUTS_IN_ONE_DAY:
                achievementStrategy = new W1Strategy();
                break;
            case W2_THREE_WORKOUTS_IN_ONE_DAY:
                achievementStrategy = new W2Strategy();
                break;
            case W3_TWO_WORKOUTS_PER_DAY_FOR_TWO_DAYS:
                achievementStrategy = new W3Strategy();
                break;
            case W4_THREE_WORKOUTS_PER_DAY_FOR_THREE_DAYS:
                achievementStrategy = new W4Strategy();
                break;
            case H1_THREE_DAYS_OF_TRAINING:
                achievementStrategy = new H1Strategy();
                break;
            case H2_SEVEN_DAYS_OF_TRAINING:
                achievementStrategy = new H2Strategy();
                break;
            case H3_FOURTEEN_DAYS_OF_TRAINING:
                achievementStrategy = new H3Strategy();
                break;
            case H4_TWENTY_ONE_DAYS_OF_TRAINING:
                achievementStrategy = new H4Strategy();
                break;
            case P1_TWO_CYCLES_IN_ONE_WORKOUT:
                achievementStrategy = new P1Strategy();
                break;
            case P2_THREE_CYCLES_IN_ONE_WORKOUT:
                achievementStrategy = new P2Strategy();
                break;
            case P3_TWO_CYCLES_FOR_TWO_WORKOUTS_IN_ONE_DAY:
                achievementStrategy = new P3Strategy();
                break;
            case P4_THREE_CYCLES_FOR_THREE_WORKOUTS_IN_ONE_DAY:
                achievementStrategy = new P4Strategy();
                break;
            default:
                break;
        }

    }

    public boolean isPro() {

        return false;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public AchievementCategory.Type getCategoryType() {
        return categoryType;
    }

    public void setCategoryType(AchievementCategory.Type categoryType) {
        this.categoryType = categoryType;
    }

    public String getTitleId() {
        return titleId;
    }

    /**
     * The return value is a date rather than a boolean: callers treat any non-null date as
     * achieved and null as not yet achieved.
     */
    public Date isAchieved(String workoutId) {
        return achievementStrategy.isAchieved(workoutId);
    }

    public static Date isPseudoAchieved() {

        return null;
    }


    /**
     * The declaration order must stay in blocks of four per category (RESOLUTION, WILL, HABIT,
     * PERSEVERANCE), with levels 1 to 4 inside each block, because the constructor derives the
     * category and level from the ordinal.
     */
    public enum Type {
        R1_FIRST_WORKOUT,
        R2_THREE_WORKOUTS_IN_ONE_WEEK,
        R3_SEVEN_WORKOUTS_IN_TWO_WEEKS,
        R4_TWENTY_ONE_WORKOUTS_IN_ONE_MONTH,

        W1_TWO_WORKOUTS_IN_ONE_DAY,
        W2_THREE_WORKOUTS_IN_ONE_DAY,
        W3_TWO_WORKOUTS_PER_DAY_FOR_TWO_DAYS,
        W4_THREE_WORKOUTS_PER_DAY_FOR_THREE_DAYS,

        H1_THREE_DAYS_OF_TRAINING,
        H2_SEVEN_DAYS_OF_TRAINING,
        H3_FOURTEEN_DAYS_OF_TRAINING,
        H4_TWENTY_ONE_DAYS_OF_TRAINING,

        P1_TWO_CYCLES_IN_ONE_WORKOUT,
        P2_THREE_CYCLES_IN_ONE_WORKOUT,
        P3_TWO_CYCLES_FOR_TWO_WORKOUTS_IN_ONE_DAY,
        P4_THREE_CYCLES_FOR_THREE_WORKOUTS_IN_ONE_DAY;

    }
}
