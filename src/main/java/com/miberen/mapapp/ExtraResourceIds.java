/*
 * Exposes two resource ids: one a literal, one read from R.menu during class initialization.
 */
package com.miberen.mapapp;

/**
 * Resource ids.
 * 
 */
public abstract class ExtraResourceIds {
	public static int id = 2131623937;

	public static int route_point_menu = R.menu.route_point_menu;
}
