/*
 * A settings screen that shows and edits InterstitialManager's ad settings: clicks between image
 * ads, seconds between image ads, the launch-to-video timeout, and a switch for debug toasts. Each
 * text field is filled from the manager's getter and written back through its setter, which also
 * persists the value. The write happens when the keyboard's Next or Done action fires, or when the
 * field loses focus. Both triggers can run for one edit, so the same value may be written twice;
 * this causes no harm.
 */
package net.p4p.sevenmin.advertising;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import net.p4p.sevenmin.R;

public class AdvertisingSettingsActivity extends AppCompatActivity {
    private static final String TAG = AdvertisingSettingsActivity.class.getName();
    private EditText clicksEditText;
    private EditText timeoutEditText;
    private EditText launchToVideoTimeoutEditText;
    private CheckBox showToastCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertising_settings_activity);

        clicksEditText = (EditText) findViewById(R.id.clicks_edittext);
        // The field is filled before any listener is attached, so showing the stored value writes
        // nothing back.
        clicksEditText.setText(String.valueOf(InterstitialManager.getInstance().getClicksBetweenImages()));
        clicksEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Next and Done commit here; other IME actions, such as Go or Search, leave
                // the value unsaved until focus leaves the field.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Integer.parseInt throws NumberFormatException on empty or non-numeric text;
                    // such a commit is ignored.
                    try {
                        int clicks = Integer.parseInt(clicksEditText.getText().toString());
                        InterstitialManager.getInstance().setClicksBetweenImages(clicks);
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric field keeps the value already set.
                    }
                }
                // Returning false leaves the event unconsumed, so the keyboard still does its
                // normal Next or Done work, such as moving focus or closing.
                return false;
            }
        });
        clicksEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A commit on focus loss covers users who tap elsewhere without pressing Next or
                // Done.
                if (! hasFocus) {
                    try {
                        int clicks = Integer.parseInt(clicksEditText.getText().toString());
                        InterstitialManager.getInstance().setClicksBetweenImages(clicks);
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric field keeps the value already set.
                    }
                }
            }
        });

        timeoutEditText = (EditText) findViewById(R.id.timeout_edittext);
        timeoutEditText.setText(String.valueOf(InterstitialManager.getInstance().getTimeoutBetweenImages()));
        timeoutEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        // Integer.parseInt accepts a sign, so "-5" is stored as -5; text beyond
                        // int range, such as "3000000000", throws and is ignored like any other
                        // bad text.
                        int timeout = Integer.parseInt(timeoutEditText.getText().toString());
                        InterstitialManager.getInstance().setTimeoutBetweenImages(timeout);
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric field keeps the value already set.
                    }
                }
                return false;
            }
        });
        timeoutEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (! hasFocus) {
                    try {
                        int timeout = Integer.parseInt(timeoutEditText.getText().toString());
                        InterstitialManager.getInstance().setTimeoutBetweenImages(timeout);
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric field keeps the value already set.
                    }
                }
            }
        });

        launchToVideoTimeoutEditText = (EditText) findViewById(R.id.launch_video_edittext);
        // Uses the same fill-then-commit pattern, stored under its own preferences key through
        // setLaunchToVideoTimeout.
        launchToVideoTimeoutEditText.setText(String.valueOf(InterstitialManager.getInstance().getLaunchToVideoTimeout()));
        launchToVideoTimeoutEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        int timeout = Integer.parseInt(launchToVideoTimeoutEditText.getText().toString());
                        InterstitialManager.getInstance().setLaunchToVideoTimeout(timeout);
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric field keeps the value already set.
                    }
                }
                return false;
            }
        });
        launchToVideoTimeoutEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (! hasFocus) {
                    try {
                        int timeout = Integer.parseInt(launchToVideoTimeoutEditText.getText().toString());
                        InterstitialManager.getInstance().setLaunchToVideoTimeout(timeout);
                    } catch (NumberFormatException e) {
                        // An empty or non-numeric field keeps the value already set.
                    }
                }
            }
        });

        showToastCheckBox = (CheckBox) findViewById(R.id.show_toast_checkbox);
        // The checkbox state is set before its listener is registered, so restoring the state does
        // not call setShowToasts.
        showToastCheckBox.setChecked(InterstitialManager.getInstance().getShowToasts());
        showToastCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written and persisted at once; the checkbox has no Done or focus
                // step.
                InterstitialManager.getInstance().setShowToasts(isChecked);
            }
        });
    }
}
