/*
 * Shows the details of one exercise, looked up in Realm by an id taken from saved state or the
 * launch extras. It fills the screen with the English and localized titles, the description,
 * numbered instructions, bulleted mistakes and muscles, and the difficulty, types and equipment.
 * It also builds front and back body diagrams with muscle overlays stacked on them. A looping
 * video plays through a TextureVideoPlayer: a local URI is set at once, while an http URL is
 * fetched by the system DownloadManager and handed to the player when a matching completion
 * broadcast arrives. The lifecycle methods toggle the player's readiness flags, start and stop ad
 * auto-reload, and unregister the download receiver on destroy.
 */
package net.p4p.sevenmin.viewcontrollers.workout;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.intentsoftware.addapptr.AATKit;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.p4p.sevenmin.App;
import net.p4p.sevenmin.R;
import net.p4p.sevenmin.advertising.BannerManager;
import net.p4p.sevenmin.advertising.InterstitialManager;
import net.p4p.sevenmin.analytics.GAManager;
import net.p4p.sevenmin.languages.LanguageManager;
import net.p4p.sevenmin.model.managers.ResourceManager;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.p4pmodel.TextMultiLang;
import net.p4p.sevenmin.p4pmodel.TrainerMedia;
import net.p4p.sevenmin.player.TextureVideoPlayer;
import net.p4p.sevenmin.utils.ActivityWithRealm;
import net.p4p.sevenmin.utils.ResourceHelper;

public class ExerciseDetailsActivity extends ActivityWithRealm {

    /**
     * Key used both for the launch extra and for the saved instance state, so a recreated activity
     * finds the same exercise.
     */
    public static final String EXERCISE_ID = "ExerciseId";
    /**
     * Read only from the launch extras and never saved, so after recreation from saved state the
     * workout id is null.
     */
    public static final String WORKOUT_ID = "WorkoutId";

    private static final String TAG = ExerciseDetailsActivity.class.getName();
    /**
     * Value matched against the Realm "id" field of Exercise in onCreate.
     */
    private String exerciseId;
    private String workoutId;
    private String exerciseName;
    private String localeExerciseName;
    private TextView exerciseNameText;
    private TextView localeExerciseNameText;
    private TextView descriptionText;
    private TextView difficultyText;
    private TextView typeText;
    private TextView equipmentText;
    private TextView videoButton;
    private RelativeLayout backContainer;
    private RelativeLayout frontContainer;

    /**
     * Tracks whether the description is expanded; descriptionToggle picks the collapse or deploy
     * animations from it and then flips it.
     */
    private boolean descriptionDeployed = false;
    private boolean instructionsDeployed = false;

    /**
     * Created in onCreate with autoplay on; onResume, onPause and onDestroy drive its readiness
     * flags and release.
     */
    private TextureVideoPlayer mTextureVideoPlayer;
    private TextureView textureView;
    /**
     * Stays null unless downloadLoop ran, which is how onDestroy knows whether a receiver must be
     * unregistered.
     */
    private LoopDownloadListener loopDownloadListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The locale is overridden with the user's selected language before setContentView, so
        // strings inflated from the layout resolve in that language rather than the system one.
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(LanguageManager.getInstance().getSelectedLanguage().getSystemName());
        res.updateConfiguration(conf, null);

        setContentView(R.layout.activity_exercise_details);

        // Cleared explicitly because only the launch-extras branch below sets it.
        workoutId = null;

        // Saved state wins over the intent, but it carries only the exercise id.
        if (savedInstanceState != null) {
            exerciseId = savedInstanceState.getString(EXERCISE_ID);
        } else {
            Bundle extras = this.getIntent().getExtras();

            if (extras != null) {
                exerciseId = extras.getString(EXERCISE_ID);
                workoutId = extras.getString(WORKOUT_ID);
            }
        }

        exerciseNameText = (TextView) findViewById(R.id.exercise_name);
        localeExerciseNameText = (TextView) findViewById(R.id.locale_exercise_name);
        descriptionText = (TextView) findViewById(R.id.description_text);
        difficultyText = (TextView) findViewById(R.id.difficulty_text);
        typeText = (TextView) findViewById(R.id.type_text);
        equipmentText = (TextView) findViewById(R.id.equipment_text);
        backContainer = (RelativeLayout) findViewById(R.id.back_container);
        frontContainer = (RelativeLayout) findViewById(R.id.front_container);

