package net.p4p.sevenmin.model.managers;

import net.p4p.sevenmin.App;

/**
 * Root of the user's files, in the app's external files folder. App.onCreate sets baseContext
 * before this class loads.
 */
public class UserDataStorage {
    public static final String FOLDER_PATH = App.baseContext.getExternalFilesDir(null).getAbsolutePath();

    /**
     * One user per install.
     */
    public static long getCurrentUserId() {
        return 1;
    }
}
