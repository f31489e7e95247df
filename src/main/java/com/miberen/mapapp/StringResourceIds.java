/*
 * Groups string resource ids: ten are literal ints, and ten more are read from the generated
 * R.plurals class when this class initialises. Every field is a mutable public static int.
 */
package com.miberen.mapapp;

/**
 * Resource ids.
 * 
 */
public abstract class StringResourceIds {

	public static int stringA = 2131755009;
	public static int stringB = 2131755010;
	public static int stringC = 2131755011;
	public static int stringD = 2131755012;
	public static int stringE = 2131755016;
	public static int stringF = 2131755017;
	public static int stringG = 2131755019;
	public static int stringH = 2131755021;
	public static int stringI = 2131755022;
	public static int stringJ = 2131755023;

	/**
	 * These fields copy R.plurals entries by matching name.
	 */
	public static int a = R.plurals.a;
	public static int folders = R.plurals.folders;
	public static int h = R.plurals.h;
	public static int j = R.plurals.j;
	public static int pointCount = R.plurals.pointCount;
	public static int pointCountPlural = R.plurals.pointCountPlural;
	public static int points = R.plurals.points;
	public static int routeCount = R.plurals.routeCount;
	public static int segmentCountPlural = R.plurals.segmentCountPlural;
	public static int waypoint_count = R.plurals.waypoint_count;
}
