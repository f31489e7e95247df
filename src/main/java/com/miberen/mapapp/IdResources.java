/*
 * Holds resource identifiers as static int fields: literal integers in idA to idM, and copies of
 * R.bool ids in the named fields. The R.bool copies are ids, not truth values, and
 * Resources.getBoolean turns one into true or false.
 */
package com.miberen.mapapp;

public abstract class IdResources {

	public static int idA = 0x7f050002;
	public static int idB = 0x7f050003;
	public static int idC = 0x7f050004;
	public static int idD = 0x7f05000b;
	public static int idE = 0x7f05000c;
	public static int idF = 0x7f05000d;
	public static int idG = 0x7f05000e;
	public static int idH = 0x7f05000f;
	public static int idI = 0x7f050011;
	public static int idJ = 0x7f050013;
	public static int idK = 0x7f050015;
	public static int idL = 0x7f050017;
	public static int idM = 0x7f050018;

	public static int alwaysShowPermissionRationale = R.bool.alwaysShowPermissionRationale;
	public static int battery_prompt_enabled = R.bool.battery_prompt_enabled;
	public static int isTab = R.bool.isTab;
	public static int largeScreen = R.bool.largeScreen;
	public static int nightModeSupported = R.bool.nightModeSupported;
	public static int photosEnabled = R.bool.photosEnabled;
	public static int placeSearchEnabled = R.bool.placeSearchEnabled;
	public static int ratingViaProvider = R.bool.ratingViaProvider;
	public static int show_photo_features = R.bool.show_photo_features;
	public static int useDefaultPhotoIcon = R.bool.useDefaultPhotoIcon;

	/**
	 * Reached as IdResources.bool.is_tablet, it copies R.bool.is_tablet, a different R field from
	 * the one isTab copies above.
	 */
	public static final class bool {
		public static int is_tablet = R.bool.is_tablet;
	}
}
