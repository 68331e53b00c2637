/*
 * Holds a fixed, in-memory catalogue of background music tracks, built once in the static
 * initializer, and answers lookups by track id or by workout id. Each lookup scans the list
 * linearly. When nothing matches it falls back to the default dance values (URL, demo URL, title),
 * to 0 for a cover, or to an empty workout id. getLocalUrl turns a track URL into the best
 * playable source, preferring bundled and downloaded copies over the network. All state is static
 * and is written only during class initialization.
 */
package net.p4p.sevenmin.viewcontrollers.workout.player;

import java.io.File;
import java.util.ArrayList;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.utils.ResourceHelper;

public class MusicManager {
    private static class MusicTrek {
        private int id;
        private String title;
        private String url;
        private String demoUrl;
        /**
         * Starts as an empty string rather than null, so getUrlByWorkoutId can call equals on
         * every entry, including one whose setter is never called.
         */
        private String workoutId = "";
        private String coverString;

        public MusicTrek(int id, String title, String url) {
            this.id = id;
            this.title = title;
            this.url = url;
        }

        public int getId() {
            return id;
        }

        public String getWorkoutId() {
            return workoutId;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getDemoUrl() {
            return demoUrl;
        }

        public void setDemoUrl(String demoUrl) {
            this.demoUrl = demoUrl;
        }

        public void setWorkoutId(String workoutId) {
            this.workoutId = workoutId;
        }

        public String getCoverString() {
            return coverString;
        }

        public void setCoverString(String coverString) {
            this.coverString = coverString;
        }
    }

    /**
     * The default track's values double as the fallbacks for unknown ids.
     */
    private static final String DEFAULT_TITLE = "DANCE";
    private static final String DEFAULT_URL = "http://media-a.example/apps_static/7min/soundtracks/dance_track.mp3";
    private static final String DEFAULT_DEMO_URL = "http://media-a.example/apps_static/7min/soundtracks/preview/Minimix_Dance_120bpm.mp3";
    /**
     * Filled only by the static block. Ids equal list positions, 0 to 7 for the eight tracks.
     */
    private static ArrayList<MusicTrek> treks = new ArrayList<>();

    static {
        // id++ hands out 0, 1, 2 … in add order, so each track's id matches its index in treks.
        int id = 0;
        MusicTrek trek = new MusicTrek(id++, DEFAULT_TITLE, DEFAULT_URL);
        trek.setDemoUrl(DEFAULT_DEMO_URL);
        trek.setCoverString("dance");
        trek.setWorkoutId("16058");
        treks.add(trek);

        trek = new MusicTrek(id++, "HIP-HOP", "http://media-b.example/apps_static/7min/soundtracks/7MinuteWO_Hip_Hop_125bpm.mp3");
        trek.setDemoUrl("http://media-a.example/apps_static/7min/soundtracks/preview/Minimix_Hip_Hop_125bpm.mp3");
        trek.setCoverString("hiphop");
        trek.setWorkoutId("16062");
        treks.add(trek);

        trek = new MusicTrek(id++, "LATIN", "http://media-a.example/apps_static/7min/soundtracks/latin_track.mp3");
        trek.setDemoUrl("http://media-a.example/apps_static/7min/soundtracks/preview/Minimix_Latin_125bpm.mp3");
        trek.setCoverString("latin");
        trek.setWorkoutId("16059");
        treks.add(trek);

        trek = new MusicTrek(id++, "DANCE VOL. 2", "http://media-a.example/apps_static/7min/soundtracks/dance_track_version_2.mp3");
        trek.setDemoUrl("http://media-a.example/apps_static/7min/soundtracks/preview/Minimix_Dance_2nd_Version_130bpm.mp3");
        trek.setCoverString("dance_2");
        trek.setWorkoutId("16060");
        treks.add(trek);

        trek = new MusicTrek(id++, "HOUSE", "http://media-a.example/apps_static/7min/soundtracks/7MinuteWO_House_130bpm_fixed.mp3");
        trek.setDemoUrl("http://media-a.example/apps_static/7min/soundtracks/preview/Minimix_House_130bpm.mp3");
        trek.setCoverString("house");
        trek.setWorkoutId("16063");
        treks.add(trek);

        trek = new MusicTrek(id++, "ROCK", "http://media-b.example/apps_static/7min/soundtracks/7MinuteWO_Rock_130bpm.mp3");
        trek.setDemoUrl("http://media-a.example/apps_static/7min/soundtracks/preview/Minimix_Rock_125bpm.mp3");
        trek.setCoverString("rock");
        trek.setWorkoutId("16064");
        treks.add(trek);

        trek = new MusicTrek(id++, "DANCE VOL. 3", "http://media-b.example/apps_static/7min/soundtracks/7MinuteWO_Dance_3rd_Version_130bpm.mp3");
        trek.setDemoUrl("http://media-a.example/apps_static/7min/soundtracks/preview/Minimix_Dance_3rd_Version_130bpm.mp3");
        trek.setCoverString("dance_3");
        trek.setWorkoutId("16065");
        treks.add(trek);

        trek = new MusicTrek(id++, "HOUSE VOL. 2", "http://media-b.example/apps_static/7min/soundtracks/7MinuteWO_House_2nd_Version_130bpm.mp3");
        trek.setDemoUrl("http://media-a.example/apps_static/7min/soundtracks/preview/Minimix_House_2nd_Version_130bpm.mp3");
        trek.setCoverString("house_2");
        // The last track gets no workout id and keeps the empty default, so getRelatedWorkoutId(7)
        // returns an empty string.
        treks.add(trek);
    }

