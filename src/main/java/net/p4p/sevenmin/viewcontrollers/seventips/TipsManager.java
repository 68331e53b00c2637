/*
 * Holds the fixed catalogue of tips in one process-wide instance, built eagerly when the class is
 * loaded. Each of the two Category objects is created once from its CategoryType and fills its own
 * list of Tip objects in a set order. Each Tip maps its TipType to drawable and string resource
 * ids. Lookups by category type, by tip type and from a tip back to its category all search these
 * two shared lists, so screens that look up the same tip get the same object. Tip and Category are
 * inner classes, so each one needs an enclosing TipsManager to be created.
 */
package net.p4p.sevenmin.viewcontrollers.seventips;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.p4p.sevenmin.R;

public class TipsManager {

    private static final String TAG = TipsManager.class.getName();

    /**
     * Created when the class is initialised, and the private constructor leaves this as the only
     * instance. The two category fields below are built while it is constructed, in their
     * declaration order.
     */
    private static TipsManager ourInstance = new TipsManager();

    public static TipsManager getInstance() {
        return ourInstance;
    }

    /**
     * Built once and returned as they are by the getters below, so every caller shares these
     * objects and their lists.
     */
    private Category foodCategory = new Category(CategoryType.FOOD);
    private Category weightCategory = new Category(CategoryType.WEIGHT);

    private TipsManager() {

    }

    public Category getFoodCategory() {
        return foodCategory;
    }

    public Category getWeightCategory() {
        return weightCategory;
    }

    /**
     * Returns null for any type without a case; with the two current constants, every value maps
     * to a category.
     */
    public Category getCategoryByType(CategoryType cType)
    {
        Category category = null;

        switch (cType) {
            case FOOD:
                category = getFoodCategory();
                break;
            case WEIGHT:
                category = getWeightCategory();
                break;
            default:
                break;
        }

        return category;
    }

    /**
     * Searches food tips first and then weight tips, returning the first one with a matching type,
     * or null if none matches. For Weight_Plan it checks all seven food tips and then finds the
     * second weight tip.
     */
    public Tip getTipByType(TipType tipType)
    {
        for (Tip t : foodCategory.getTipsList()) {
            if (t.getType() == tipType) { return t; }
        }

        for (Tip t : weightCategory.getTipsList()) {
            if (t.getType() == tipType) { return t; }
        }

        return null;
    }

    /**
     * Uses List.contains, which compares with equals. Tip doesn't override equals, so only the
     * objects held by this manager match, and a separately built Tip of the same type yields null.
     */
    public Category getCategoryForTip(Tip t)
    {
       return  foodCategory.getTipsList().contains(t) ? foodCategory :
                weightCategory.getTipsList().contains(t) ? weightCategory :
                        null;
    }

    /**
     * One tip's type and its image, title and description resource ids, all fixed at construction.
     */
    public class Tip {

        private TipType type;
        private int imgId;
        private int titleId;
        private int shortDescriptionId;
        private int longDescriptionId;

        /**
         * Each TipType constant has a case below; a type without one would leave all four ids at
         * 0.
         */
        public Tip(TipType type) {

            this.type = type;

            switch (this.type) {

                case Food_Chili:
                    imgId = R.drawable.tip_food_chili;
                    titleId = R.string.chili_title;
                    shortDescriptionId = R.string.chili_short_description;
                    longDescriptionId = R.string.chili_long_description;
                    break;

                case Food_Cinnamon:
                    imgId = R.drawable.tip_food_cinnamon;
                    titleId = R.string.cinnamon_title;
                    shortDescriptionId = R.string.cinnamon_short_description;
                    longDescriptionId = R.string.cinnamon_long_description;
                    break;

                case Food_Apple:
                    imgId = R.drawable.tip_food_apples;
                    titleId = R.string.apples_title;
                    shortDescriptionId = R.string.apples_short_description;
                    longDescriptionId = R.string.apples_long_description;
                    break;

                case Food_Celery:
                    imgId = R.drawable.tip_food_celery;
                    titleId = R.string.celery_title;
                    shortDescriptionId = R.string.celery_short_description;
                    longDescriptionId = R.string.celery_long_description;
                    break;

                case Food_Grapefruit:
                    imgId = R.drawable.tip_food_grapefruit;
                    titleId = R.string.grapefruit_title;
                    shortDescriptionId = R.string.grapefruit_short_description;
                    longDescriptionId = R.string.grapefruit_long_description;
                    break;

                case Food_Berries:
                    imgId = R.drawable.tip_food_berries;
                    titleId = R.string.berries_title;
                    shortDescriptionId = R.string.berries_short_description;
                    longDescriptionId = R.string.berries_long_description;
                    break;

                case Food_Chocolate:
                    imgId = R.drawable.tip_food_chocolate;
                    titleId = R.string.chocolate_title;
                    shortDescriptionId = R.string.chocolate_short_description;
                    longDescriptionId = R.string.chocolate_long_description;
                    break;

                case Weight_Fiber:
                    imgId = R.drawable.tip_weight_fiber;
                    titleId = R.string.fiber_title;
                    shortDescriptionId = R.string.fiber_short_description;
                    longDescriptionId = R.string.fiber_long_description;
                    break;

                case Weight_Plan:
                    imgId = R.drawable.tip_weight_plan;
                    titleId = R.string.plan_title;
                    shortDescriptionId = R.string.plan_short_description;
                    longDescriptionId = R.string.plan_long_description;
                    break;

                case Weight_Proteins:
                    imgId = R.drawable.tip_weight_proteins;
                    titleId = R.string.proteins_title;
                    shortDescriptionId = R.string.proteins_short_description;
                    longDescriptionId = R.string.proteins_long_description;
                    break;

                case Weight_Habit:
                    imgId = R.drawable.tip_weight_habit;
                    titleId = R.string.habit_title;
                    shortDescriptionId = R.string.habit_short_description;
                    longDescriptionId = R.string.habit_long_description;
                    break;

                case Weight_Carbs:
                    imgId = R.drawable.tip_weight_carbs;
                    titleId = R.string.carbs_title;
                    shortDescriptionId = R.string.carbs_short_description;
                    longDescriptionId = R.string.carbs_long_description;
                    break;

                case Weight_Routine:
                    imgId = R.drawable.tip_weight_routine;
                    titleId = R.string.routine_title;
                    shortDescriptionId = R.string.routine_short_description;
                    longDescriptionId = R.string.routine_long_description;
                    break;

                case Weight_Stress:
                    imgId = R.drawable.tip_weight_stress;
                    titleId = R.string.stress_title;
                    shortDescriptionId = R.string.stress_short_description;
                    longDescriptionId = R.string.stress_long_description;
                    break;


                default:
                    break;
            }
        }

