package com.miberen.mapapp;

/**
 * Each value is looked up as-is. Changing a value changes which string resource is loaded. The
 * fields are not final, so they are not compile-time constants.
 */
public abstract class StringIds {

	public static int stringUpperA = 0x7f0603af;
	public static int stringUpperB = 0x7f0603b0;
	public static int stringUpperC = 0x7f0603b2;
	public static int stringUpperD = 0x7f0603b3;
	public static int stringUpperE = 0x7f0603b4;
	public static int stringA = 0x7f060022;
	public static int stringB = 0x7f060023;
	public static int stringC = 0x7f060024;
	public static int stringD = 0x7f060029;
	public static int stringE = 0x7f06002a;
	public static int stringF = 0x7f06002b;
	public static int stringG = 0x7f060063;
	public static int stringH = 0x7f060064;
	public static int stringI = 0x7f060065;
	public static int stringJ = 0x7f060090;
	public static int stringK = 0x7f0600a5;
	public static int stringL = 0x7f0600a6;
	public static int stringM = 0x7f0600a7;
	public static int stringN = 0x7f0600a8;
	public static int stringO = 0x7f0600a9;
	public static int stringP = 0x7f0600aa;
	public static int stringQ = 0x7f0600ab;
	public static int stringR = 0x7f0600ac;
	public static int stringS = 0x7f0600c7;
	public static int stringT = 0x7f060381;
	public static int stringU = 0x7f060383;
	public static int stringV = 0x7f060386;
	public static int stringW = 0x7f060389;
	public static int stringX = 0x7f0603a9;
	public static int stringY = 0x7f0603ac;
	public static int stringZ = 0x7f0603ad;
}
