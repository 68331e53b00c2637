/*
 * Shows a reached achievement on a wide badge and lets the user post it to Facebook and Twitter
 * with an optional message. As in the info screen, the type arrives as an enum ordinal argument
 * and AchievementManager resolves it into an item and a category. The container is revealed only
 * once Glide has loaded the background. The message field shows placeholder text that a focus
 * listener swaps in and out; the same listener shows or hides the keyboard and sets
 * isMessageEditing. The share click posts to each network that has a session and is enabled on
 * App, then calls PlayerActivity.nextSocialStep(), while onResume chooses between the Facebook
 * login button and the switch.
 */
package net.p4p.sevenmin.viewcontrollers.workout;

import android.content.Context;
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
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.Twitter;

import java.util.Arrays;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.utils.SocialHelper;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementCategory;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementItem;
import net.p4p.sevenmin.viewcontrollers.achievements.AchievementManager;
import net.p4p.sevenmin.viewcontrollers.settings.UserSettingView;
import net.p4p.sevenmin.viewcontrollers.workout.player.PlayerActivity;

public class AchievementShareFragment extends Fragment {
    private static final String TAG = AchievementShareFragment.class.getName();
    public static final String ITEM_TYPE = "item_type";

    Switch fbSwitch;
    TextView loginButton, shareButton;
    private AchievementItem.Type achievementType;
    private ViewGroup mainContainer;
    private ImageView backgroundImage, categoryImage;
    private TextView categoryTitle, itemTitle, messageText, headerText;

    /**
     * True while the message field has focus; the focus listener sets it and other code reads it
     * through isMessageEditing().
     */
    private boolean isMessageEditing;

    public boolean isMessageEditing() {
        return isMessageEditing;
    }

    public void setIsMessageEditing(boolean isMessageEditing) {
        this.isMessageEditing = isMessageEditing;
    }