        public TipType getType() { return type; }
        public int getImgId() { return imgId; }
        public int getTitleId() { return titleId; }
        public int getShortDescriptionId() { return shortDescriptionId; }
        public int getLongDescriptionId() { return longDescriptionId; }
    }

    /**
     * A group of tips with header image and title ids; the order of its list is the order in which
     * the tip screens show them.
     */
    public class Category {

        private CategoryType type;
        private int imgId;
        private int titleId;
        /**
         * Filled only in the constructor and handed out by getTipsList without copying, so its
         * size is the item count that TipListAdapter reports.
         */
        private List<Tip> tipsList = new ArrayList<>();

        public Category(CategoryType type) {
            this.type = type;

            // List positions matter to the tablet grid, which widens items 0 and 3. For FOOD those
            // are chili and celery, and for WEIGHT they are fiber and habit.
            switch (this.type) {

                case FOOD:
                    imgId = R.drawable.cat_fat_burning_foods;
                    titleId = R.string.food_category_title;
                    tipsList.add(new Tip(TipType.Food_Chili));
                    tipsList.add(new Tip(TipType.Food_Cinnamon));
                    tipsList.add(new Tip(TipType.Food_Apple));
                    tipsList.add(new Tip(TipType.Food_Celery));
                    tipsList.add(new Tip(TipType.Food_Grapefruit));
                    tipsList.add(new Tip(TipType.Food_Berries));
                    tipsList.add(new Tip(TipType.Food_Chocolate));
                    break;

                case WEIGHT:
                    imgId =  R.drawable.cat_loose_weight;
                    titleId =  R.string.weight_category_title;
                    tipsList.add(new Tip(TipType.Weight_Fiber));
                    tipsList.add(new Tip(TipType.Weight_Plan));
                    tipsList.add(new Tip(TipType.Weight_Proteins));
                    tipsList.add(new Tip(TipType.Weight_Habit));
                    tipsList.add(new Tip(TipType.Weight_Carbs));
                    tipsList.add(new Tip(TipType.Weight_Routine));
                    tipsList.add(new Tip(TipType.Weight_Stress));
                    break;

                default:
                    break;
            }
        }

        public CategoryType getType() { return type; }

        public int getImgId() { return imgId; }

        public int getTitleId() { return titleId; }

        public List<Tip> getTipsList() { return tipsList; }
    }

    /**
     * The ordinal is what TipListActivity receives as CATEGORY_ID, so reordering these constants
     * changes which category an index opens.
     */
    public enum CategoryType {
        FOOD,
        WEIGHT
    }

    /**
     * Ordinals travel between screens as TipDetailsActivity.TIP_ID, so the order of these
     * constants is part of how a tip is identified.
     */
    public enum TipType {
        Food_Chili,
        Food_Cinnamon,
        Food_Apple,
        Food_Celery,
        Food_Grapefruit,
        Food_Berries,
        Food_Chocolate,
        Weight_Fiber,
        Weight_Plan,
        Weight_Proteins,
        Weight_Habit,
        Weight_Carbs,
        Weight_Routine,
        Weight_Stress
    }
}
