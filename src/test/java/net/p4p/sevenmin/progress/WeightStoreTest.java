/*
 * Checks WeightManager against an empty store: four weights are saved on three days, read back
 * newest first and oldest first, and looked up by day. Then today's weight is deleted and the
 * latest falls back to yesterday's.
 */
package net.p4p.sevenmin.progress;

import net.p4p.sevenmin.model.managers.WeightManager;
import net.p4p.sevenmin.model.userdata.Weight;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** WeightManager: one weight per day, in kilograms, read oldest or newest first, deleted by day. */
@RunWith(RobolectricTestRunner.class)
public class WeightStoreTest {

    private final WeightManager store = WeightManager.getInstance();

    @Before
    public void clean() {
        Record.clear();
    }

    @Test
    public void keepsOneWeightPerDayAndDeletesByDay() {
        // After Record.clear() nothing is stored, so the latest weight is 0 and a lookup returns
        // null.
        assertEquals(0f, store.getLatestWeightInKilograms(), 0);
        assertNull(store.readFirst(Record.at(0, 0)));
        store.create(new Weight(Record.at(0, 0), 78.5));
        store.create(new Weight(Record.at(-40, 0), 80.0));
        store.create(new Weight(Record.at(-1, 0), 79.0));
        // A second weight on the same day still leaves three entries, and later reads see 79.2
        // rather than 79.0, so this create replaces the earlier one for that day.
        store.create(new Weight(Record.at(-1, 20), 79.2));

        ArrayList<Weight> newestFirst = store.readDescending(0);
        assertEquals(3, newestFirst.size());
        assertEquals(78.5, newestFirst.get(0).getValue(), 0);
        assertEquals(79.2, newestFirst.get(1).getValue(), 0);
        assertEquals(80.0, store.readAscending(0).get(0).getValue(), 0);
        assertEquals(78.5f, store.getLatestWeightInKilograms(), 0);
        // The lookup at 9:00 finds the entry made at 20:00, so readFirst matches by day, not by
        // exact time.
        assertEquals(79.2, store.readFirst(Record.at(-1, 9)).getValue(), 0);

        // A time of 15:00 removes the entry stored at midnight, again matched by day.
        store.delete(Record.at(0, 15));
        assertNull(store.readFirst(Record.at(0, 0)));
        assertEquals(2, store.readAscending(0).size());
        assertEquals(79.2f, store.getLatestWeightInKilograms(), 0.001);
    }
}
