/*
 * Copies view ids from the generated R.id class into static int fields of the same name, so other
 * code can reach them through this class. Each field is set once, when the class is initialised on
 * first use, and then holds its R.id value for the rest of the process unless some code assigns
 * it.
 */
package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class IdRes {
    /**
     * Because the fields are not constant expressions, Java code cannot use them as case labels of
     * a switch and must compare them with if or else-if instead. Reading any one field initialises
     * the class, which copies every entry at once.
     */
    public static int accAxis = com.miberen.mapapp.R.id.accAxis;
    public static int bt_save = com.miberen.mapapp.R.id.bt_save;
    public static int bt_share = com.miberen.mapapp.R.id.bt_share;
    /**
     * Fields are kept in alphabetical order ignoring case, so bt_save and bt_share come before
     * btCollapse because the underscore sorts before the letters in that comparison. A new id goes
     * where its name falls in that order.
     */
    public static int btCollapse = com.miberen.mapapp.R.id.btCollapse;
    public static int btElevation = com.miberen.mapapp.R.id.btElevation;
    public static int btPlay = com.miberen.mapapp.R.id.btPlay;
    public static int btSpeedMultiply = com.miberen.mapapp.R.id.btSpeedMultiply;
    public static int buttonDecrement = com.miberen.mapapp.R.id.buttonDecrement;
    public static int buttonIncrement = com.miberen.mapapp.R.id.buttonIncrement;
    public static int closeButton = com.miberen.mapapp.R.id.closeButton;
    public static int coord = com.miberen.mapapp.R.id.coord;
    public static int desc = com.miberen.mapapp.R.id.desc;
    public static int dist = com.miberen.mapapp.R.id.dist;
    public static int editText = com.miberen.mapapp.R.id.editText;
    public static int elev = com.miberen.mapapp.R.id.elev;
    public static int elevationContainer = com.miberen.mapapp.R.id.elevationContainer;
    public static int elevationFlipper = com.miberen.mapapp.R.id.elevationFlipper;
    public static int elevationView = com.miberen.mapapp.R.id.elevationView;
    public static int et_text = com.miberen.mapapp.R.id.et_text;
    public static int fav_button = com.miberen.mapapp.R.id.fav_button;
    public static int groupLabel = com.miberen.mapapp.R.id.groupLabel;
    public static int icon = com.miberen.mapapp.R.id.icon;
    public static int iconCloud = com.miberen.mapapp.R.id.iconCloud;
    public static int iv_icon = com.miberen.mapapp.R.id.iv_icon;
    public static int layerButton = com.miberen.mapapp.R.id.layerButton;
    public static int layerIcon = com.miberen.mapapp.R.id.layerIcon;
    public static int map_label = com.miberen.mapapp.R.id.map_label;
    public static int map_label_container = com.miberen.mapapp.R.id.map_label_container;
    /**
     * Each field name matches its R.id name exactly, underscores and case included, so map_view
     * and mapContainer are separate ids. If a layout id is renamed, it must be renamed here too,
     * or this class will not compile.
     */
    public static int map_view = com.miberen.mapapp.R.id.map_view;
    public static int mapContainer = com.miberen.mapapp.R.id.mapContainer;
    public static int mapFragment = com.miberen.mapapp.R.id.mapFragment;
    public static int name = com.miberen.mapapp.R.id.name;
    public static int root = com.miberen.mapapp.R.id.root;
    public static int seekbarWalk = com.miberen.mapapp.R.id.seekbarWalk;
    public static int speedAxis = com.miberen.mapapp.R.id.speedAxis;
    public static int textInputLayout = com.miberen.mapapp.R.id.textInputLayout;
    public static int til_text = com.miberen.mapapp.R.id.til_text;
    public static int time = com.miberen.mapapp.R.id.time;
    /**
     * Assigning a field at run time changes the id for every reader in the process, since all
     * callers share this one static value.
     */
    public static int tvActivity = com.miberen.mapapp.R.id.tvActivity;
    public static int tvAltDataSource = com.miberen.mapapp.R.id.tvAltDataSource;
    public static int tvAltGain = com.miberen.mapapp.R.id.tvAltGain;
    public static int tvAltLoss = com.miberen.mapapp.R.id.tvAltLoss;
    public static int tvAltMinMax = com.miberen.mapapp.R.id.tvAltMinMax;
    public static int tvDate = com.miberen.mapapp.R.id.tvDate;
    public static int tvDesc = com.miberen.mapapp.R.id.tvDesc;
    public static int tvDistance = com.miberen.mapapp.R.id.tvDistance;
    public static int tvDuration = com.miberen.mapapp.R.id.tvDuration;
    public static int tvElevationXYScale = com.miberen.mapapp.R.id.tvElevationXYScale;
    public static int tvName = com.miberen.mapapp.R.id.tvName;
    public static int tvPoints = com.miberen.mapapp.R.id.tvPoints;
    public static int tvPointsLabel = com.miberen.mapapp.R.id.tvPointsLabel;
    public static int tvSpeedAvg = com.miberen.mapapp.R.id.tvSpeedAvg;
    public static int tvSpeedMax = com.miberen.mapapp.R.id.tvSpeedMax;
    public static int tvStartTime = com.miberen.mapapp.R.id.tvStartTime;
    public static int tvWalkTime = com.miberen.mapapp.R.id.tvWalkTime;
    public static int walkContainer = com.miberen.mapapp.R.id.walkContainer;
}
