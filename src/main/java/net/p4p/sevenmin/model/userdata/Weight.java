/*
 * Immutable weight entry that pairs a date with a value in kilograms. Two comparators order
 * entries by date, oldest first or newest first.
 */
package net.p4p.sevenmin.model.userdata;

import java.util.Comparator;
import java.util.Date;

public class Weight {

    public static class WeightComparatorAscending implements Comparator<Weight> {
        @Override
        public int compare(Weight w1, Weight w2) {
            // Uses Date.compareTo, so an entry with a null date makes the sort throw
            // NullPointerException.
            return w1.getDate().compareTo(w2.getDate());
        }
    }

    public static class WeightComparatorDescending implements Comparator<Weight> {
        @Override
        public int compare(Weight w1, Weight w2) {
            // Reverses the order by swapping the operands rather than negating the result.
            return w2.getDate().compareTo(w1.getDate());
        }
    }

    private Date date;
    // kilograms
    private double value;

    public Weight(Date date, double value) {
        this.date = date;
        this.value = value;
    }

    public Date getDate() {
        return date;
    }

    public double getValue() {
        return value;
    }
}
