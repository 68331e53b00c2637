/*
 * Builds the rows for the weight tracker list from WeightManager's stored weights. reloadData
 * replaces both the raw weight list, newest first, which the chart reads, and the row list, which
 * has a header row first unless the device is a tablet in landscape. Each row is a Data subclass
 * that supplies view type, stable id and a pinned flag for swiping. Reloading creates new row
 * objects, so every pinned flag starts false again.
 */
package net.p4p.sevenmin.viewcontrollers.weighttracker;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.WeightManager;
import net.p4p.sevenmin.model.userdata.Weight;
import net.p4p.sevenmin.utils.ResourceHelper;

public class WeightDataProvider {
    private static final String TAG = WeightDataProvider.class.getName();

    /**
     * Id of the single header row; weight rows use their date in milliseconds instead.
     */
    public static final int HEADER_ID = 0;

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;

    private List<Data> mData;
    private ArrayList<Weight> allWeights;

    public WeightDataProvider() {
        reloadData();
    }

    public ArrayList<Weight> getAllWeights() {
        return allWeights;
    }

    public int getCount() {
        return mData.size();
    }

    public Data getItem(int index) {
        // Rejects positions outside the current row list; a position from before a reload can fall
        // out of range after rows are deleted.
        if (index < 0 || index >= getCount()) {
            throw new IndexOutOfBoundsException("index = " + index);
        }
        return mData.get(index);
    }

    public void reloadData() {
        mData = new LinkedList<>();

        allWeights = WeightManager.getInstance().readDescending(0);

        // Reduces to: not a tablet, or in portrait. Tablets in landscape get no header row, and
        // weight rows then start at position 0.
        if (!ResourceHelper.getBoolean(R.bool.is_tablet) || (ResourceHelper.getBoolean(R.bool.is_tablet) &&
                App.baseContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
            mData.add(new HeaderData(HEADER_ID));
        }

        // allWeights comes back newest first, so rows follow that order.
        for (Weight w : allWeights) {
            mData.add(new WeightData(w));
        }
    }

    /**
     * Appends one weight to allWeights only, not to the row list: a random time within the last 60
     * days (5,184,000 seconds) and a value between 72.4 and 74.4.
     */
    private void insertTestData() {
        int maxTimestamp = (int) (new Date().getTime() / 1000f);
        int two_months_less = 3600*24*30*2;
        int minTimestamp = maxTimestamp - two_months_less;
        long randomTimestamp = (long) (minTimestamp + Math.random() * (maxTimestamp - minTimestamp + 1));
        randomTimestamp *= 1000;

        float randomWeight = 72.4f + (float) (Math.random() * 2);

        allWeights.add(new Weight(new Date(randomTimestamp), randomWeight));
    }

    /**
     * A list row, as seen by the adapter: its view type, a stable id and a pinned flag.
     */
    public static abstract class Data {
        public abstract int getViewType();

        public abstract long getId();

        public abstract boolean isPinned();

        public abstract void setPinned(boolean pinned);
    }

    /**
     * The chart row; its pinned flag is stored but header rows are never swiped.
     */
    public static final class HeaderData extends Data {
        private final long mId;
        private boolean mPinned;

        HeaderData(long id) {
            mId = id;
        }

        @Override
        public int getViewType() {
            return TYPE_HEADER;
        }

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public boolean isPinned() {
            return mPinned;
        }

        @Override
        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }
    }

    /**
     * One row per stored weight, copying its date and value. The id is the date in milliseconds,
     * so two weights with the same timestamp would share an id.
     */
    public static final class WeightData extends Data {
        private double weight;
        private Date date;
        private boolean mPinned;

        WeightData(Weight w) {
            date = w.getDate();
            weight = w.getValue();
        }

        @Override
        public int getViewType() {
            return TYPE_ITEM;
        }

        @Override
        public long getId() {
            return date.getTime();
        }

        public Date getDate() {
            return date;
        }

        public double getWeight() {
            return weight;
        }

        @Override
        public boolean isPinned() {
            return mPinned;
        }

        @Override
        public void setPinned(boolean pinned) {
            mPinned = pinned;
        }
    }
}
