package res;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class Drawables {
    public static int gpsDeltaIcon = com.miberen.mapapp.R.drawable.gps_delta_icon;
    public static int magSensorIcon = com.miberen.mapapp.R.drawable.mag_sensor_icon;
    public static int tileDefault = com.miberen.mapapp.R.drawable.tile_default;
    public static int tileDiagonal = com.miberen.mapapp.R.drawable.tile_diagonal;
    public static int tileNorthWest = com.miberen.mapapp.R.drawable.tile_north_west;
    public static int tileSouthEast = com.miberen.mapapp.R.drawable.tile_south_east;
}
