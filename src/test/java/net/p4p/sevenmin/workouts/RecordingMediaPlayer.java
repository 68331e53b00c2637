/*
 * Shadows the platform media player under Robolectric so tests can see which players were given a
 * data source and which sources were started. Two static lists shared by all instances collect
 * players in the order their source was set and source strings in the order start() ran. The
 * resetter empties both between tests. The helpers look up the newest player for a source fragment
 * and give started sources by their last path segment.
 */
package net.p4p.sevenmin.workouts;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The system's media player, which also lets the test read what was played. */
@Implements(MediaPlayer.class)
public class RecordingMediaPlayer extends ShadowMediaPlayer {
    static final List<RecordingMediaPlayer> all = new ArrayList<>();
    static final List<String> started = new ArrayList<>();

    @Resetter
    public static void clear() {
        all.clear();
        started.clear();
    }

    @Override
    public void doSetDataSource(DataSource dataSource) {
        super.doSetDataSource(dataSource);
        all.add(this);
    }

    @Implementation
    @Override
    protected void start() {
        started.add(source());
        super.start();
    }

    boolean looping() {
        return isLooping();
    }

    String source() {
        // Reads the string held in the DataSource's private "dataSource" field through reflection.
        return ReflectionHelpers.getField(getDataSource(), "dataSource");
    }

    static RecordingMediaPlayer last(String sourcePart) {
        // Scans from the newest entry backwards, so the latest matching player is returned; null
        // if no source contains the fragment.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).source().contains(sourcePart)) return all.get(i);
        return null;
    }

    /** The started sources reduced to their last path segments. */
    static List<String> startedNames() {
        List<String> names = new ArrayList<>();
        // For example "x/y/dance_track" gives "dance_track"; with no '/' lastIndexOf is -1, so the
        // whole string is kept.
        for (String s : started) names.add(s.substring(s.lastIndexOf('/') + 1));
        return names;
    }
}
