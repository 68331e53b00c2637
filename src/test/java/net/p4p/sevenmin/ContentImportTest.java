/*
 * Starting the app under Robolectric runs App.onCreate and, with it, the first-run import. The
 * test then checks for 7 workouts, 53 exercises, and an English title of Seven Min on the workout
 * with id 16058.
 */
package net.p4p.sevenmin;

import net.p4p.sevenmin.api.ApiManager;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.Workout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContentImportTest {

    @Test
    public void appStartImportsTheBundledContent() {
        // The test opens its own instance and closes it once the checks have passed.
        Realm realm = Realm.getDefaultInstance();
        assertEquals(7, realm.where(Workout.class).findAll().size());
        assertEquals(53, realm.where(Exercise.class).findAll().size());
        assertEquals("Seven Min", realm.where(Workout.class).equalTo("id", "16058").findFirst().getTitle().getEn());
        realm.close();
    }
}
