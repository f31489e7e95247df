package com.miberen.mapapp;

/**
 * Resource ids read by name; each field holds the id of the app resource it names.
 * Not final, so they are not compile-time constants.
 */
public final class UR {

    public static final class id {
        public static int sb_number_levels = com.miberen.mapapp.R.id.sb_number_levels;
        public static int sp_layers = com.miberen.mapapp.R.id.sp_layers;
        public static int tv_count = com.miberen.mapapp.R.id.tv_count;
        public static int tv_stopZoomLevel = com.miberen.mapapp.R.id.tv_stopZoomLevel;
    }

    public static final class layout {
        public static int tiledownloaddiag = com.miberen.mapapp.R.layout.tiledownloaddiag;
    }

    public static final class strings {
        public static int download = com.miberen.mapapp.R.string.download;
        public static int tile_download = com.miberen.mapapp.R.string.tile_download;
    }
}
