/*
 * Keeps nineteen string ids in public static int fields, each copied from R.string when the class
 * is first initialised.
 */
package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class StringRes {
    /**
     * Code compiled against these fields reads them at run time, so it gets this build's ids;
     * since they are not constant expressions, they cannot serve as switch case labels.
     */
    public static int axisUnit = com.miberen.mapapp.R.string.axisUnit;
    public static int back = com.miberen.mapapp.R.string.back;
    public static int confirmDelete = com.miberen.mapapp.R.string.confirmDelete;
    /**
     * dialogTitle takes the id of upgrade_title, so its name differs from the resource it holds.
     */
    public static int dialogTitle = com.miberen.mapapp.R.string.upgrade_title;
    public static int downloadError = com.miberen.mapapp.R.string.downloadError;
    public static int elevationSource = com.miberen.mapapp.R.string.elevationSource;
    public static int location_permission_msg = com.miberen.mapapp.R.string.location_permission_msg;
    public static int location_permission_title = com.miberen.mapapp.R.string.location_permission_title;
    public static int menuElevation = com.miberen.mapapp.R.string.menuElevation;
    public static int menuExport = com.miberen.mapapp.R.string.menuExport;
    public static int menuShare = com.miberen.mapapp.R.string.menuShare;
    public static int menuShowMap = com.miberen.mapapp.R.string.menuShowMap;
    public static int menuWalk = com.miberen.mapapp.R.string.menuWalk;
    public static int noStoreConnection = com.miberen.mapapp.R.string.noStoreConnection;
    public static int pointsCount = com.miberen.mapapp.R.string.pointsCount;
    public static int pointsTotal = com.miberen.mapapp.R.string.pointsTotal;
    public static int recommend_app_subject = com.miberen.mapapp.R.string.recommend_app_subject;
    public static int recommend_app_text = com.miberen.mapapp.R.string.recommend_app_text;
    /**
     * Every field is public and assignable, so writing one changes the id seen by all later
     * readers.
     */
    public static int selectFieldTitle = com.miberen.mapapp.R.string.selectFieldTitle;
}
