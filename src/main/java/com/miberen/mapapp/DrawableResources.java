/*
 * Each field is copied from `R.drawable` once, when the class is first initialised. Code that
 * reads the fields gets whatever value was last assigned, and the id in `R.drawable` stays as it
 * was. For most elements there is a default field and one or more variant fields. Nothing in the
 * class chooses among them; the code reading the fields does.
 */
package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class DrawableResources {
    /**
     * Because the field is public and not final, any code can reassign it, and every later read
     * then sees the new id.
     */
    public static int backIcon = com.miberen.mapapp.R.drawable.back_icon;
    public static int firstIconDefault = com.miberen.mapapp.R.drawable.first_icon_default;
    public static int firstIconFlag32 = com.miberen.mapapp.R.drawable.first_icon_flag32;
    public static int firstIconFlag512 = com.miberen.mapapp.R.drawable.first_icon_flag512;
    public static int iconLayerEnabled = com.miberen.mapapp.R.drawable.icon_layer_enabled;
    public static int iconLayerOffline = com.miberen.mapapp.R.drawable.icon_layer_offline;
    public static int primaryLabelDefault = com.miberen.mapapp.R.drawable.primary_label_default;
    public static int primaryLabelFlag16 = com.miberen.mapapp.R.drawable.primary_label_flag16;
    public static int primaryLabelFlag512 = com.miberen.mapapp.R.drawable.primary_label_flag512;
    public static int secondaryLabelDefault = com.miberen.mapapp.R.drawable.secondary_label_default;
    public static int secondaryLabelFlag4 = com.miberen.mapapp.R.drawable.secondary_label_flag4;
    public static int secondaryLabelFlag4096 = com.miberen.mapapp.R.drawable.secondary_label_flag4096;
    public static int secondIconDefault = com.miberen.mapapp.R.drawable.second_icon_default;
    public static int secondIconFlag1024 = com.miberen.mapapp.R.drawable.second_icon_flag1024;
    public static int secondIconFlag32 = com.miberen.mapapp.R.drawable.second_icon_flag32;
    public static int statusTextDefault = com.miberen.mapapp.R.drawable.status_text_default;
    public static int statusTextFlag128 = com.miberen.mapapp.R.drawable.status_text_flag128;
    public static int statusTextFlag2 = com.miberen.mapapp.R.drawable.status_text_flag2;
    public static int statusTextFlag256 = com.miberen.mapapp.R.drawable.status_text_flag256;
    /**
     * This status text entry is a named state rather than a numbered variant. It sits beside the
     * default and the numbered status text entries.
     */
    public static int statusTextRecorded = com.miberen.mapapp.R.drawable.status_text_recorded;
    public static int tertiaryLabelDefault = com.miberen.mapapp.R.drawable.tertiary_label_default;
    /**
     * The two tertiary label variants use "mask" in their names where the other groups use "flag".
     * The values are still assigned in the same way as the rest.
     */
    public static int tertiaryLabelMask112 = com.miberen.mapapp.R.drawable.tertiary_label_mask112;
    public static int tertiaryLabelMask3584 = com.miberen.mapapp.R.drawable.tertiary_label_mask3584;
}
