/*
 * Stores one settings object per user as a JSON file named after the user id in a settings folder.
 * Writing always uses the ISO date pattern. Reading tries up to three Gson date patterns in turn
 * and reopens the file for each attempt. A missing or unreadable file yields a fresh UserSettings
 * rather than null, so callers never have to handle an absent result. The two static helpers route
 * both directions through the current user id from UserDataStorage.
 */
package net.p4p.sevenmin.model.managers;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.p4p.sevenmin.model.userdata.UserSettings;

public class UserSettingsManager {
    private static final String TAG = UserSettingsManager.class.getName();
    /**
     * Created eagerly when the class loads; the instance holds no fields, so every call works only
     * on the shared folder path.
     */
    private static UserSettingsManager ourInstance = new UserSettingsManager();

    private final static String folderPath =
            UserDataStorage.FOLDER_PATH + File.separator + "settings";

    /**
     * Used for every write and tried first on read, so files written by this class parse on the
     * first attempt.
     */
    private static final String DATE_FORMAT_ISO = "yyyy-MM-dd";
    /**
     * Tried on read only, after the ISO pattern fails.
     */
    private static final String DATE_FORMAT_AM_PM = "MMM dd, yyyy h:mm:ss a";
    /**
     * Last pattern tried on read; nothing is written with it.
     */
    private static final String DATE_FORMAT_24H = "MMM dd, yyyy H:mm:ss";

    public static UserSettingsManager getInstance() {
        return ourInstance;
    }

    /**
     * Never returns null: with no stored file this yields a new default UserSettings.
     */
    public static UserSettings getSettingsForDefaultUser() {
        return getInstance().read(UserDataStorage.getCurrentUserId());
    }

    public static void setSettingsForDefaultUser(UserSettings userSettings) {
        getInstance().writeSettings(userSettings,UserDataStorage.getCurrentUserId());
    }

    /**
     * Only the write path needs the folder; read checks the file itself and falls back to defaults
     * when the folder is absent.
     */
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

    private UserSettings read(long id) {

        // For id 42 this resolves to settings/42.json under the storage root.
        final File file = new File(folderPath + File.separator + id + ".json");
        UserSettings userSettings = null;
        if (file.exists()) {
            InputStream is = null;
            BufferedReader br = null;
            try {

                InputStream inputStream = new FileInputStream(file);
                StringBuilder contentBuilder = new StringBuilder();
                int ch;
                while ((ch = inputStream.read()) != -1)
                    contentBuilder.append((char) ch);
                inputStream.close();

                // Try each known date format in turn
                try {

                    is = new FileInputStream(file);
                    // Each attempt gets a new stream, because a failed Gson parse leaves the
                    // previous reader at an unknown position.
                    br = new BufferedReader(new InputStreamReader(is));
                    Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT_ISO).create();
                    userSettings = gson.fromJson(br, UserSettings.class);
                } catch (Exception e) {

                    // Closes the reader and stream of the failed ISO attempt before reopening the
                    // file.
                    try {

                        br.close();
                        closeStream(is);

                        is = new FileInputStream(file);
                        br = new BufferedReader(new InputStreamReader(is));

                        Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT_AM_PM).create();
                        userSettings = gson.fromJson(br, UserSettings.class);

                    } catch (Exception e1) {

                        br.close();
                        closeStream(is);

                        is = new FileInputStream(file);
                        br = new BufferedReader(new InputStreamReader(is));
                        Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT_24H).create();
                        // If this last pattern also throws, the catch below takes it and the
                        // defaults are used; the finally block still closes is.
                        userSettings = gson.fromJson(br, UserSettings.class);

                    }

                }
                // Closes the reader of whichever attempt succeeded.
                br.close();

            } catch (IOException | RuntimeException e) {
                // Also catches Gson's runtime parse errors from the third attempt; userSettings is
                // then still null.
                Log.e(TAG, "Error reading database file", e);
            } finally {
                closeStream(is);
            }
        }
        // Null here covers a missing file, all three patterns failing, or Gson returning null for
        // an empty file.
        if (userSettings == null) {
            userSettings = new UserSettings();
        }
        return userSettings;
    }

    /**
     * Logs close failures instead of throwing, so cleanup in finally and catch blocks cannot mask
     * the result.
     */
    private void closeStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing database file", e);
            }
        }
    }

    private void deleteFileIfPresent(long id) {
        final File file = new File(folderPath + File.separator + id + ".json");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * FileOutputStream truncates any existing file for this id, so each save fully replaces the
     * previous settings.
     */
    private void writeSettings(UserSettings userSettings, long id) {
        initIfNeeded();
        Log.e(TAG, "SAVING USER: " + userSettings.getName());
        Gson gson = new GsonBuilder().setDateFormat(DATE_FORMAT_ISO).create();
        String gsonOut = gson.toJson(userSettings);
        final File file = new File(folderPath + File.separator + id + ".json");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Uses the platform default charset, the same one InputStreamReader uses when read()
            // parses the file.
            byte[] contentInBytes = gsonOut.getBytes();
            fos.write(contentInBytes);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e(TAG, "Error writing to database file", e);
        } finally {
            try {
                // Closing a second time after the close in the try has no effect, so this only
                // matters when write or flush threw.
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing database file", e);
            }
        }


    }
}
