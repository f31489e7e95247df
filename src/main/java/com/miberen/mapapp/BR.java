package com.miberen.mapapp;

/**
 * Data-binding property ids (what the data-binding compiler would generate): the ids the binding
 * classes in app/databinding and the view models notify and observe. 0 means all properties.
 */
public class BR {
    public static final int _all = 0;
    public static final int baseUrl = 1;
    public static final int cachable = 2;
    public static final int imgExtIndex = 3;
    public static final int localCacheName = 4;
    public static final int name = 5;
    public static final int overlay = 6;
    public static final int termsOfUseText = 7;
    public static final int termsRequired = 8;
    public static final int tilingSchemeIndex = 9;
    public static final int urlSuffix = 10;
    public static final int viewModel = 11;
    public static final int visibility = 12;
    public static final int visible = 13;
}
