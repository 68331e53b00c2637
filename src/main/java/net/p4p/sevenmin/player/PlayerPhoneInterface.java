/*
 * Receives each update PlayerManager pushes to the screen, only while it is set as phoneInterface.
 */
package net.p4p.sevenmin.player;

import net.p4p.sevenmin.player.enums.ActivityState;
import net.p4p.sevenmin.player.enums.ExerciseSide;
import net.p4p.sevenmin.player.enums.PlayerState;

public interface PlayerPhoneInterface {

  void updateRemainingSeconds(int remainingSeconds);
  /**
   * Gets the whole-workout remaining seconds from getRemainingTotalTime.
   */
  void updateRemainingTotalTime(int remainingSeconds);
  void updateCurrentIndex(int currentIndex);
  void updatePlayerState(PlayerState playerState);
  void updateActivityState(ActivityState activityState);
  void updateExerciseSide(ExerciseSide exerciseSide);

}
