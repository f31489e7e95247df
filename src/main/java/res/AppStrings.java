/*
 * Gives code outside the app module the ids of the app's string resources, each static field
 * copied from the generated R.string class when this class is first loaded. Callers read a field's
 * current value at run time, so a changed resource id reaches them without recompiling them. Most
 * fields share the name of the resource they copy, but a few do not, so the right-hand side
 * decides which string a field yields.
 */
package res;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class AppStrings {
    public static int app_name = com.miberen.mapapp.R.string.app_name;
    public static int bing_aerial = com.miberen.mapapp.R.string.bing_aerial;
    public static int bing_road = com.miberen.mapapp.R.string.bing_road;
    public static int blank_overlay = com.miberen.mapapp.R.string.blank_overlay;
    public static int D0 = com.miberen.mapapp.R.string.D0;
    public static int dateLabel = com.miberen.mapapp.R.string.dateLabel;
    /**
     * E0 holds the same id as app_name, so reading either field yields the one string.
     */
    public static int E0 = com.miberen.mapapp.R.string.app_name;
    public static int e0 = com.miberen.mapapp.R.string.e0;
    public static int earth_at_night = com.miberen.mapapp.R.string.earth_at_night;
    public static int emailUser = com.miberen.mapapp.R.string.emailUser;
    public static int empty_val = com.miberen.mapapp.R.string.empty_val;
    public static int esri_satellite = com.miberen.mapapp.R.string.esri_satellite;
    public static int esri_street = com.miberen.mapapp.R.string.esri_street;
    public static int esri_topo = com.miberen.mapapp.R.string.esri_topo;
    public static int exportRootDir = com.miberen.mapapp.R.string.exportRootDir;
    /**
     * F0 holds the id of system_check_time; the field's name does not match the resource it
     * copies.
     */
    public static int F0 = com.miberen.mapapp.R.string.system_check_time;
    public static int g = com.miberen.mapapp.R.string.g;
    public static int geoObjectOverlayTitle = com.miberen.mapapp.R.string.geoObjectOverlayTitle;
    public static int gpx_exporter_name = com.miberen.mapapp.R.string.gpx_exporter_name;
    public static int gpxCreator = com.miberen.mapapp.R.string.gpxCreator;
    /**
     * h holds the id of system_check_map_server, not that of a resource named h.
     */
    public static int h = com.miberen.mapapp.R.string.system_check_map_server;
    public static int i = com.miberen.mapapp.R.string.i;
    public static int ignore_battery_optimization = com.miberen.mapapp.R.string.ignore_battery_optimization;
    public static int invalhlt = com.miberen.mapapp.R.string.invalhlt;
    public static int j = com.miberen.mapapp.R.string.j;
    public static int k = com.miberen.mapapp.R.string.k;
    public static int locationDesc = com.miberen.mapapp.R.string.locationDesc;
    public static int nominatimProviderName = com.miberen.mapapp.R.string.nominatimProviderName;
    public static int printJobName = com.miberen.mapapp.R.string.printJobName;
    public static int req_val = com.miberen.mapapp.R.string.req_val;
    public static int routeFromTo = com.miberen.mapapp.R.string.routeFromTo;
    public static int stopLabel = com.miberen.mapapp.R.string.stopLabel;
    public static int storageItem = com.miberen.mapapp.R.string.storageItem;
    public static int text_format = com.miberen.mapapp.R.string.text_format;
    public static int unnamed = com.miberen.mapapp.R.string.unnamed;
    public static int value_out_of_range = com.miberen.mapapp.R.string.value_out_of_range;
    public static int waiting_for_gps = com.miberen.mapapp.R.string.waiting_for_gps;
    /**
     * The fields from here on are not in alphabetical order, but the order only sets the order in
     * which the fields are filled when the class loads, and each field's value does not depend on
     * any other field.
     */
    public static int selectImage = com.miberen.mapapp.R.string.selectImage;
    public static int title = com.miberen.mapapp.R.string.title;
    public static int waypointDefaultName = com.miberen.mapapp.R.string.waypointDefaultName;
    public static int waypointSaved = com.miberen.mapapp.R.string.waypointSaved;
}
