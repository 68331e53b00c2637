/*
 * Builds the display and lookup data for one Language value: the constructor switches on the enum
 * and fills a numeric id, an English name, a native name, a flag asset, a YouTube channel address,
 * a short code and a system language code. All getters but one only return these values. Only the
 * flag choice for English and Brazilian depends on the device, read from the default Locale at
 * construction time. getLocalizedName does the only lookup: it resolves a string resource keyed by
 * the English name and capitalizes the result.
 */
package net.p4p.sevenmin.languages;

import java.util.Locale;

import net.p4p.sevenmin.utils.ResourceHelper;

import org.apache.commons.lang3.text.WordUtils;

public class LanguageModel {
    // Class members
    private Language id;
    /**
     * Fixed per language, from 1 for English through 21 for Swedish; a Language value without a
     * case below keeps the default 0.
     */
    private long     numericId;
    private String   name;
    private String   originalName;
    /**
     * Refers to a PNG in the app's bundled flags asset folder rather than to a remote image.
     */
    private String   flagUrl;
    private String   youTubeUrl;
    /**
     * Differs from systemName for Brazilian (br vs pt), Chinese (cn vs zh), Japanese (jp vs ja),
     * Dutch (du vs nl) and Greek (gr vs el); in every other case the two codes are equal.
     */
    private String   shortName;
    /**
     * Holds codes in the form Locale language codes take, such as zh, ja, nl and el, unlike
     * shortName.
     */
    private String   systemName;

