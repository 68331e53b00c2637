/*
 * Holds the app's supported languages and the currently selected one. The selection is applied to
 * the default Locale and the application resources and announced with a local LANGUAGE_CHANGED
 * broadcast. The single instance is built when the class loads; it fills the list and picks the
 * starting language from saved user settings or the system locale. Selecting and persisting are
 * separate steps: setSelectedLanguage changes the running app, and persistSelectedLanguage writes
 * the choice to the default user's settings.
 */
package net.p4p.sevenmin.languages;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.UserSettings;

public class LanguageManager {
    private static final String TAG = LanguageManager.class.getName();
    public static final String LANGUAGE_CHANGED = "language-changed";

    private LanguageModel selectedLanguage;
    private List<LanguageModel> supportedLanguages = new ArrayList<>();

    /**
     * This runs at class load, and the constructor broadcasts and touches resources, so
     * App.baseContext and App.applicationContext must be set before anything first uses
     * LanguageManager.
     */
    private static LanguageManager ourInstance = new LanguageManager();

    public static LanguageManager getInstance() {
        return ourInstance;
    }

    public LanguageManager() {



        // English must stay first, because getInitialLanguage falls back to index 0.
        supportedLanguages.add(new LanguageModel(Language.English));
        supportedLanguages.add(new LanguageModel(Language.Italian));
        supportedLanguages.add(new LanguageModel(Language.Spanish));
        supportedLanguages.add(new LanguageModel(Language.French));
        supportedLanguages.add(new LanguageModel(Language.German));
        supportedLanguages.add(new LanguageModel(Language.Russian));
        supportedLanguages.add(new LanguageModel(Language.Brazilian));
        supportedLanguages.add(new LanguageModel(Language.Chinese));
        supportedLanguages.add(new LanguageModel(Language.Japanese));
        supportedLanguages.add(new LanguageModel(Language.Korean));
        supportedLanguages.add(new LanguageModel(Language.Polish));
        supportedLanguages.add(new LanguageModel(Language.Arabic));
        supportedLanguages.add(new LanguageModel(Language.Turkish));
        supportedLanguages.add(new LanguageModel(Language.Dutch));
        supportedLanguages.add(new LanguageModel(Language.Danish));
        supportedLanguages.add(new LanguageModel(Language.Finnish));
        supportedLanguages.add(new LanguageModel(Language.Greek));
        supportedLanguages.add(new LanguageModel(Language.Hindi));
        supportedLanguages.add(new LanguageModel(Language.Norwegian));
        supportedLanguages.add(new LanguageModel(Language.Romanian));
        supportedLanguages.add(new LanguageModel(Language.Swedish));

        // Applies the starting language at once, so resources and Locale follow it from
        // construction onward.
        setSelectedLanguage(getInitialLanguage());


    }

    private LanguageModel getInitialLanguage() {
        LanguageModel model;
        UserSettings uSettings = UserSettingsManager.getSettingsForDefaultUser();
        /* If there are no preferences saved for this language
        use the locale code from the system
         */
        if (uSettings.getLanguage() == Language.NOT_SET) {
            // Only the language part of the system locale is compared, ignoring case, against each
            // model's system name; a code that matches none falls through to index 0, English.
            String languageCode = Locale.getDefault().getLanguage();
            for (LanguageModel langModel : supportedLanguages) {
                if (langModel.getSystemName().equalsIgnoreCase(languageCode)) {
                    return langModel;
                }
            }
            //The language code which came from the system is not supported on this app, english will be selected then
            model = supportedLanguages.get(0);
            return model;
        } else {
            // A saved value that no model in the list carries also falls back to English.
            for (LanguageModel langModel : supportedLanguages) {
                if (langModel.getId() == uSettings.getLanguage()) {
                    return langModel;
                }
            }
            model = supportedLanguages.get(0);
            return model;
        }
    }

    public void setSelectedLanguage(LanguageModel selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
        // Every call, including the constructor's, updates resources and broadcasts even when the
        // language is unchanged; nothing is written to storage here.
        setResourcesLanguage(this.selectedLanguage);
        Intent intent = new Intent(LANGUAGE_CHANGED);
        LocalBroadcastManager.getInstance(App.baseContext).sendBroadcast(intent);
    }

    public void persistSelectedLanguage() {
        UserSettings uSettings = UserSettingsManager.getSettingsForDefaultUser();
        // Reads the current settings, replaces only the language and writes them back; call it
        // after setSelectedLanguage, or the old choice is saved.
        uSettings.setLanguage(selectedLanguage.getId());
        UserSettingsManager.setSettingsForDefaultUser(uSettings);


    }

    private void setResourcesLanguage(LanguageModel languageModel) {
        // The Locale carries only the system name as its language, with no country, and becomes
        // the JVM default as well as the resources' configuration.
        Locale locale = new Locale(languageModel.getSystemName());
        Locale.setDefault(locale);
        Resources resources = App.applicationContext.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, null);
    }

    public LanguageModel getSelectedLanguage() {
        return selectedLanguage;
    }

    public List<LanguageModel> getSupportedLanguages() {
        return supportedLanguages;
    }

    /**
     * Returns the short name of the current selection, so its value changes as soon as
     * setSelectedLanguage runs.
     */
    public static String getLangKey() {
        return getInstance().getSelectedLanguage().getShortName();
    }
}
