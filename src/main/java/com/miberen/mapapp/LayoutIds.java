package com.miberen.mapapp;

/**
 * These fields are public, static and not final. They are not compile-time constants, so they
 * cannot serve as switch case labels, and assigning one changes it for every reader.
 */
public abstract class LayoutIds {

	public static int layoutA = 0x7f030004;
	public static int layoutB = 0x7f030005;
	public static int layoutC = 0x7f030006;
	public static int layoutD = 0x7f030007;
	public static int layoutE = 0x7f030008;
	public static int layoutF = 0x7f030009;
	public static int layoutG = 0x7f03000d;
	public static int layoutH = 0x7f03001a;
	public static int layoutI = 0x7f030044;
}
