/*
 * Inflates the pause layout and makes its whole root clickable; a tap calls PlayerManager's
 * play/pause toggle.
 */
package net.p4p.sevenmin.viewcontrollers.workout.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.player.PlayerManager;

/**
 * The black screen over the paused player; a tap resumes.
 */
public class PauseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pause, container, false);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment only passes the tap on; nothing here removes the fragment or
                // changes its views.
                PlayerManager.getInstance().playPauseAction();
            }
        });
        return rootView;
    }
}
