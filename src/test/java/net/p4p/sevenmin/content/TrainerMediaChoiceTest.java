package net.p4p.sevenmin.content;

import net.p4p.sevenmin.model.managers.UserDataStorage;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;

/** Exercise.getSelectedTrainerMedia: the user's trainer, else the workout's, else one of the user's trainer's gender, else the first. */
@RunWith(RobolectricTestRunner.class)
public class TrainerMediaChoiceTest {

    static String chosen(String userTrainer, String workoutId) {
        UserSettings s = UserSettingsManager.getSettingsForDefaultUser();
        s.setTrainerId(userTrainer);
        UserSettingsManager.setSettingsForDefaultUser(s);
        Realm realm = Realm.getDefaultInstance();
        Exercise e = realm.where(Exercise.class).equalTo("id", "96").findFirst();
        String id = Exercise.getSelectedTrainerMedia(e, workoutId).getTrainer().getId();
        realm.close();
        return id;
    }

    @Test
    public void trainerMediaChoice() {
        ContentJobsTest.delete(new File(UserDataStorage.FOLDER_PATH));
        assertEquals("1", chosen(null, "16058"));
        assertEquals("2", chosen(null, "16059"));
        assertEquals("2", chosen("2", "16058"));
        assertEquals("1", chosen("1", "16059"));
        assertEquals("2", chosen("4", null));
        assertEquals("1", chosen("5", null));
    }

    /** An exercise filmed from one side only has no right loop: its right loop URL is "", as the left one would be. */
    @Test
    public void rightLoopNotSet() {
        Realm realm = Realm.getDefaultInstance();
        Exercise e = realm.where(Exercise.class).equalTo("id", "11").findFirst();
        assertEquals("", TrainerMedia.getRightLocalLoopUrl(e.getTrainerMedia().get(0)));
        realm.close();
    }
}
