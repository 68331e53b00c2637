package net.p4p.sevenmin.player.enums;

public enum PlayerState {
    NOT_STARTED,            // used when voice audio is not started yet.
    PAUSED_WITH_BLACKSCREEN,// used when rest or exercise is paused and is needed to display the black screen.
    PAUSED_NO_BLACKSCREEN,  // used when rest or exercise is paused and the black screen is not needed.
    PLAYING,                // used when VOICE AUDIO IS STARTED AND IS PLAYING (for both rest and exercise).
    STOPPED_AT_END,         // used when played to the end of voice audio.
}
