/*
 * Runs a timed interval-workout player as one shared instance. A TimeAnimator started in the
 * constructor ticks forever, but the listener counts down only while playerState is PLAYING. Each
 * crossed second refreshes the countdown, and reaching zero calls moveToNextState. That moves
 * GET_READY or REST into EXERCISE, and EXERCISE into REST for the next item, into the first item
 * of the next cycle, or into WORKOUT_COMPLETED. setActivityState sets each phase's length and
 * prepares its voice cues, looking up the exercise through WorkoutCustomizationManager and Realm
 * by workoutId and currentItemIndex. setWorkoutId must run before playing, since it loads the item
 * count, times and music and resets the position.
 */
package net.p4p.sevenmin.player;

import android.animation.TimeAnimator;
import android.util.Log;
import android.view.animation.LinearInterpolator;

import com.crashlytics.android.Crashlytics;

import io.realm.Realm;

import net.p4p.sevenmin.model.managers.WorkoutCustomizationManager;
import net.p4p.sevenmin.model.userdata.WorkoutCustomization;
import net.p4p.sevenmin.p4pmodel.Exercise;
import net.p4p.sevenmin.player.enums.ActivityState;
import net.p4p.sevenmin.player.enums.ExerciseSide;
import net.p4p.sevenmin.player.enums.PlayerState;
import net.p4p.sevenmin.player.enums.VoiceAudioType;
import net.p4p.sevenmin.viewcontrollers.activitylog.ActivityLogManager;
import net.p4p.sevenmin.viewcontrollers.workout.player.MusicManager;

public class PlayerManager {

  private static final String TAG = PlayerManager.class.getName();

  private static PlayerManager ourInstance = new PlayerManager();

  public static PlayerManager getInstance() {
    return ourInstance;
  }

  /**
   * Authoritative countdown of the current phase; remainingSeconds is derived from it on each
   * whole-second crossing, and it dips below zero briefly before the phase advances.
   */
  private long remainingMilliseconds;

  /**
   * Index into the exercise ids of the loaded customization; every exercise lookup uses it, so it
   * must stay below totalItems.
   */
  public int currentItemIndex;
  public int currentCycle;

  private PlayerAudioManager mPlayerAudioManager;

  public ActivityState activityState;
  public ExerciseSide exerciseSide;

  /**
   * -1 means no track has been chosen through setAudioTrek since the last reset.
   */
  private int changedTrekId = -1;

  public int getChangedTrekId() {
    return changedTrekId;
  }