    // Constructor
    public LanguageModel(Language language) {

        // Stored before the switch, so getId returns the constructor argument even when no case
        // below matches.
        this.id = language;

        // Each case sets all seven remaining fields; a null argument throws NullPointerException
        // here, because a switch on an enum dereferences its value.
        switch (this.id) {
            case English:
                this.numericId = 1;
                this.name = "English";
                this.originalName = "English";
                this.flagUrl = "file:///android_asset/flags/United-States.png";
                // Read once at construction: an English model built while the device country is GB
                // (compared case-insensitively) gets the UK flag, any other country the US flag,
                // and a later locale change does not update an existing object.
                if(Locale.getDefault().getCountry().equalsIgnoreCase("GB")) {
                    this.flagUrl = "file:///android_asset/flags/United-Kingdom.png";
                }
                this.youTubeUrl = "https://www.youtube.com/c/Passion4Profession";
                this.shortName = "en";
                this.systemName = "en";
                break;

            case Italian:
                this.numericId = 2;
                this.name = "Italian";
                this.originalName = "Italiano";
                this.flagUrl = "file:///android_asset/flags/Italy.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PItalia";
                this.shortName = "it";
                this.systemName = "it";
                break;

            case Spanish:
                this.numericId = 3;
                this.name = "Spanish";
                this.originalName = "Español";
                this.flagUrl = "file:///android_asset/flags/Spain.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PEspanol";
                this.shortName = "es";
                this.systemName = "es";
                break;

            case French:
                this.numericId = 4;
                this.name = "French";
                this.originalName = "Français";
                this.flagUrl = "file:///android_asset/flags/France.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PFrancais";
                this.shortName = "fr";
                this.systemName = "fr";
                break;

            case German:
                this.numericId = 5;
                this.name = "German";
                this.originalName = "Deutsch";
                this.flagUrl = "file:///android_asset/flags/Germany.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PDeutsch";
                this.shortName = "de";
                this.systemName = "de";
                break;

            case Russian:
                this.numericId = 6;
                this.name = "Russian";
                this.originalName = "Русский";
                this.flagUrl = "file:///android_asset/flags/Russia.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PRussian";
                this.shortName = "ru";
                this.systemName = "ru";
                break;

            case Brazilian:
                this.numericId = 7;
                // The English name is Portuguese rather than Brazilian, so getLocalizedName looks
                // up the resource for Portuguese.
                this.name = "Portuguese";
                this.originalName = "Português";
                this.flagUrl = "file:///android_asset/flags/Brazil.png";
                // Same pattern as English: the Brazil flag unless the device country is PT, in
                // which case the Portugal flag; the names and codes stay the same either way.
                if(Locale.getDefault().getCountry().equalsIgnoreCase("PT")) {
                    this.flagUrl = "file:///android_asset/flags/Portugal.png";
                }
                this.youTubeUrl = "https://www.youtube.com/c/P4PBrasil";
                // getShortName yields br here while getSystemName yields pt, so a caller that
                // needs a Locale-style code has to read systemName.
                this.shortName = "br";
                this.systemName = "pt";
                break;

            case Chinese:
                this.numericId = 8;
                this.name = "Chinese";
                this.originalName = "中文";
                this.flagUrl = "file:///android_asset/flags/China.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PChina";
                this.shortName = "cn";
                this.systemName = "zh";
                break;

            case Japanese:
                this.numericId = 9;
                this.name = "Japanese";
                this.originalName = "日本語";
                this.flagUrl = "file:///android_asset/flags/Japan.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PJapan";
                this.shortName = "jp";
                this.systemName = "ja";
                break;

            case Korean:
                this.numericId = 10;
                this.name = "Korean";
                this.originalName = "한국어";
                this.flagUrl = "file:///android_asset/flags/South-Korea.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PKorean";
                this.shortName = "ko";
                this.systemName = "ko";
                break;

            case Polish:
                this.numericId = 11;
                this.name = "Polish";
                this.originalName = "Polski";
                this.flagUrl = "file:///android_asset/flags/Poland.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PPolish";
                this.shortName = "pl";
                this.systemName = "pl";
                break;

            case Arabic:
                this.numericId = 12;
                this.name = "Arabic";
                this.originalName = "العربية";
                this.flagUrl = "file:///android_asset/flags/Saudi-Arabia.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PArabic";
                this.shortName = "ar";
                this.systemName = "ar";
                break;

            case Turkish:
                this.numericId = 13;
                this.name = "Turkish";
                this.originalName = "Türkçe";
                this.flagUrl = "file:///android_asset/flags/Turkey.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PTurkish";
                this.shortName = "tr";
                this.systemName = "tr";
                break;

            case Dutch:
                this.numericId = 14;
                this.name = "Dutch";
                this.originalName = "Nederlands";
                this.flagUrl = "file:///android_asset/flags/Netherlands.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PNetherlands";
                this.shortName = "du";
                this.systemName = "nl";
                break;

            case Danish:
                this.numericId = 15;
                this.name = "Danish";
                this.originalName = "Dansk";
                this.flagUrl = "file:///android_asset/flags/Denmark.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PDenmark";
                this.shortName = "da";
                this.systemName = "da";
                break;

            case Finnish:
                this.numericId = 16;
                this.name = "Finnish";
                this.originalName = "Suomi";
                this.flagUrl = "file:///android_asset/flags/Finland.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PFinland";
                this.shortName = "fi";
                this.systemName = "fi";
                break;

            case Greek:
                this.numericId = 17;
                this.name = "Greek";
                this.originalName = "Ελληνικά";
                this.flagUrl = "file:///android_asset/flags/Greece.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PGreece";
                this.shortName = "gr";
                this.systemName = "el";
                break;

            case Hindi:
                this.numericId = 18;
                this.name = "Hindi";
                this.originalName = "हिंदी";
                this.flagUrl = "file:///android_asset/flags/India.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PIndia";
                this.shortName = "hi";
                this.systemName = "hi";
                break;

            case Norwegian:
                this.numericId = 19;
                this.name = "Norwegian";
                this.originalName = "Norsk";
                this.flagUrl = "file:///android_asset/flags/Norway.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PNorway";
                // Norwegian systems report the Bokmal code "nb", which is also the shortName.
                this.shortName = "nb";
                this.systemName = "nb";
                break;

            case Romanian:
                this.numericId = 20;
                this.name = "Romanian";
                this.originalName = "Română";
                this.flagUrl = "file:///android_asset/flags/Romania.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PRomania";
                this.shortName = "ro";
                this.systemName = "ro";
                break;

            case Swedish:
                this.numericId = 21;
                this.name = "Swedish";
                this.originalName = "Svenska";
                this.flagUrl = "file:///android_asset/flags/Sweden.png";
                this.youTubeUrl = "https://www.youtube.com/c/P4PSweden";
                this.shortName = "sv";
                this.systemName = "sv";
                break;

            // Reached for any Language value without a case above: numericId stays 0 and every
            // String field stays null, so getName returns null and getLocalizedName passes null on
            // to ResourceHelper.
            default:
                break;
        }

    }

    // Getters
    public Language getId() {
        return this.id;
    }
    public String getSystemName() { return this.systemName; }
    public long getNumericId() {
        return this.numericId;
    }
    public String getOriginalName() {
        return this.originalName;
    }
    public String getLocalizedName() {
        // Resolves a string resource by the English name, e.g. "Polish" for Polish or "Portuguese"
        // for Brazilian, so the label comes through ResourceHelper rather than from originalName,
        // which stays in the language's own script.
        int resourceId = ResourceHelper.getResourceId(this.getName(), "string");
        String localizedName = ResourceHelper.getString(resourceId);

        // WordUtils.capitalize upper-cases the first letter of each whitespace-separated word and
        // leaves the other letters as they are, e.g. "portoghese" becomes "Portoghese".
        return WordUtils.capitalize(localizedName);
    }
    public String getFlagUrl() {
        return this.flagUrl;
    }
    public String getYouTubeUrl() {
        return this.youTubeUrl;
    }
    public String getShortName() {
        return this.shortName;
    }
    public String getName() {
        return this.name;
    }
}
