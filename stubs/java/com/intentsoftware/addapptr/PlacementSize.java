// Stands in for AddApptr's AATKit placement sizes.
package com.intentsoftware.addapptr;

public enum PlacementSize {
    Fullscreen
}
