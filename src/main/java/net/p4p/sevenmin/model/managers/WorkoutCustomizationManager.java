/*
 * Stores at most one customization per workout id as a JSON file named <workoutId>_<millis>.json.
 * create clears every file whose name starts with that id before writing the new one. readFirst
 * returns the stored customization, or falls back to WorkoutCustomization.getDefaultCustomization,
 * so callers always get an object. Matching compares only the text before the first underscore of
 * each file name with the id.
 */
package net.p4p.sevenmin.model.managers;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

import net.p4p.sevenmin.model.userdata.WorkoutCustomization;

public class WorkoutCustomizationManager {
    private static final String TAG = WorkoutCustomizationManager.class.getName();
    private static WorkoutCustomizationManager ourInstance = new WorkoutCustomizationManager();

    private final static String folderPath =
            UserDataStorage.FOLDER_PATH + File.separator + "workout_customizations";

    public static WorkoutCustomizationManager getInstance() {
        return ourInstance;
    }

    private void initIfNeeded() {
        if (!dbExists()) initDB();
    }

    private boolean dbExists() {
        final File file = new File(folderPath);
        return file.exists();
    }

    private void initDB() {
        final File file = new File(folderPath);
        file.mkdirs();
    }

    /**
     * A file named abc_<millis>.json splits into "abc" and "<millis>.json", so it matches the id
     * "abc" and is deleted; names without an underscore are skipped.
     */
    private void deleteFileIfPresent(String workoutId) {
        final File file = new File(folderPath);
        if (file.exists() && file.listFiles() != null) {
            final File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                final File fileToCheck = files[i];
                final String[] titleParts = fileToCheck.getName().split("_");
                if (titleParts.length >= 2) {
                    String savedId = titleParts[0];
                    if (savedId.equals(workoutId)) {
                        fileToCheck.delete();
                    }
                }
            }
        }
    }

    private void saveFile(WorkoutCustomization workoutModification) {
        // The timestamp keeps file names unique across repeated saves of the same workout.
        final String title = workoutModification.getWorkoutId() + "_" +
                new Date().getTime() + ".json";
        final File file = new File(folderPath + File.separator + title);
        final Gson gson = new Gson();
        final String gsonOut = gson.toJson(workoutModification);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) file.createNewFile();
            fos = new FileOutputStream(file);
            byte[] contentInBytes = gsonOut.getBytes();
            fos.write(contentInBytes);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing to database file", e);
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing database file", e);
            }
        }
    }

    /**
     * The folder is created first, then old files for the id are removed, so a later readFirst
     * finds only this save.
     */
    public void create(WorkoutCustomization workoutModification) {
        initIfNeeded();
        deleteFileIfPresent(workoutModification.getWorkoutId());
        saveFile(workoutModification);
    }

    /**
     * With several files for one id, the result depends on listFiles order, which the file system
     * does not guarantee.
     */
    public WorkoutCustomization readFirst(String workoutId) {
        final File file = new File(folderPath);
        if (file.exists() && file.listFiles() != null) {
            final File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                final File fileToCheck = files[i];
                final String[] titleParts = fileToCheck.getName().split("_");
                if (titleParts.length >= 2) {
                    String savedId = titleParts[0];
                    if (savedId.equals(workoutId)) {
                        try {
                            FileInputStream fis = new FileInputStream(fileToCheck);
                            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = reader.readLine()) != null) {
                                sb.append(line).append("\n");
                            }
                            // Closing the reader also closes the underlying file stream opened
                            // just above.
                            reader.close();
                            Gson gson = new Gson();
                            WorkoutCustomization workoutModification = gson.fromJson(sb.toString(), WorkoutCustomization.class);
                            return workoutModification;
                        } catch (Exception e) {
                            // On a read or parse failure the loop continues with the next file,
                            // and the default below is used if none succeeds.
                            Log.e(TAG, "Error while reading a file", e);
                        }
                    }
                }
            }
        }
        // Reached when the folder is missing, no file matches the id, or every matching file fails
        // to parse.
        return WorkoutCustomization.getDefaultCustomization(workoutId);
    }

    /**
     * Removes every stored file for the id; a later readFirst then returns the default
     * customization.
     */
    public void delete(String workoutId) {
        deleteFileIfPresent(workoutId);
    }
}
