package net.p4p.sevenmin.player.enums;

/**
 * During exercise, we will have 4 activities:
 * + Before the exercise: get ready
 * + During exercise: exercise, rest
 * + After all: workout completed.
 */
public enum ActivityState {
    GET_READY,
    REST,
    EXERCISE,
    WORKOUT_COMPLETED
}
