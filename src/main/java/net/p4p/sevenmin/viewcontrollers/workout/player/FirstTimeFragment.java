package net.p4p.sevenmin.viewcontrollers.workout.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.p4p.sevenmin.R;

/**
 * The one-time hint at the music button; PlayerActivity removes it when that button is tapped.
 */
public class FirstTimeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_first_time, container, false);
    }
}
