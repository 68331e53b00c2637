/*
 * Names the two sides an exercise can be performed on.
 */
package net.p4p.sevenmin.player.enums;

public enum ExerciseSide {
    SIDE_1,
    SIDE_2
}
