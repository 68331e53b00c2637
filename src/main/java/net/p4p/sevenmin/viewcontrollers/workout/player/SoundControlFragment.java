/*
 * Shows the workout player's sound panel: music and voice volume bars plus a list of music tracks
 * with previews. onCreateView builds the bars and one cell per track, and onResume fills titles
 * and previews, then loads the checkout inventory to lock pro-only tracks or wire them for
 * selection. Picking a track asks ResourceManager what is missing. reportReceived then either
 * offers a download or switches at once, and downloadComplete switches after a download.
 * changeTrek updates PlayerManager and the check marks, and once playback has started,
 * disableIfNeeded dims the list.
 */
package net.p4p.sevenmin.viewcontrollers.workout.player;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.model.managers.UserSettingsManager;
import net.p4p.sevenmin.model.userdata.UserSettings;
import net.p4p.sevenmin.player.PlayerAudioManager;
import net.p4p.sevenmin.player.PlayerManager;
import net.p4p.sevenmin.player.enums.PlayerState;
import net.p4p.sevenmin.utils.ActivityWithCheckout;
import net.p4p.sevenmin.utils.ResourceHelper;
import net.p4p.sevenmin.viewcontrollers.proscreens.ProSingleActivity;

import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.Sku;

/**
 * Implements both ResourceManager callbacks so a track click can be answered by reportReceived
 * and, after an optional download, by downloadComplete.
 */
public class SoundControlFragment extends Fragment implements ResourceManager.ResourceStateRequester, ResourceManager.DownloadListener.DownloadCompleteCallback {

    private static final String TAG = SoundControlFragment.class.getName();

    /**
     * Parallel to tracksViewContainers: index i in both lists is track i. Both are filled in
     * onCreateView, which must run before onResume and the click handlers use them.
     */
    private ArrayList<CheckBox> selectionChecks;
    private ArrayList<View> tracksViewContainers;