        // Everything after this dereferences exercise, so exerciseId must name a stored Exercise;
        // findFirst returns null when nothing matches.
        final Exercise exercise = realm.where(Exercise.class).equalTo("id", exerciseId).findFirst();

        // Autoplay is set before handleExeGraphicalRepresentation can give the player a URI.
        if (mTextureVideoPlayer == null) {
            mTextureVideoPlayer = new TextureVideoPlayer();
            mTextureVideoPlayer.autoplay = true;
        }

        textureView = (TextureView) findViewById(R.id.texture_video);
        textureView.setScaleX(1.00001f);

        // The texture view is attached before any video URI is set.
        mTextureVideoPlayer.setTextureView(textureView);

        // Determine which video should be played
        handleExeGraphicalRepresentation(exercise);

        // String.valueOf produces the text "null" instead of a null reference, so the toUpperCase
        // call below does not throw on a missing title.
        exerciseName = String.valueOf(exercise.getTitle().getEn());
        localeExerciseName = String.valueOf(TextMultiLang.getLocalizedString(exercise.getTitle()));

        exerciseNameText.setText(exerciseName.toUpperCase());
        localeExerciseNameText.setText(localeExerciseName);
        descriptionText.setText(TextMultiLang.getLocalizedString(exercise.getDescription()));

        final LayoutInflater inflater = LayoutInflater.from(this);

        // prepare instructions
        String instructions = TextMultiLang.getLocalizedString(exercise.getInstruction());
        // Instructions arrive as one localized string with a literal "[new]" marker between steps;
        // the brackets are escaped because split takes a regex. For example, "Stand tall[new]Bend
        // knees" gives two cells, "1." and "2."; text without a marker gives a single cell.
        final String[] instructionsArray = instructions.split("\\[new\\]");

        final ViewGroup instructionsContainer = (ViewGroup) findViewById(R.id.instructions_container);
        View item;
        TextView pointText, mainText;

        // Each cell is inflated with attachToRoot false and then added explicitly, so every row
        // gets its own view from the shared cell layout; instruction rows show the number text,
        // not the bullet image.
        for (int index = 0; index < instructionsArray.length; index++) {
            item = inflater.inflate(R.layout.workout_description_cell, instructionsContainer, false);
            pointText = (TextView) item.findViewById(R.id.point_text);
            pointText.setText((index + 1) + ".");
            pointText.setVisibility(View.VISIBLE);
            mainText = (TextView) item.findViewById(R.id.main_text);
            mainText.setText(instructionsArray[index]);
            instructionsContainer.addView(item);
        }

        // prepare mistake
        if (exercise.getMistake() == null) {
            TextView mistakesTitle = (TextView) findViewById(R.id.mistakes_title);
            mistakesTitle.setVisibility(View.GONE);
            ViewGroup mistakeContainer = (ViewGroup) findViewById(R.id.mistakes_container);
            mistakeContainer.setVisibility(View.GONE);
        } else {
            String mistakes = TextMultiLang.getLocalizedString(exercise.getMistake());
            final String[] mistakesArray = mistakes.split("\\[new\\]");

            final ViewGroup mistakesContainer = (ViewGroup) findViewById(R.id.mistakes_container);
            ImageView pointImage;
            // Mistake rows reuse the same cell layout but show the bullet image instead of a
            // number.
            for (int index = 0; index < mistakesArray.length; index++) {
                item = inflater.inflate(R.layout.workout_description_cell, mistakesContainer, false);
                pointImage = (ImageView) item.findViewById(R.id.point_image);
                pointImage.setVisibility(View.VISIBLE);
                mainText = (TextView) item.findViewById(R.id.main_text);
                mainText.setText(mistakesArray[index]);
                mistakesContainer.addView(item);
            }
        }

        // prepare Muscles list
        String muscleNameString = Exercise.getMuscleNames(exercise);
        // Muscle names use the same "[new]" separator as the instructions, one bulleted row per
        // name.
        String[] muscleNamesArray = muscleNameString.split("\\[new\\]");

        ViewGroup musclesContainer = (ViewGroup) findViewById(R.id.muscles_container);
        ImageView pointImage;
        for (int index = 0; index < muscleNamesArray.length; index++) {
            item = inflater.inflate(R.layout.workout_description_cell, musclesContainer, false);
            pointImage = (ImageView) item.findViewById(R.id.point_image);
            pointImage.setVisibility(View.VISIBLE);
            mainText = (TextView) item.findViewById(R.id.main_text);
            mainText.setText(muscleNamesArray[index]);
            musclesContainer.addView(item);
        }

