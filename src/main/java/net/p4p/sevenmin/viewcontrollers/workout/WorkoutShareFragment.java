/*
 * Shows a summary of the most recent workout (calories, cycles and total time) and lets the user
 * add an optional message and post the workout to Facebook, Twitter or both before the player
 * moves on. onCreateView inflates the layout, fills the stats from ActivityLogManager's last log
 * and wires every listener. onResume then chooses between the Facebook login button and the enable
 * switch, depending on whether an access token exists. The message field holds its placeholder as
 * real text in a lighter colour, so the focus listener and the share handler both compare against
 * that string. The host must be a PlayerActivity inside an App application, because the listeners
 * cast to both.
 */
package net.p4p.sevenmin.viewcontrollers.workout;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.Twitter;

import java.util.Arrays;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.userdata.ActivityLog;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.utils.SocialHelper;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager;
import net.p4p.sevenmin.viewcontrollers.settings.UserSettingView;
import net.p4p.sevenmin.viewcontrollers.workout.player.PlayerActivity;

public class WorkoutShareFragment extends Fragment {

	private static final String TAG = WorkoutShareFragment.class.getName();

	ImageView caloriesImage;
	TextView caloriesText;
	TextView timeText;
	TextView cyclesText;
	TextView loginButton;
	TextView messageText;
	Switch fbSwitch;
	TextView shareButton;

	/**
	 * True only while the message field has focus; the focus listener is the only code here that
	 * sets it.
	 */
	private boolean isMessageEditing;

	public boolean isMessageEditing() {
		return this.isMessageEditing;
	}

	public void setIsMessageEditing(boolean isMessageEditing) {
		this.isMessageEditing = isMessageEditing;
	}