    /**
     * 8 for the catalogue above; valid ids are 0 to getTrekCount()-1.
     */
    public static int getTrekCount() {
        return treks.size();
    }

    /**
     * An unknown id, such as -1 or 8, gives the default track's URL rather than null.
     */
    public static String getUrl(int id) {
        for (MusicTrek track : treks) {
            if (track.getId() == id) {
                return track.getUrl();
            }
        }
        return DEFAULT_URL;
    }

    public static String getDemoUrl(int id) {
        for (MusicTrek track : treks) {
            if (track.getId() == id) {
                // Reads the entry by list index, which relies on ids equalling positions. Unknown
                // ids fall through to the default demo URL.
                return treks.get(id).getDemoUrl();
            }
        }
        return DEFAULT_DEMO_URL;
    }

    public static int getCover(int id) {
        for (MusicTrek track : treks) {
            if (track.getId() == id) {
                // The cover drawable is looked up by name; for example, id 2 resolves the drawable
                // named latin.
                return ResourceHelper.getResourceId(track.getCoverString(), "drawable");
            }
        }
        // 0 when no track has this id.
        return 0;
    }

    /**
     * The first track paired with the workout wins. For example, workout 16059 gives the latin
     * track's URL, and an unpaired workout gets the default URL.
     */
    public static String getUrlByWorkoutId(String workoutId) {
        for (MusicTrek track : treks) {
            if (track.getWorkoutId().equals(workoutId)) {
                return track.getUrl();
            }
        }
        return DEFAULT_URL;
    }

    /**
     * The track to play for a track url: a bundled raw resource named like the file, then a
     * downloaded copy in ResourceManager's folder, then the url itself (TrainerMedia's order).
     */
    public static String getLocalUrl(String url) {
        // Example: a URL ending in /latin_track.mp3 gives fileName latin_track.mp3 and rawName
        // latin_track. The split keeps only the text before the first dot.
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        String rawName = fileName.split("\\.")[0];
        // getIdentifier returns 0 when no raw resource has that name. A non-zero value means the
        // track ships with the app, and it is addressed by an android.resource URI.
        if (App.baseContext.getResources().getIdentifier(rawName, "raw", App.baseContext.getPackageName()) != 0) {
            return "android.resource://" + App.baseContext.getPackageName() + "/raw/" + rawName;
        }
        // A downloaded copy must sit in ResourceManager's folder under the URL's last path
        // segment. If it is absent, the original URL is returned for streaming.
        File file = new File(ResourceManager.getFolderPath() + File.separator + fileName);
        return file.exists() ? "file://" + file.getPath() : url;
    }

    public static boolean isOnlyInPro(int id) {
        // Only track 0 is free; every other id, including unknown ones, counts as pro-only.
        return id != 0;
    }

    public static String getTitle(int id) {
        for (MusicTrek track : treks) {
            if (track.getId() == id) {
                return track.getTitle();
            }
        }
        return DEFAULT_TITLE;
    }

    /**
     * Returns an empty string when the id is unknown or the track has no paired workout.
     */
    public static String getRelatedWorkoutId(int id) {
        for (MusicTrek track : treks) {
            if (track.getId() == id) {
                return track.getWorkoutId();
            }
        }
        return "";

    }
}