    public AchievementShareFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key gives ordinal 0, the first Type constant; an out-of-range ordinal
            // makes values()[typeOrdinal] throw ArrayIndexOutOfBoundsException.
            int typeOrdinal = getArguments().getInt(ITEM_TYPE);
            Log.e(TAG, "So we got this ordinal: " + typeOrdinal);
            achievementType = AchievementItem.Type.values()[typeOrdinal];
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_achievement_share, container, false);

        mainContainer    = (ViewGroup) rootView.findViewById(R.id.congrats_layout);
        // Three UserSettingView objects are built with the activity and mainContainer; no
        // reference to them is kept here.
        new UserSettingView(getActivity(), UserSettingView.Type.SocialHeader, mainContainer);
        new UserSettingView(getActivity(), UserSettingView.Type.FacebookConnect, mainContainer);
        new UserSettingView(getActivity(), UserSettingView.Type.TwitterConnect, mainContainer);

        // Kept invisible until the background drawable arrives in onResourceReady; if that load
        // fails the container stays hidden.
        mainContainer.setVisibility(View.INVISIBLE);

        backgroundImage = (ImageView) rootView.findViewById(R.id.background_image);
        categoryImage = (ImageView) rootView.findViewById(R.id.image_view);
        categoryTitle = (TextView) rootView.findViewById(R.id.ach_category_text);
        itemTitle = (TextView) rootView.findViewById(R.id.ach_item_text);
        headerText = (TextView) rootView.findViewById(R.id.i_have_reached_text);

        Log.e(TAG, "And the achievement type: " + achievementType);
        AchievementItem achievementItem = AchievementManager.getInstance().getItemByType(achievementType);
        // ResourceHelper turns the item's title name into a string id at runtime before reading
        // the text.
        Log.e(TAG, "SO the achievement item is: " + ResourceHelper.getString(ResourceHelper.getResourceId(achievementItem.getTitleId(), "string")));

        AchievementCategory achievementCategory = AchievementManager.getInstance().getCategoryByType(achievementItem.getCategoryType());

        Glide.with(this).load(ResourceHelper.getResourceId(achievementCategory.getAlertImageTitle(), "drawable")).into(categoryImage);
        // A category title such as "Level" is shown as "LEVEL:".
        categoryTitle.setText((ResourceHelper.getString(ResourceHelper.getResourceId(achievementCategory.getTitleId(), "string")) + ":").toUpperCase());
        itemTitle.setText(ResourceHelper.getString(ResourceHelper.getResourceId(achievementItem.getTitleId(), "string")).toUpperCase());

        headerText.setText(ResourceHelper.getString(R.string.ive_just_reached_a_new_goal));

        Glide.with(this)
                .load(R.drawable.bg_alert_badge_wide)
                .listener(new RequestListener<Integer, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        mainContainer.setVisibility(View.VISIBLE);
                        // Returning false lets Glide still set the drawable into backgroundImage.
                        return false;
                    }
                })
                .into(backgroundImage);

        loginButton    = (TextView) rootView.findViewById(R.id.facebook_connect_button);
        fbSwitch = (Switch) rootView.findViewById(R.id.facebook_connect_switch);
        messageText    = (EditText) rootView.findViewById(R.id.message);

        // The field starts with placeholder text drawn in color D2; while the text equals that
        // string it counts as empty.
        messageText.setText(R.string.add_a_message_optional);
        messageText.setTextColor(ResourceHelper.getColor(R.color.D2));

        shareButton = (TextView) rootView.findViewById(R.id.share_button);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus first runs the focus listener, which hides the keyboard and puts
                // the placeholder back if the field is empty.
                messageText.clearFocus();
                // Facebook posting needs both a current access token and the flag that fbSwitch
                // stores on App; the cast assumes the application class is App.
                if (AccessToken.getCurrentAccessToken() != null && ((App) getActivity().getApplication()).ismFbEnabled()) {
                    String msg;
                    // The placeholder is sent as an empty message, so text typed to exactly match
                    // the placeholder is also posted as "".
                    if (messageText.getText().toString().equals(ResourceHelper.getString(R.string.add_a_message_optional))) {
                        msg = "";
                    } else {
                        msg = messageText.getText().toString();
                    }
                    SocialHelper.getInstance().postAchievementToFacebook(getActivity(), msg, achievementType);
                }
                // Twitter posting needs both an active session and the Twitter flag on App; the
                // typed message is not passed to it.
                if (Twitter.getInstance().core.getSessionManager().getActiveSession() != null && ((App) getActivity().getApplication()).ismTwitterEnabled()) {
                    SocialHelper.getInstance().postAchievementToTwitter(achievementType);
                }
                ((PlayerActivity) getActivity()).nextSocialStep();
            }
        });

        // Tapping the container drops focus from the message field and so closes the keyboard
        // through the focus listener.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (messageText != null)
                    messageText.clearFocus();
            }
        });

        messageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the text color switches from D2 to D4 and the soft keyboard is
                // forced open.
                if (hasFocus) {
                    // The placeholder is emptied on focus; text the user typed stays.
                    if (messageText.getText().toString().equals(ResourceHelper.getString(R.string.add_a_message_optional))) {
                        messageText.setText("");
                        messageText.setTextColor(ResourceHelper.getColor(R.color.D4));
                    }
                    setIsMessageEditing(true);

                    final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                } else {
                    // On losing focus the keyboard is hidden by the field's window token, and an
                    // empty field gets the placeholder and color D2 back.
                    setIsMessageEditing(false);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (messageText.getText().toString().equals("")) {
                        messageText.setText(R.string.add_a_message_optional);
                        messageText.setTextColor(ResourceHelper.getColor(R.color.D2));
                    }
                }
            }
        });

        messageText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Newlines are stripped; entering one ends editing
                boolean containsNewLines = false;
                // Each '\n' is removed in place from the Editable; containsNewLines records that
                // at least one was found.
                for (int i = 0; i < s.length(); i++) {
                    Log.e(TAG, "char: " + ("" + s.charAt(i)).equals("\n"));
                    if (("" + s.charAt(i)).equals("\n")) {
                        containsNewLines = true;
                        s.replace(i, i + 1, "");
                    }
                }
                if (containsNewLines) {
                    // Dropping focus goes through the focus listener, which hides the keyboard and
                    // clears isMessageEditing.
                    messageText.clearFocus();
                }
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageText.clearFocus();
                // Asks the Facebook SDK to log in with the publish_actions permission; onResume
                // recomputes the button and switch state when the fragment becomes active again.
                LoginManager.getInstance().logInWithPublishPermissions(
                        getActivity(),
                        Arrays.asList("publish_actions"));
            }
        });

        fbSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state is stored on App, and the share click reads it back to decide
                // whether to post to Facebook.
                messageText.clearFocus();
                ((App) getActivity().getApplication()).setmFbEnabled(isChecked);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a Facebook token the login button is shown in place of the switch; with a token
        // the switch is shown instead, and this runs on every resume.
        if (AccessToken.getCurrentAccessToken() == null) {
            loginButton.setVisibility(View.VISIBLE);
            fbSwitch.setVisibility(View.INVISIBLE);
        } else {
            loginButton.setVisibility(View.INVISIBLE);
            fbSwitch.setVisibility(View.VISIBLE);
        }
    }
}
