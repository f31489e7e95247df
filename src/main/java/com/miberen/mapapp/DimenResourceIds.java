/*
 * Publishes three dimension resource ids as mutable public static int fields.
 */
package com.miberen.mapapp;

/**
 * Resource ids.
 * 
 */
public abstract class DimenResourceIds {

	public static int dimenA = 2131820544;
	public static int dimenB = 2131820545;
	public static int dimenC = 2131820550;
}