        difficultyText.setText(TextMultiLang.getLocalizedString(exercise.getDifficulty().getName()).toUpperCase());
        StringBuilder typeTextBuilder = new StringBuilder();

        // Type names are joined with ", " between entries and none after the last; for types A and
        // B the text is "A, B", and an empty list leaves the label blank.
        for (int index = 0; index < exercise.getExerciseTypes().size(); index ++) {
            typeTextBuilder.append(TextMultiLang.getLocalizedString(exercise.getExerciseTypes().get(index).getName()));

            if (index < exercise.getExerciseTypes().size() - 1) {
                typeTextBuilder.append(", ");
            }
        }
        typeText.setText(typeTextBuilder.toString().toUpperCase());

        StringBuilder equipmentTextBuilder = new StringBuilder();

        // Equipment names are joined the same way as the types above.
        for (int index = 0; index < exercise.getEquipment().size(); index ++) {
            equipmentTextBuilder.append(TextMultiLang.getLocalizedString(exercise.getEquipment().get(index).getName()));

            if (index < exercise.getEquipment().size() - 1) {
                equipmentTextBuilder.append(", ");
            }
        }
        equipmentText.setText(equipmentTextBuilder.toString().toUpperCase());

        // The plain back and front body images are added before any overlay; RelativeLayout draws
        // later children on top, so the muscle highlights added below appear over them.
        ImageView pic = new ImageView(this);
        pic.setAdjustViewBounds(true);
        Glide.with(this).load(R.drawable.back_off).into(pic);
        // Full width, wrap height and adjustViewBounds on every image scale each one to the
        // container width from the same origin, which lines the overlays up with the base picture.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pic.setLayoutParams(layoutParams);
        backContainer.addView(pic);

        pic = new ImageView(this);
        pic.setAdjustViewBounds(true);
        Glide.with(this).load(R.drawable.front_off).into(pic);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        pic.setLayoutParams(layoutParams);
        frontContainer.addView(pic);

        // A fresh id-to-overlay map is built for each onCreate.
        Map<String, ArrayList<MuscleStruct>> muscleMap = assembleMuscleMap();

        // Add pictures
        ArrayList<String> muscleIDs = Exercise.getMuscleIDs(exercise);
        // Muscle ids with no map entry add nothing; ids with two entries add one overlay to each
        // container, as for "5", whose calf_back picture goes to the back diagram and calf_front
        // to the front.
        for (String muscleId : muscleIDs) {
            ArrayList<MuscleStruct> musclePictures = muscleMap.get(muscleId);

            if (musclePictures != null) {
                for (MuscleStruct musclePicture : musclePictures) {
                    ImageView muscleCover = new ImageView(this);
                    muscleCover.setAdjustViewBounds(true);
                    Glide.with(this).load(musclePicture.id).into(muscleCover);
                    layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    muscleCover.setLayoutParams(layoutParams);
                    if (musclePicture.isFront) {
                        frontContainer.addView(muscleCover);
                    } else {
                        backContainer.addView(muscleCover);
                    }
                }
            }
        }

