/*
 * Fills a screen slot with a fixed placeholder layout, inflated without attaching to the container
 * so the fragment manager adds the view itself.
 */
package net.p4p.sevenmin.viewcontrollers.workout.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.p4p.sevenmin.R;

public class ScreenPlaceholderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_screen_placeholder, container, false);
    }
}
