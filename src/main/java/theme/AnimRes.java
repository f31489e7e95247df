/*
 * Maps Java field names to animation resource ids, one field per resource; most fields are
 * camelCase names for snake_case resources, while anim_in and anim_out keep the resource spelling.
 */
package theme;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class AnimRes {
    public static int a = com.miberen.mapapp.R.anim.a;
    public static int anim_in = com.miberen.mapapp.R.anim.anim_in;
    public static int anim_out = com.miberen.mapapp.R.anim.anim_out;
    public static int enter = com.miberen.mapapp.R.anim.enter;
    /**
     * enterAnim and enter are separate resources (enter_anim and enter), as are exitAnim and exit.
     */
    public static int enterAnim = com.miberen.mapapp.R.anim.enter_anim;
    public static int exit = com.miberen.mapapp.R.anim.exit;
    public static int exitAnim = com.miberen.mapapp.R.anim.exit_anim;
    public static int fadeIn = com.miberen.mapapp.R.anim.fade_in;
    public static int fadeOut = com.miberen.mapapp.R.anim.fade_out;
    public static int listItemEnter = com.miberen.mapapp.R.anim.list_item_enter;
    public static int listItemExit = com.miberen.mapapp.R.anim.list_item_exit;
    public static int rightPanelEnter = com.miberen.mapapp.R.anim.right_panel_enter;
    public static int rightPanelExit = com.miberen.mapapp.R.anim.right_panel_exit;
    /**
     * The slide animations come in pairs, one entering and one leaving, for each of the four
     * edges.
     */
    public static int slideInBottom = com.miberen.mapapp.R.anim.slide_in_bottom;
    public static int slideInLeft = com.miberen.mapapp.R.anim.slide_in_left;
    public static int slideInRight = com.miberen.mapapp.R.anim.slide_in_right;
    public static int slideInTop = com.miberen.mapapp.R.anim.slide_in_top;
    public static int slideOutBottom = com.miberen.mapapp.R.anim.slide_out_bottom;
    public static int slideOutLeft = com.miberen.mapapp.R.anim.slide_out_left;
    public static int slideOutRight = com.miberen.mapapp.R.anim.slide_out_right;
    public static int slideOutTop = com.miberen.mapapp.R.anim.slide_out_top;
    public static int tutorialEnter = com.miberen.mapapp.R.anim.tutorial_enter;
    public static int tutorialExit = com.miberen.mapapp.R.anim.tutorial_exit;
}
