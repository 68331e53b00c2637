/*
 * Holds the fixed catalogue of 23 quotes and 50 motivations, built once when the singleton is
 * created. Each entry resolves its string resource ids at construction by building a name from its
 * index. Motivations past the seventh are marked closed unless the pro flag is set. The list and
 * detail screens read these lists and ids and pass the ids to the resource helper.
 */
package net.p4p.sevenmin.viewcontrollers.dailymotivation;

import java.util.ArrayList;
import java.util.List;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.utils.ResourceHelper;

public class MotivationManager {

    private static final String TAG = MotivationManager.class.getName();

    /**
     * Created eagerly when the class loads, and the constructor reads App.baseContext, so that
     * context must be set before the first getInstance call.
     */
    private static MotivationManager ourInstance = new MotivationManager();

    public static MotivationManager getInstance() {
        return ourInstance;
    }

    private List<Quote> allQuotes = new ArrayList<Quote>();
    /**
     * Returns the live list, so callers share and can change the same instances.
     */
    public List<Quote> getAllQuotes() {
        return allQuotes;
    }

    private List<Motivation> allMotivations;
    public List<Motivation> getAllMotivations() {
        return allMotivations;
    }

    private MotivationManager() {
        // Adding the quotes
        for (int i = 1; i <= 23; i++) {
            allQuotes.add(new Quote(i));
        }

        // Adding the motivations
        allMotivations = new ArrayList<>();
        // Motivations 1 to 50 are stored in order, so position p holds index p+1.
        for (int i = 1; i <= 50; i++) {
            allMotivations.add(new Motivation(i));
        }
    }

    /**
     * Linear search by index. Returns null when nothing matches, for example for 0 or 51.
     */
    public Motivation getMotivationWithIndex(int idx) {
        for(Motivation currMotivation : allMotivations)
            if(currMotivation.index == idx)
                return currMotivation;
        return null;
    }

    public class Quote {

        private int quoteId;
        private int authorId;

        public Quote(int index) {
            String quoteStr = "quote_" + index;
            String authorStr = "author_" + index;
            // getIdentifier returns 0 when no string has that name, so a missing resource shows up
            // as id 0, not as an error.
            quoteId = App.baseContext.getResources().getIdentifier(quoteStr, "string", App.baseContext.getPackageName());
            authorId = App.baseContext.getResources().getIdentifier(authorStr, "string", App.baseContext.getPackageName());
        }

        public int getQuoteId() {
            return quoteId;
        }

        public int getAuthorId() {
            return authorId;
        }
    }

    public class Motivation {
        private int index;
        private int titleId;
        private int descriptionId;
        /**
         * Only the constructor changes this, so the locked state is fixed for the lifetime of the
         * instance.
         */
        private boolean isClosed = false;

        public Motivation(int index) {
            this.index = index;

            String titleString = "motivation_title_" + index;
            String descriptionString = "motivation_description_" + index;
            titleId = App.baseContext.getResources().getIdentifier(titleString, "string", App.baseContext.getPackageName());
            descriptionId = App.baseContext.getResources().getIdentifier(descriptionString, "string", App.baseContext.getPackageName());

            // Without the pro flag, indexes 1 to 7 stay open and 8 to 50 are closed; with it,
            // every motivation is open.
            if (!ResourceHelper.getBoolean(R.bool.is_pro) && index > 7) {
                isClosed = true;
            }
        }

        public int getIndex() {
            return index;
        }

        public int getTitleId() {
            return titleId;
        }

        public int getDescriptionId() {
            return descriptionId;
        }

        public boolean isClosed() {
            return isClosed;
        }
    }
}