        videoButton = (TextView) findViewById(R.id.video_button);
        String youtubeUri = TextMultiLang.getLocalizedString(exercise.getYouTubeUrl());
        // The button is hidden when the localized URL is null or empty, though its click listener
        // is still attached.
        if (youtubeUri == null || youtubeUri.equals("")) {
            videoButton.setVisibility(View.GONE);
        }
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the is_pro boolean resource is true, the URL opens at once; otherwise it
                // opens only once the video interstitial reports videoDone.
                if (ResourceHelper.getBoolean(R.bool.is_pro)) {
                    // The URL is read again at click time from the same exercise object captured
                    // by the listener.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TextMultiLang.getLocalizedString(exercise.getYouTubeUrl())));
                    startActivity(browserIntent);
                } else {
                    InterstitialManager.getInstance().handleVideoInterstitialAd(new InterstitialManager.InterstitialVideoListener() {
                        @Override
                        public void videoDone() {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(TextMultiLang.getLocalizedString(exercise.getYouTubeUrl())));
                            startActivity(browserIntent);
                        }
                    }, InterstitialManager.VideoPlacement.VIDEO_TUTORIAL, 0, ExerciseDetailsActivity.this);
                }
            }
        });


        // Banner visibility and the general image interstitial are handed to the ad managers once
        // the layout is built.
        BannerManager.getInstance().handleBannerVisibility(findViewById(R.id.banner_view), this);
        InterstitialManager.getInstance().handleImageInterstitialAd(InterstitialManager.ImagePlacement.GENARAL,
                InterstitialManager.ATTEMPTS, InterstitialManager.IMAGE_TIMEOUT, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        AATKit.onActivityResume(this);
        // Auto-reload of both ad placements starts here and is stopped in onPause, so it only runs
        // while the activity is in the foreground.
        AATKit.startPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.startPlacementAutoReload(((App) getApplication()).getVideoPlacementId());

        // isUIReady is set before initMedia is called.
        mTextureVideoPlayer.isUIReady = true;
        mTextureVideoPlayer.initMedia();

        GAManager.trackViewForScreen("ExerciseDetails", exerciseId);
    }

    @Override
    public void onPause() {
        // Both readiness flags are cleared on pause, but onResume sets only isUIReady again.
        mTextureVideoPlayer.isUIReady = false;
        mTextureVideoPlayer.isTextureReady = false;
        super.onPause();

        AATKit.stopPlacementAutoReload(((App) getApplication()).getImagePlacementId());
        AATKit.stopPlacementAutoReload(((App) getApplication()).getVideoPlacementId());
        AATKit.onActivityPause(this);
    }

    @Override
    public void onDestroy() {
        // The receiver was registered on App.baseContext, not on the activity, so it must be
        // unregistered there.
        if (loopDownloadListener != null) {
            App.baseContext.unregisterReceiver(loopDownloadListener);
        }
        // The texture view is released before the media is destroyed.
        mTextureVideoPlayer.releaseTextureView();
        mTextureVideoPlayer.destroyMedia();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Only the exercise id is saved; the workout id is not.
        super.onSaveInstanceState(savedState);
        savedState.putString(EXERCISE_ID, exerciseId);
    }

    /**
     * Expanding runs the deploy animation and then the fade-in; collapsing fades out first and
     * then collapses, so the text is never visible while shrinking. The flag flips before the
     * animations start, so the next tap picks the opposite pair.
     */
    private final View.OnClickListener descriptionToggle = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.e(TAG, "!!!!!!!!! descriptionToggle");
            AnimatorSet set = new AnimatorSet();

            ObjectAnimator collapseAnim;
            ObjectAnimator fadeAnim;

            if (descriptionDeployed) {
                collapseAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(ExerciseDetailsActivity.this,
                        R.animator.asymmetric_collapse);
                fadeAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(ExerciseDetailsActivity.this,
                        R.animator.fade_out);
                set.play(collapseAnim).after(fadeAnim);
            } else {
                collapseAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(ExerciseDetailsActivity.this,
                        R.animator.asymmetric_deploy);
                fadeAnim = (ObjectAnimator) AnimatorInflater.loadAnimator(ExerciseDetailsActivity.this,
                        R.animator.fade_in);
                set.play(collapseAnim).before(fadeAnim);
            }

            descriptionDeployed = !descriptionDeployed;

            collapseAnim.setTarget(descriptionText);
            fadeAnim.setTarget(descriptionText);

            set.start();
        }
    };

    /**
     * Pairs an overlay drawable resource id with the diagram it belongs on: true for the front
     * container, false for the back.
     */
    private class MuscleStruct {
        int id;
        boolean isFront;

        MuscleStruct(int id, boolean isFront) {
            this.id = id;
            this.isFront = isFront;
        }
    }

    /**
     * Keys are muscle ids as strings, the form compared against Exercise.getMuscleIDs. A muscle
     * seen from both sides gets two entries, one per diagram. LinkedHashMap keeps insertion order,
     * though lookups here are by key only.
     */
    private Map<String, ArrayList<MuscleStruct>> assembleMuscleMap() {
        Map<String, ArrayList<MuscleStruct>> muscleMap = new LinkedHashMap<>();

        ArrayList<MuscleStruct> muscleArray;

        // 1 chest
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.chest, true));
        muscleMap.put("1", muscleArray);

        // 2 abs_center
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.abs_center, true));
        muscleMap.put("2", muscleArray);

        // 4 biceps
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.biceps, true));
        muscleMap.put("4", muscleArray);

        // 5 calf
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.calf_back, false));
        muscleArray.add(new MuscleStruct(R.drawable.calf_front, true));
        muscleMap.put("5", muscleArray);

        // 6 forearm
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.forearm_back, false));
        muscleArray.add(new MuscleStruct(R.drawable.forearm_front, true));
        muscleMap.put("6", muscleArray);

        // 7 buttocks
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.buttocks, false));
        muscleMap.put("7", muscleArray);

        // 8 femoral
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.femoral, false));
        muscleMap.put("8", muscleArray);

        // 9 backbones
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.backbones, false));
        muscleMap.put("9", muscleArray);

        // 10 lumbar
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.lumbar, false));
        muscleMap.put("10", muscleArray);

        // 11 abs_lateral
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.abs_lateral, true));
        muscleMap.put("11", muscleArray);

        // 12 quadriceps
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.quadriceps, true));
        muscleMap.put("12", muscleArray);

        // 13 deltoids
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.deltoids_back, false));
        muscleArray.add(new MuscleStruct(R.drawable.deltoids_front, true));
        muscleMap.put("13", muscleArray);

        // 14 back
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.back, false));
        muscleMap.put("14", muscleArray);

        // 15 triceps
        muscleArray = new ArrayList<>();
        muscleArray.add(new MuscleStruct(R.drawable.triceps, false));
        muscleMap.put("15", muscleArray);

        return muscleMap;
    }

    /**
     * Configures related view according to the exercise's content
     */
    private void handleExeGraphicalRepresentation(Exercise exercise) {
        // The trainer media choice takes workoutId, which is null after recreation from saved
        // state.
        TrainerMedia trainerMedia = Exercise.getSelectedTrainerMedia(exercise, workoutId);
        String localUriStr = TrainerMedia.getLeftLocalLoopUrl(trainerMedia);

        // Any value starting with "http", https included, is treated as remote. It is downloaded
        // only when write-storage permission is already granted; without it no URI is given to the
        // player.
        if (localUriStr.startsWith("http")) { // It's network resource
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                downloadLoop(localUriStr);
            }
        } else {
            // A non-http value is handed to the player as a local URI with no download.
            mTextureVideoPlayer.setVideoUri(Uri.parse(localUriStr));
        }
    }

    private void downloadLoop(String url) {

        // The download folder is created if absent, since DownloadManager writes straight to the
        // given file URI.
        File file = new File(ResourceManager.getFolderPath());
        if (!file.exists()) {
            file.mkdirs();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // The file name is the last path segment of the URL; a URL ending in /videos/squat.mp4
        // gives squat.mp4.
        String[] urlSteps = url.split("/");

        // Path to download destination
        String path = ResourceManager.getFolderPath() + File.separator + urlSteps[urlSteps.length-1];

        // The title is set to the full destination path because LoopDownloadListener reads
        // COLUMN_TITLE back and uses it as the file path to play.
        request.setTitle(path);
        request.setDestinationUri(Uri.parse("file://" + path));

        // The receiver is registered on App.baseContext and hears every DownloadManager
        // completion, not just this one. It tells its own file apart by the file name it was
        // given, and onDestroy unregisters it.
        loopDownloadListener = new LoopDownloadListener(urlSteps[urlSteps.length-1]);
        App.baseContext.registerReceiver(
                loopDownloadListener, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // The download is enqueued only after the receiver is registered, so its completion
        // broadcast is not missed.
        DownloadManager dm = (DownloadManager) App.baseContext.getSystemService(Context.DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    class LoopDownloadListener extends BroadcastReceiver {
        /**
         * The file name to match against the title of each finished download.
         */
        private String fileName;

        public LoopDownloadListener(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Falls back to 0 when the extra is absent.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // The query is filtered by the broadcast's download id.
                Cursor c = dm.query(query);
                if (c.moveToFirst()) {
                    // Each returned row is walked, reading the title column that downloadLoop
                    // filled with the destination path.
                    int titleColumnIndex = c.getColumnIndex(DownloadManager.COLUMN_TITLE);
                    while (!c.isAfterLast()) {
                        String title = c.getString(titleColumnIndex);
                        Log.e(TAG, "$$$ Downloaded (" + downloadId + "): " + title);
                        // The title is a full path, so endsWith matches the file name alone;
                        // another download whose path ends in the same name would also match. A
                        // match passes the path, as a file URI, to the player.
                        if (title.endsWith(fileName)) {
                            mTextureVideoPlayer.setVideoUri(Uri.parse("file://" + title));
                        }
                        c.moveToNext();
                    }
                }
                // The cursor is closed whether or not any row was found.
                c.close();
            }
        }
    }

}
