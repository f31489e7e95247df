package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class PopupStyles {
    public static int popupAnimationStyle = R.style.popupAnimationStyle;
}