  TimeAnimator.TimeListener mTimeListener = new TimeAnimator.TimeListener() {
    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {

      // The timer never stops, so this check is what freezes the countdown and counters while
      // paused, stopped or not started.
      if (playerState == PlayerState.PLAYING) {

        long previouslyRemainingMilliseconds = remainingMilliseconds;
        remainingMilliseconds -= deltaTime;
        // Added on every playing tick whatever the phase, so it includes get-ready and rest time;
        // only reset clears it.
        totalWorkedOutMilliseconds += deltaTime;

        // Plays the half-way cue when remaining time reaches the exercise midpoint plus the audio
        // manager's offset, e.g. midpoint 15000 and offset 2000 fire at 17000 ms left; setting the
        // offset to -1 keeps it from firing twice.
        if (mPlayerAudioManager.halfWayFireTimeMilliseconds != -1 &&
                (mPlayerAudioManager.halfWayFireTimeMilliseconds + fireHalfWayMillisecond) >= remainingMilliseconds) {
          mPlayerAudioManager.playVoice(VoiceAudioType.HALF_WAY);
          mPlayerAudioManager.halfWayFireTimeMilliseconds = -1;
        }

        if (activityState == ActivityState.EXERCISE) {
          // At the midpoint a double-sided exercise switches to SIDE_2 and the screen is told; the
          // mark is then disarmed so this runs once per exercise.
          if (fireHalfWayMillisecond != -1 && fireHalfWayMillisecond >= remainingMilliseconds) {
            Realm realm = Realm.getDefaultInstance();
            final WorkoutCustomization wCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
            Exercise currentExercise = realm.where(Exercise.class).equalTo("id", wCustomization.getExerciseIds()[currentItemIndex]).findFirst();
            if (currentExercise.isDoubleSided(currentExercise)) {
              setExerciseSide(ExerciseSide.SIDE_2);
              updateDelegatesOnExerciseSide();
            }
            // Closed only after the exercise has been read, since Realm objects cannot be used
            // once their instance is closed.
            realm.close();
            fireHalfWayMillisecond = -1;
          }
        }

        // Starts the queued voice once remaining time drops to the audio manager's fire time, e.g.
        // a fire time of 4000 starts it with 4 s left.
        if (mPlayerAudioManager.voiceFireTimeMilliseconds != -1 && mPlayerAudioManager.voiceFireTimeMilliseconds >= remainingMilliseconds) {
          mPlayerAudioManager.startVoiceQueue();
        }

        // Acts only when a whole-second boundary is crossed. For example, 2010 -> 1995 ms gives
        // ceil(1.995) = 2. Going from 10 to -6 ms gives ceil(-0.006) = 0, so the next state starts
        // just after zero is passed; a long frame gap can land below -1000 ms, which also counts.
        if (Math.floor(remainingMilliseconds / 1000.0) != Math.floor(previouslyRemainingMilliseconds / 1000.0)) {
          remainingSeconds = (int) Math.ceil((remainingMilliseconds / 1000.0));

          if (remainingSeconds <= 0) {
            moveToNextState();
          } else {
            updateUI();
          }

          Log.d(TAG, "Time remaining: " + remainingSeconds);

        }

        // Runs after any phase change above, so the frame that ended an exercise counts as rest of
        // the next item.
        if (activityState == ActivityState.REST || activityState == ActivityState.GET_READY) {
          currentRestMilliseconds += deltaTime;
        }
        if (activityState == ActivityState.EXERCISE || activityState == ActivityState.WORKOUT_COMPLETED) {
          currentWorkedOutMilliseconds += deltaTime;
        }

      }

    }
  };

  public PlayerState playerState = PlayerState.NOT_STARTED;

  private TimeAnimator mTimer = new TimeAnimator();

  public int remainingSeconds;
  private int totalSeconds;

  /**
   * Per-item counters, cleared whenever an item is logged or revisited; they are reported as whole
   * seconds.
   */
  public int currentRestMilliseconds;
  public int currentWorkedOutMilliseconds;
  public int totalWorkedOutMilliseconds;

  public int totalCycles;

  public int totalItems;
  private int exeTime;
  private int restTime;

  public PlayerPhoneInterface phoneInterface;

  private String workoutId;
  /**
   * Becomes true the first time setTotalItems gets a positive count; PLAYING is refused until
   * then.
   */
  private boolean isInitialized;

  /**
   * Remaining-millisecond mark of the current exercise's midpoint, or -1 when disarmed.
   */
  private long fireHalfWayMillisecond;

  private PlayerManager() {

    // Ticks arrive from here on; playerState is already NOT_STARTED from its field initializer, so
    // they are ignored until play starts.
    mTimer.setDuration(1000).setInterpolator(new LinearInterpolator());
    mTimer.setRepeatCount(TimeAnimator.INFINITE);
    mTimer.setTimeListener(mTimeListener);
    mTimer.start();

    isInitialized = false;

    mPlayerAudioManager = new PlayerAudioManager();
    mPlayerAudioManager.initMusicPlaylist();

    fireHalfWayMillisecond = -1;

  }

  public void setRemainingSeconds(int remainingSeconds) {
    this.remainingSeconds = remainingSeconds;
    remainingMilliseconds = remainingSeconds * 1000;
  }

