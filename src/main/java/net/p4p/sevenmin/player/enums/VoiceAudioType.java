package net.p4p.sevenmin.player.enums;

/**
 * Moments at which a voice audio is played.
 */
public enum VoiceAudioType {
    BEFORE_START_WORKOUT,
    THREE_TWO_ONE_REST,
    EXERCISE_TITLE,
    BEFORE_START_EXERCISE,
    BEFORE_2ND_CYCLE,
    BEFORE_3RD_CYCLE,
    THREE_TWO_ONE_STOP,
    WORKOUT_COMPLETED,
    HALF_WAY
}
