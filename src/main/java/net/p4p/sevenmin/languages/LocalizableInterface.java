package net.p4p.sevenmin.languages;

/**
 * Implemented by classes that set their displayed text for the current language.
 */
public interface LocalizableInterface {

    /**
     * Method to localize the interface
     */
    void localizeInterface();
}