    /**
     * Keyed by preview URL in insertion order, so each URL gets one drawable that is reused across
     * repeated onResume calls instead of being recreated.
     */
    private Map<String,PreviewSpinnerDrawable> musicPreviewDrawables = new LinkedHashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sound_control, container, false);
        final UserSettings userSettings = UserSettingsManager.getSettingsForDefaultUser();
        SeekBar musicSeekBar = root.findViewById(R.id.music_seekbar);
        // Settings hold volume as a fraction that is scaled by 100 for the bar, so 0.75 shows as
        // 75. onStopTrackingTouch divides by 100 again.
        musicSeekBar.setProgress((int) (userSettings.getMusicVolume() * 100f));
        musicSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the drag ends, so a gesture costs one settings write and one
                // broadcast rather than one per progress step.
                userSettings.setMusicVolume(seekBar.getProgress() / 100f);
                UserSettingsManager.setSettingsForDefaultUser(userSettings);
                // Lets listeners of the volume-change action reread the saved settings and apply
                // the new level during playback.
                LocalBroadcastManager.getInstance(App.baseContext).sendBroadcast(new Intent(PlayerAudioManager.AUDIO_VOLUME_CHANGE_INTENT));
            }
        });
        SeekBar voiceSeekBar = root.findViewById(R.id.voice_seekbar);
        voiceSeekBar.setProgress((int) (userSettings.getVoiceVolume() * 100f));
        voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Same save-then-broadcast path as the music bar, for the voice level.
                userSettings.setVoiceVolume(seekBar.getProgress() / 100f);
                UserSettingsManager.setSettingsForDefaultUser(userSettings);
                LocalBroadcastManager.getInstance(App.baseContext).sendBroadcast(new Intent(PlayerAudioManager.AUDIO_VOLUME_CHANGE_INTENT));
            }
        });

        ViewGroup plContainer = root.findViewById(R.id.playlist_container);
        tracksViewContainers = new ArrayList<>();
        selectionChecks = new ArrayList<>();
        // Adds a cell and a separator per track, and a footer after the last one. With 3 tracks
        // that gives cell, separator, cell, separator, cell, separator, footer. With 0 tracks
        // nothing is added, not even the footer.
        for (int i = 0; i < MusicManager.getTrekCount(); i++) {
            View view = inflater.inflate(R.layout.music_trek_cell, plContainer, false);
            plContainer.addView(view);
            tracksViewContainers.add(view);
            CheckBox checkBox = view.findViewById(R.id.selection_check);
            selectionChecks.add(checkBox);
            plContainer.addView(inflater.inflate(R.layout.music_trek_separator, plContainer, false));
            if (i >= MusicManager.getTrekCount() - 1)
                plContainer.addView(inflater.inflate(R.layout.music_trek_list_footer, plContainer, false));
        }
        return root;
    }

    /**
     * Binds track id's preview drawable to its spinner and hides the cover image. The preview
     * button then toggles this preview and stops every other one, so only one preview plays at a
     * time.
     */
    private void dealWithPlayPreview(int id) {
        View root = tracksViewContainers.get(id);
        View spinner = root.findViewById(R.id.spinner);
        final String url = MusicManager.getDemoUrl(id);
        Uri uri = Uri.parse(url);
        // Created once per URL; tracks sharing a demo URL also share a drawable and its playback
        // state.
        if (musicPreviewDrawables.get(url) == null) {
            musicPreviewDrawables.put(url, new PreviewSpinnerDrawable(getActivity(), uri, MusicManager.getCover(id)));
        }
        spinner.setBackground(musicPreviewDrawables.get(url));

        root.findViewById(R.id.cover_image).setAlpha(0f);

        final View button = root.findViewById(R.id.preview_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (String key: musicPreviewDrawables.keySet()) {
                    if (key.equals(url)) {
                        musicPreviewDrawables.get(key).togglePlayPause();
                    } else {
                        musicPreviewDrawables.get(key).stopPlay();
                    }
                }
            }
        });
    }

    /**
     * Pauses every preview when the fragment leaves the foreground; onResume resumes them.
     */
    @Override
    public void onPause() {
        super.onPause();
        for (String key: musicPreviewDrawables.keySet()) {
            musicPreviewDrawables.get(key).pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for (String key: musicPreviewDrawables.keySet()) {
            musicPreviewDrawables.get(key).resume();
        }
        // Titles and previews are rebound on every resume, not once in onCreateView.
        for (int i = 0; i < MusicManager.getTrekCount(); i++) {
            TextView titleText = tracksViewContainers.get(i).findViewById(R.id.trek_title);
            titleText.setText(MusicManager.getTitle(i));
            dealWithPlayPreview(i);
        }

        // Pro-only tracks stay locked unless a purchase is found or the build is pro
        ((ActivityWithCheckout) this.getActivity()).getCheckout().loadInventory().whenLoaded(new Inventory.Listener() {
            @Override
            public void onLoaded(Inventory.Products products) {
                final Inventory.Product product = products.get(ProductTypes.IN_APP);
                // Holds the first in-app purchase found in PURCHASED state with a token; any one
                // such purchase unlocks all pro-only tracks below.
                Purchase pp = null;
                for (Sku sku : product.getSkus()) {
                    final Purchase purchase = product.getPurchaseInState(sku, Purchase.State.PURCHASED);
                    if (purchase != null && purchase.token != null) {
                        pp = purchase;
                        break;
                    }
                }
                for (int i = 0; i < MusicManager.getTrekCount(); i++) {
                    final View trackViewContainer = tracksViewContainers.get(i);
                    // A track is locked only if no purchase was found, the build is not pro, and
                    // the track is pro-only. A locked cell opens ProSingleActivity instead of
                    // selecting the track.
                    if (pp == null && !ResourceHelper.getBoolean(R.bool.is_pro) && MusicManager.isOnlyInPro(i)) {
                        ImageView proImage = trackViewContainer.findViewById(R.id.pro_image);
                        Glide.with(SoundControlFragment.this).load(R.drawable.locked_icon).into(proImage);
                        proImage.setVisibility(View.VISIBLE);
                        trackViewContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(SoundControlFragment.this.getActivity(), ProSingleActivity.class);
                                SoundControlFragment.this.getActivity().startActivity(intent);
                            }
                        });
                    } else {
                        final CheckBox checkBox = selectionChecks.get(i);
                        // Casts the host to PlayerActivity, so this fragment only works inside
                        // that activity.
                        final PlayerActivity activity = ((PlayerActivity)SoundControlFragment.this.getActivity());
                        // With -1 from PlayerManager, the check mark goes on the track whose
                        // related workout id matches the activity's workoutId. Otherwise it goes
                        // on the track with that stored index. Checks are only shown here, never
                        // hidden; changeTrek does the hiding.
                        int changedTrekId = PlayerManager.getInstance().getChangedTrekId();
                        if(changedTrekId == -1) {
                            if(activity.workoutId.equals(MusicManager.getRelatedWorkoutId(i))) {
                                checkBox.setVisibility(View.VISIBLE);
                            }
                        } else if(changedTrekId == i) {
                            checkBox.setVisibility(View.VISIBLE);
                        }
                        final int id = i;
                        trackViewContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Asks which files this track still lacks; the answer arrives in
                                // reportReceived.
                                ResourceManager.getInstance().getMissingMusic(id, SoundControlFragment.this);
                            }
                        });
                    }
                }

                // Runs last because it reads the checkbox visibility set in this callback.
                disableIfNeeded();
            }
        });
    }

    /**
     * Does nothing while the player is NOT_STARTED. Otherwise it shows a curtain on each cell,
     * disables the visible (selected) checkbox, and dims the title, price and pro image to half
     * alpha on every other row.
     */
    private void disableIfNeeded() {
        if (PlayerManager.getInstance().playerState != PlayerState.NOT_STARTED) {
            for (int i = 0; i < selectionChecks.size(); i++) {
                CheckBox checkBox = selectionChecks.get(i);
                View curtain = tracksViewContainers.get(i).findViewById(R.id.transparent_curtain);
                curtain.setVisibility(View.VISIBLE);
                if (checkBox.getVisibility() == View.VISIBLE) {
                    checkBox.setEnabled(false);
                } else {
                    View text = tracksViewContainers.get(i).findViewById(R.id.trek_title);
                    text.setAlpha(0.5f);
                    View price = tracksViewContainers.get(i).findViewById(R.id.price_text);
                    price.setAlpha(0.5f);
                    View proImage = tracksViewContainers.get(i).findViewById(R.id.pro_image);
                    proImage.setAlpha(0.5f);
                }
            }
        }
    }

    /**
     * The id is parsed back into the track index, and a non-numeric id makes parseInt throw. An
     * empty list means nothing is missing, so the track switches without asking.
     */
    @Override
    public void reportReceived(final String id, final ArrayList<String> urls) {
        if (urls.size() > 0) {
            askToDownload(id, urls);
        } else {
            changeTrek(Integer.parseInt(id));
        }
    }

    /**
     * Offers to fetch the missing files. requestWindowFeature must precede setContentView, as
     * Android requires features before content. OK starts the download with id as the callback
     * parameter, and cancel just closes the dialog without changing the track.
     */
    private void askToDownload(final String id, final ArrayList<String> urls) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ask_to_download_dialog);

        TextView okText = dialog.findViewById(R.id.ok_text);
        TextView cancelText = dialog.findViewById(R.id.cancel_text);

        okText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ResourceManager.getInstance().downloadResources(getActivity(), urls, SoundControlFragment.this, id);
                dialog.dismiss();
            }
        });

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Hands the index to PlayerManager, then shows only that track's check. For id 2 of 4, index 2
     * becomes VISIBLE and 0, 1 and 3 INVISIBLE, which keeps their layout space.
     */
    private void changeTrek(int id) {
        PlayerManager.getInstance().setAudioTrek(id);
        for (int j = 0; j < selectionChecks.size(); j++) {
            if (id == j) {
                selectionChecks.get(j).setVisibility(View.VISIBLE);
            } else {
                selectionChecks.get(j).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The parameter is the id given to downloadResources in askToDownload, turned back into the
     * track index.
     */
    @Override
    public void downloadComplete(String parameter) {
        Log.e(TAG, "Got a callback with: "+ parameter);
        changeTrek(Integer.parseInt(parameter));
    }
}