	public WorkoutShareFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_workout_share, container, false);

		ViewGroup viewContainer = (ViewGroup)rootView.findViewById(R.id.congrats_layout);
		UserSettingView socialHeader = new UserSettingView(this.getActivity(), UserSettingView.Type.SocialHeader, viewContainer);
		UserSettingView fbConnectView = new UserSettingView(this.getActivity(), UserSettingView.Type.FacebookConnect, viewContainer);
		UserSettingView twtConnectView = new UserSettingView(this.getActivity(), UserSettingView.Type.TwitterConnect, viewContainer);

		caloriesImage = (ImageView)rootView.findViewById(R.id.calories_image);
		caloriesText = (TextView)rootView.findViewById(R.id.calories_text);
		timeText = (TextView)rootView.findViewById(R.id.time_text);
		cyclesText = (TextView)rootView.findViewById(R.id.cycles_text);
		loginButton = (TextView)rootView.findViewById(R.id.facebook_connect_button);
		fbSwitch = (Switch)rootView.findViewById(R.id.facebook_connect_switch);

		Glide.with(this.getActivity()).load(R.drawable.calories_big_2x).into(caloriesImage);

		ActivityLog activityLog = ActivityLogManager.getInstance().getLastActivityLog();

		// With no logged workout the three stat views keep whatever the layout defines.
		if (activityLog != null){
			// For example, a log with 85 kcal shows "85 Kcal".
			caloriesText.setText(String.format("%d Kcal", activityLog.getKcal()));
			cyclesText.setText(String.valueOf(activityLog.getActualCycles()));

			// The total is handed over as seconds; setRemainingTotalTime splits it into minutes
			// and seconds.
			this.setRemainingTotalTime(activityLog.getTotalWorkoutTime());
		}

		// The placeholder goes in as actual text in colour D2 and not as a hint, so it must be
		// told apart from typed text by comparing strings.
		messageText = (EditText)rootView.findViewById(R.id.message);
		messageText.setText(R.string.add_a_message_optional);
		messageText.setTextColor(ResourceHelper.getColor(R.color.D2));

		shareButton = (TextView)rootView.findViewById(R.id.share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing focus first runs the blur branch of the focus listener, which hides the
				// keyboard and puts the placeholder back if the field is empty, before the text is
				// read below.
				messageText.clearFocus();
				// Facebook posting needs both a logged-in token and the user's switch choice
				// stored in App.
				if (AccessToken.getCurrentAccessToken() != null
					&& ((App)getActivity().getApplication()).ismFbEnabled())
				{
					String msg;

					// An untouched placeholder counts as no message, so an empty string is posted
					// instead of the placeholder wording.
					if (messageText.getText().toString().equals(
						ResourceHelper.getString(R.string.add_a_message_optional)))
					{
						msg = "";
					} else {
						msg = messageText.getText().toString();
					}

					SocialHelper.getInstance().postWorkoutToFacebook(getActivity(), msg);
				}

				// Twitter needs an active session and its enabled flag; the message text is not
				// passed to it. Whatever gets posted, the player is then advanced to its next
				// social step.
				if (Twitter.getInstance().core.getSessionManager().getActiveSession() != null
					&& ((App)getActivity().getApplication()).ismTwitterEnabled()){

					SocialHelper.getInstance().postWorkoutToTwitter();

				}
				((PlayerActivity)getActivity()).nextSocialStep();
			}
		});

		// Tapping anywhere in the container ends message editing.
		viewContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (messageText != null) {
					messageText.clearFocus();
				}
			}
		});

		messageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {

					// The placeholder is cleared on focus; text the user typed stays.
					if (messageText.getText().toString().equals(
						ResourceHelper.getString(R.string.add_a_message_optional))) {
						messageText.setText("");
						messageText.setTextColor(ResourceHelper
								.getColor(R.color.D4));
					}

					setIsMessageEditing(true);
					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(
									Activity.INPUT_METHOD_SERVICE);
					// SHOW_FORCED brings the soft keyboard up as soon as the field gains focus.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

				} else {

					setIsMessageEditing(false);

					InputMethodManager imm = (InputMethodManager) getActivity()
							.getSystemService(
									Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// An empty field on blur gets the placeholder and its lighter colour back,
					// which keeps the share handler's comparison valid.
					if (messageText.getText().toString().equals("")) {
						messageText.setText(R.string.add_a_message_optional);
						messageText.setTextColor(ResourceHelper
								.getColor(R.color.D2));
					}

				}

			}
		});

		messageText.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				// Strip line breaks; a typed newline ends editing.
				boolean containsNewLines = false;
				for (int i = 0; i < s.length(); i++) {
					Log.e(TAG, "char: " + (s.charAt(i) + "").equals("\n"));
					if ((s.charAt(i) + "").equals("\n")) {
						containsNewLines = true;
						s.replace(i, i + 1, "");
					}
				}

				// A typed newline acts as "done": clearing focus runs the blur branch, which hides
				// the keyboard.
				if (containsNewLines) {
					messageText.clearFocus();
				}

			}
		});
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageText.clearFocus();
				// Requests the publish_actions permission; once a token exists, onResume swaps
				// this button for the switch the next time the fragment resumes.
				LoginManager.getInstance().logInWithPublishPermissions(getActivity(), Arrays.asList("publish_actions"));
			}
		});

		// The switch's state is stored in App, where the share handler reads it.
		fbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				messageText.clearFocus();
				((App)getActivity().getApplication()).setmFbEnabled(isChecked);
			}
		});


		TextView startAnotherCycleButton = (TextView) rootView.findViewById(R.id.start_another_cycle_button);
		// Restarting is left entirely to the hosting PlayerActivity.
		startAnotherCycleButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((PlayerActivity)getActivity()).restartCycle();
					}
				}
		);

		return rootView;	
	}

	@Override
	public void onResume(){
		super.onResume();

		// INVISIBLE rather than GONE, so the button and the switch keep their place in the layout
		// whichever one is shown.
		if (AccessToken.getCurrentAccessToken() == null){
			loginButton.setVisibility(View.VISIBLE);
			fbSwitch.setVisibility(View.INVISIBLE);
		} else {
			loginButton.setVisibility(View.INVISIBLE);
			fbSwitch.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Formats seconds as minutes'seconds", for example 425 becomes 7 and 5, shown as 7'05". A
	 * negative input such as -30 gives 0 and -30, clamped to 0'00".
	 */
	public void setRemainingTotalTime(int remainingTotalTime){
		int minutes = remainingTotalTime / 60;
		int seconds = remainingTotalTime % 60;

		if (minutes < 0) {
			minutes = 0;
		}

		if (seconds < 0) {
			seconds = 0;
		}

		timeText.setText(String.format("%d'%02d\"", minutes, seconds));

	}

}