  public void setWorkoutId(String workoutId) {
    // null clears the id without resetting; the same id in any letter case keeps the current
    // position instead of reloading.
    if (workoutId == null) {
      this.workoutId = null;
    } else if (!workoutId.equalsIgnoreCase(this.workoutId)) {
      // Assigned before setTotalItems because its reset enters GET_READY, which reads the
      // customization by this id.
      this.workoutId = workoutId;

      WorkoutCustomization workoutCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);

      setTotalItems(workoutCustomization.getExerciseIds().length);

      exeTime = workoutCustomization.getExerciseTime();
      restTime = workoutCustomization.getRestTime();
      // Read after the reset, which forces totalCycles to 1, so the workout's own cycle count
      // wins.
      totalCycles = workoutCustomization.getCyclesNumber();

      mPlayerAudioManager.setMusicUrl(MusicManager.getLocalUrl(MusicManager.getUrlByWorkoutId(workoutId)));

      updateUI();
    }
  }

  public void setAudioTrek(int id) {
    changedTrekId = id;
    mPlayerAudioManager.setMusicUrl(MusicManager.getLocalUrl(MusicManager.getUrl(id)));
  }

  public void setTotalItems(int totalItems) {
    // A zero or negative count is ignored, leaving the previous items, position and initialized
    // flag.
    if (totalItems > 0) {
      this.totalItems = totalItems;
      isInitialized = true;
      reset();
    }
  }

  public void setCurrentItemIndex(int currentItemIndex) {
    this.currentItemIndex = currentItemIndex;
    // Every item change starts on the first side, without notifying the screen.
    setExerciseSide(ExerciseSide.SIDE_1);
  }

  public void setActivityState(ActivityState activityState) {

    // Compares with the previous phase, still held in the field until the end of this method;
    // music starts when get-ready gives way to exercise during play.
    if ((this.activityState == ActivityState.GET_READY) && activityState == ActivityState.EXERCISE && playerState == PlayerState.PLAYING) {
      mPlayerAudioManager.playMusic();
    }

    Realm realm;
    switch (activityState) {
      case GET_READY:
        realm = Realm.getDefaultInstance();
        final WorkoutCustomization wCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
        Exercise currentExercise = realm.where(Exercise.class).equalTo("id", wCustomization.getExerciseIds()[currentItemIndex]).findFirst();

        // Prefers the title from getAudioTitleLocalUrl(false) and falls back to the true variant
        // when that returns an empty string; the same lookup repeats below.
        String uri = currentExercise.getAudioTitleLocalUrl(false,currentExercise);

        if (uri.equals("")) {
          uri = currentExercise.getAudioTitleLocalUrl(true, currentExercise);
        }

        mPlayerAudioManager.prepareVoiceType(VoiceAudioType.BEFORE_START_WORKOUT, uri);
        // The countdown is the voice fire time in whole seconds plus one, e.g. 4500 ms gives 5 s.
        setRemainingSeconds((int)mPlayerAudioManager.voiceFireTimeMilliseconds / 1000 + 1);

        realm.close();
        break;

      case REST:
        realm = Realm.getDefaultInstance();
        final WorkoutCustomization wCustomization2 = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
        // moveToNextState has already advanced currentItemIndex, so this is the upcoming exercise.
        Exercise upcomingExercise = realm.where(Exercise.class).equalTo("id", wCustomization2.getExerciseIds()[currentItemIndex]).findFirst();

        // Starts of cycles 2 and 3 get their own announcements; cycle 4 and later, added by
        // oneMoreCycle, use the ordinary one.
        if ((currentItemIndex == 0) && (currentCycle == 2)) {
          String uri2 = upcomingExercise.getAudioTitleLocalUrl(false,upcomingExercise);

          if (uri2.equals("")) {
            uri2 = upcomingExercise.getAudioTitleLocalUrl(true, upcomingExercise);
          }

          mPlayerAudioManager.prepareVoiceType(VoiceAudioType.BEFORE_2ND_CYCLE, uri2);
        } else if ((currentItemIndex == 0) && (currentCycle == 3)) {
          String uri2 = upcomingExercise.getAudioTitleLocalUrl(false,upcomingExercise);

          if (uri2.equals("")) {
            uri2 = upcomingExercise.getAudioTitleLocalUrl(true, upcomingExercise);
          }

          mPlayerAudioManager.prepareVoiceType(VoiceAudioType.BEFORE_3RD_CYCLE, uri2);
        } else {
          Crashlytics.setString("EXERCISE_ID",upcomingExercise.getId());

          String uri2 = upcomingExercise.getAudioTitleLocalUrl(false,upcomingExercise);

          if (uri2.equals("")) {
            uri2 = upcomingExercise.getAudioTitleLocalUrl(true, upcomingExercise);
          }

          mPlayerAudioManager.prepareVoiceType(VoiceAudioType.BEFORE_START_EXERCISE, uri2);
        }

        // Rest lasts the larger of restTime and the voice fire time plus one second, never under
        // 10 s; e.g. fire time 12300 with restTime 10 gives 13 s, fire time 3000 with restTime 15
        // gives 15 s.
        int minAudioDuration = (int) (mPlayerAudioManager.voiceFireTimeMilliseconds / 1000) + 1;
        if (minAudioDuration < 10) {
          minAudioDuration = 10;
        }

        if (restTime < minAudioDuration) {
          setRemainingSeconds(minAudioDuration);
        } else {
          setRemainingSeconds(restTime);
        }

        realm.close();
        break;

      case EXERCISE:

        Log.d(TAG, "ACTIVITY_EXERCISE selected");
        setRemainingSeconds(exeTime);

        realm = Realm.getDefaultInstance();
        final WorkoutCustomization workoutCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
        Exercise currentExercise2 = realm.where(Exercise.class).equalTo("id", workoutCustomization.getExerciseIds()[currentItemIndex]).findFirst();
        // Midpoint in remaining milliseconds, e.g. exeTime 45 gives 22500.
        fireHalfWayMillisecond = remainingMilliseconds / 2;

        if (currentExercise2.isDoubleSided(currentExercise2)) {
          mPlayerAudioManager.prepareVoiceType(VoiceAudioType.HALF_WAY, null, PlayerAudioManager.OptionType.CHANGE_SIDE);
        } else {
          mPlayerAudioManager.prepareVoiceType(VoiceAudioType.HALF_WAY, null, PlayerAudioManager.OptionType.HALF_WAY_THERE);
        }

        // The last item of the last cycle gets a stop cue, and other items a rest cue; the last
        // item of an earlier cycle gets neither.
        if (currentItemIndex == (totalItems - 1)) {
          if (currentCycle == totalCycles) {
            mPlayerAudioManager.prepareVoiceType(VoiceAudioType.THREE_TWO_ONE_STOP);
          }
        } else {
          mPlayerAudioManager.prepareVoiceType(VoiceAudioType.THREE_TWO_ONE_REST);
        }

        realm.close();

        setExerciseSide(ExerciseSide.SIDE_1);
        updateDelegatesOnExerciseSide();

        break;
      case WORKOUT_COMPLETED:
        Log.d(TAG, "ACTIVITY_WORKOUT_COMPLETED selected");
        // Stopping the player ends the ticks, so moveToNextState is not reached again.
        setPlayerState(PlayerState.STOPPED_AT_END);
        mPlayerAudioManager.pauseMusic();
        setRemainingSeconds(0);
        break;
    }
    this.totalSeconds = remainingSeconds;
    // Assigned only after the switch so the branches above see the previous phase; callers refresh
    // the countdown display themselves.
    this.activityState = activityState;
    updateDelegatesOnActivityState();
  }

  public void setPlayerState(PlayerState playerState) {

    // The first move away from NOT_STARTED logs a start; reset returns here, so the next start
    // logs again.
    if (this.playerState == PlayerState.NOT_STARTED && playerState != PlayerState.NOT_STARTED) {
      ActivityLogManager.getInstance().playerDidStart();
    }

    switch (playerState) {
      case PLAYING:
        // Without a loaded workout, the request returns before the state is stored or the screen
        // notified.
        if (isInitialized) {
          Log.d(TAG, "PLAYER_PLAYING selected");
          mPlayerAudioManager.continueVoiceIfPaused();
          // Music stays off during get-ready; setActivityState starts it when exercise begins.
          if (activityState != ActivityState.GET_READY) {
            mPlayerAudioManager.playMusic();
          }
          break;
        } else {
          Log.d(TAG, "PLAYER_PLAYING selected, but Manager NOT initialized");
          return;
        }
      // Both pause states silence music and voice alike; they differ only in the state reported
      // and in how playPauseAction and pauseForExerciseDetails treat them.
      case PAUSED_NO_BLACKSCREEN:
        mPlayerAudioManager.pauseMusic();
        mPlayerAudioManager.pauseVoice();
        Log.d(TAG, "PLAYER_PAUSED_NO_BLACKSCREEN selected");
        break;
      case PAUSED_WITH_BLACKSCREEN:
        mPlayerAudioManager.pauseMusic();
        mPlayerAudioManager.pauseVoice();
        Log.d(TAG, "PLAYER_PAUSED_WITH_BLACKSCREEN selected");
        break;
      case STOPPED_AT_END:
        Log.d(TAG, "PLAYER_STOPPED_AT_END selected");
        break;
      case NOT_STARTED:
        Log.d(TAG, "PLAYER_NOT_STARTED selected");
        break;
    }
    this.playerState = playerState;
    updateDelegatesOnPlayerState();
  }

  public void setExerciseSide(ExerciseSide exerciseSide) {

    // SIDE_2 disarms the midpoint mark so the side change happens once; the screen is not notified
    // here.
    switch (exerciseSide) {
      case SIDE_1:
        Log.d(TAG, "EXERCISE_SIDE_1 selected");
        break;
      case SIDE_2:
        Log.d(TAG, "EXERCISE_SIDE_2 selected");
        fireHalfWayMillisecond = -1;
        break;
    }

    this.exerciseSide = exerciseSide;
  }

  /**
   * Seconds left in the workout: rest plus exercise for each later item of this and later cycles,
   * and for the current item its countdown plus, in get-ready or rest, its exercise time.
   * Get-ready countdown is left out, and rest counts as restTime even when lengthened. E.g. 3
   * items, 2 cycles, item 1 of cycle 1 exercising with 20 s left, exeTime 30, restTime 10: 20 + 40
   * + 3 × 40 = 180.
   */
  public int getRemainingTotalTime() {
    int result = 0;
    for (int c = currentCycle; c <= totalCycles; c++) {
      for (int i = 0; i < totalItems; i++) {

        if (c > currentCycle) {
          result += restTime;
          result += exeTime;
        } else if (c == currentCycle) {
          if (i > currentItemIndex) {
            result += restTime;
            result += exeTime;
          } else if (i == currentItemIndex) {
            if (activityState != ActivityState.GET_READY) {
              result += remainingSeconds;
            }
            if (activityState == ActivityState.GET_READY || activityState == ActivityState.REST) {
              result += exeTime;
            }
          }

        }

      }
    }
    return result;
  }

  /**
   * Forces a single cycle and clears the time counters. setWorkoutId overwrites totalCycles right
   * after calling this.
   */
  public void reset() {
    mPlayerAudioManager.reset();
    // Stopping first makes ticks ignore the changes that follow; entering GET_READY needs
    // workoutId set and at least one item.
    setPlayerState(PlayerState.NOT_STARTED);
    currentWorkedOutMilliseconds = currentRestMilliseconds = totalWorkedOutMilliseconds = 0;
    currentCycle = 1;
    totalCycles = 1;
    setCurrentItemIndex(0);
    setActivityState(ActivityState.GET_READY);
    updateUI();

    changedTrekId = -1;
  }

  /**
   * Only clears the audio manager; position and counters stay.
   */
  public void roundup() {
    mPlayerAudioManager.reset();
  }

  /**
   * When currentCycle equals totalCycles, raising both starts one more final cycle; from
   * STOPPED_AT_END no new start is logged, and the latest workout log is reopened.
   */
  public void oneMoreCycle() {
    ActivityLogManager.getInstance().unfinishLatestWorkout();
    currentCycle++;
    totalCycles++;
    setCurrentItemIndex(0);
    setActivityState(ActivityState.GET_READY);
    setPlayerState(PlayerState.PLAYING);
    updateUI();
  }

  /**
   * Back is blocked only on the first item of the first cycle, and forward only on the last item
   * of the last cycle.
   */
  public boolean canGoToPrevItem() {
    return !((currentItemIndex == 0) && (currentCycle == 1));
  }

  public boolean canGoToNextItem() {
    return !((currentItemIndex == (totalItems - 1)) && (currentCycle == totalCycles));
  }

  /**
   * Playing pauses with the blackscreen state; either pause or not started resumes; a stopped
   * player ignores it.
   */
  public void playPauseAction() {
    switch (playerState) {
      case PLAYING:
        setPlayerState(PlayerState.PAUSED_WITH_BLACKSCREEN);
        break;
      case PAUSED_NO_BLACKSCREEN:
        setPlayerState(PlayerState.PLAYING);
        break;
      case PAUSED_WITH_BLACKSCREEN:
        setPlayerState(PlayerState.PLAYING);
        break;
      case STOPPED_AT_END:
        break;
      case NOT_STARTED:
        setPlayerState(PlayerState.PLAYING);
        break;
    }
  }

  /**
   * Pauses without the blackscreen only when playing.
   */
  public void pauseForExerciseDetails() {
    switch (playerState) {
      case PLAYING:
        setPlayerState(PlayerState.PAUSED_NO_BLACKSCREEN);
        break;
      case PAUSED_NO_BLACKSCREEN:
        break;
      case PAUSED_WITH_BLACKSCREEN:
        break;
      case STOPPED_AT_END:
        break;
      case NOT_STARTED:
        break;
    }
  }

  public void resumePlayingAfterExerciseDetails() {
    switch (playerState) {
      case PLAYING:
        break;
      case PAUSED_NO_BLACKSCREEN:
        break;
      case PAUSED_WITH_BLACKSCREEN:
        break;
      case STOPPED_AT_END:
        break;
      case NOT_STARTED:
        break;
    }
  }

  /**
   * Pauses the player, removes the previous item's log, reverting the cycle log when crossing back
   * a cycle, and jumps straight into that item's exercise phase, skipping its rest.
   */
  public void goToPrevExe() {
    if (canGoToPrevItem()) {
      mPlayerAudioManager.stopVoiceQueue();
      setPlayerState(PlayerState.PAUSED_NO_BLACKSCREEN);
      if (currentItemIndex > 0) {
        setCurrentItemIndex(--currentItemIndex);
        ActivityLogManager.getInstance().removeLastExerciseLog();
      } else if (currentCycle > 1) {
        setCurrentItemIndex(totalItems - 1);
        currentCycle--;
        ActivityLogManager.getInstance().revertToLastCycle();
        ActivityLogManager.getInstance().removeLastExerciseLog();
      }

      // The item is timed again from zero.
      currentWorkedOutMilliseconds = 0;
      currentRestMilliseconds = 0;

      // The title plays at once, before setActivityState prepares the half-way and countdown cues.
      sayExerciseTitle();
      setActivityState(ActivityState.EXERCISE);

      alignMusicTimeIfPossible();
      updateUI();
    }
  }

  /**
   * Logs the current item with its elapsed whole seconds and true, where moveToNextState passes
   * false, then enters the next item's exercise phase directly, paused.
   */
  public void goToNextExe() {
    if (canGoToNextItem()) {
      mPlayerAudioManager.stopVoiceQueue();
      setPlayerState(PlayerState.PAUSED_NO_BLACKSCREEN);

      // Integer division already truncates, e.g. 4999 ms gives 4.
      int restSeconds = (int) Math.floor(currentRestMilliseconds / 1000);
      int exerciseSeconds = (int) Math.floor(currentWorkedOutMilliseconds / 1000);

      String exeId = WorkoutCustomizationManager.getInstance().readFirst(workoutId).getExerciseIds()[currentItemIndex];
      ActivityLogManager.getInstance().playerDidCompleteExercise(exeId, exerciseSeconds, restSeconds, true);

      if (currentItemIndex < (totalItems - 1)) {
        setCurrentItemIndex(++currentItemIndex);
      } else if (currentCycle < totalCycles) {
        ActivityLogManager.getInstance().playerDidFinishCycle();
        setCurrentItemIndex(0);
        currentCycle++;
      }

      currentWorkedOutMilliseconds = 0;
      currentRestMilliseconds = 0;

      sayExerciseTitle();
      setActivityState(ActivityState.EXERCISE);

      alignMusicTimeIfPossible();
      updateUI();
    }
  }

  private void sayExerciseTitle() {
    Realm realm = Realm.getDefaultInstance();
    final WorkoutCustomization wCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
    Exercise currentExercise = realm.where(Exercise.class).equalTo("id", wCustomization.getExerciseIds()[currentItemIndex]).findFirst();

    String uri = currentExercise.getAudioTitleLocalUrl(false,currentExercise);

    if (uri.equals("")) {
      uri = currentExercise.getAudioTitleLocalUrl(true, currentExercise);
    }

    mPlayerAudioManager.prepareVoiceType(VoiceAudioType.EXERCISE_TITLE, uri);
    mPlayerAudioManager.playVoice(VoiceAudioType.EXERCISE_TITLE);

    realm.close();
  }

  public void stopAndDismissWorkout() {
    mPlayerAudioManager.stopAndDismiss();
  }

  /**
   * Only for workouts with default times: music is sought to where this item starts within one
   * cycle, e.g. item 3 with 30 s exercise and 10 s rest gives 120 s; the cycle number is not used.
   */
  private void alignMusicTimeIfPossible() {
    WorkoutCustomization workoutCustomization = WorkoutCustomizationManager.getInstance().readFirst(workoutId);
    if (workoutCustomization.hasDefaultTimes()) {
      int second = currentItemIndex * (exeTime + restTime);
      mPlayerAudioManager.alignMusicTimeIfPossible(second);
    }
  }

  private void updateUI() {
    updatePhoneUI();
  }

  /**
   * Skipped while no screen is attached; each push recomputes the remaining total.
   */
  private void updatePhoneUI() {
    if (phoneInterface != null) {
      phoneInterface.updateCurrentIndex(currentItemIndex);
      phoneInterface.updateRemainingSeconds(remainingSeconds);
      phoneInterface.updateRemainingTotalTime(getRemainingTotalTime());
    }
  }

  private void moveToNextState() {

    if (activityState == ActivityState.REST ||
            activityState == ActivityState.GET_READY) {

      setActivityState(ActivityState.EXERCISE);

      updateUI();

    } else if (activityState == ActivityState.EXERCISE) {
      // The finished item is logged before the index advances, since its id is read at the current
      // index.
      String exeId = WorkoutCustomizationManager.getInstance().readFirst(workoutId).getExerciseIds()[currentItemIndex];
      int exerciseSeconds = (int)Math.floor(currentWorkedOutMilliseconds / 1000);
      int restSeconds = (int)Math.floor(currentRestMilliseconds / 1000);
      ActivityLogManager.getInstance().playerDidCompleteExercise(exeId, exerciseSeconds, restSeconds, false);

      currentWorkedOutMilliseconds = 0;
      currentRestMilliseconds = 0;

      // A next item, or the first item of the next cycle, starts with REST; only after the last
      // item of the last cycle does the workout finish.
      if (currentItemIndex < (totalItems - 1)) {
        setCurrentItemIndex(++currentItemIndex);
        setActivityState(ActivityState.REST);

        updateUI();

      } else if (currentCycle < totalCycles) {
        ActivityLogManager.getInstance().playerDidFinishCycle();
        currentCycle++;
        setCurrentItemIndex(0);
        setActivityState(ActivityState.REST);

        updateUI();

      } else {
        ActivityLogManager.getInstance().playerDidFinishCycle();
        // Duration is all playing time in whole seconds, e.g. 421999 ms gives 421.
        ActivityLogManager.getInstance().playerDidFinishWithWorkout(workoutId,(int)(totalWorkedOutMilliseconds / 1000f),ActivityLogManager.getInstance().getKcalForCurrentActivityLog());
        setActivityState(ActivityState.WORKOUT_COMPLETED);
      }
    }

  }

  /**
   * Only from REST; the queued announcement is stopped so it does not play over the exercise.
   */
  public void skipRestToExercise() {

    if (activityState == ActivityState.REST) {
      mPlayerAudioManager.stopVoiceQueue();
      setActivityState(ActivityState.EXERCISE);

      alignMusicTimeIfPossible();

      updateUI();
    }

  }

  /**
   * Unconditional, unlike pauseForExerciseDetails, so it also pauses a stopped or unstarted
   * player, logging a start from NOT_STARTED.
   */
  public void pauseWithNoBlackscreen() {
    setPlayerState(PlayerState.PAUSED_NO_BLACKSCREEN);
  }

  /**
   * Each notifier does nothing while phoneInterface is null.
   */
  private void updateDelegatesOnActivityState() {
    if (phoneInterface != null) {
      phoneInterface.updateActivityState(activityState);
    }
  }

  private void updateDelegatesOnPlayerState() {
    if (phoneInterface != null) {
      phoneInterface.updatePlayerState(playerState);
    }
  }

  private void updateDelegatesOnExerciseSide() {
    if (phoneInterface != null) {
      phoneInterface.updateExerciseSide(exerciseSide);
    }
  }

}
