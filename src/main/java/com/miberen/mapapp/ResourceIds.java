package com.miberen.mapapp;

/**
 * Resource ids.
 * 
 */
public abstract class ResourceIds {

	/**
	 * These fields are static but not final, so they are not compile-time constants. Callers read
	 * the current value at run time instead of a copy inlined at build time, and an assignment
	 * anywhere changes the value for every reader. For the same reason, none of them can be used
	 * as a case label in a switch.
	 */
	public static int resA = 2131492937;
	public static int resA0 = 2131493061;
	/**
	 * Within each suffix group (no suffix, 0, 1, 2), the values rise in field order. Both the
	 * uppercase and lowercase groups follow this rule.
	 */
	public static int resA1 = 2131493144;
	public static int resA2 = 2131493302;
	public static int resB = 2131492938;
	public static int resB0 = 2131493063;
	public static int resB1 = 2131493145;
	public static int resB2 = 2131493305;
	public static int resC = 2131492939;
	public static int resC0 = 2131493065;
	public static int resC1 = 2131493147;
	public static int resC2 = 2131493325;
	public static int resD = 2131492940;
	public static int resD0 = 2131493066;
	public static int resD1 = 2131493149;
	public static int resD2 = 2131493327;
	public static int resE = 2131492941;
	public static int resE0 = 2131493067;
	public static int resE1 = 2131493150;
	public static int resE2 = 2131493330;
	public static int resF = 2131492942;
	public static int resF0 = 2131493070;
	public static int resF1 = 2131493151;
	public static int resF2 = 2131493334;
	public static int resG = 2131492944;
	public static int resG0 = 2131493071;
	public static int resG1 = 2131493154;
	public static int resG2 = 2131493337;
	public static int resH = 2131492946;
	public static int resH0 = 2131493072;
	public static int resH1 = 2131493158;
	public static int resH2 = 2131493338;
	public static int resI = 2131492950;
	public static int resI0 = 2131493073;
	public static int resI1 = 2131493159;
	public static int resI2 = 2131493346;
	public static int resJ = 2131492956;
	public static int resJ0 = 2131493074;
	public static int resJ1 = 2131493160;
	public static int resJ2 = 2131493347;
	public static int resK = 2131492961;
	public static int resK0 = 2131493075;
	public static int resK1 = 2131493163;
	public static int resK2 = 2131493348;
	public static int resL = 2131492965;
	public static int resL0 = 2131493076;
	public static int resL1 = 2131493164;
	public static int resL2 = 2131493349;
	public static int resM = 2131492966;
	public static int resM0 = 2131493077;
	public static int resM1 = 2131493165;
	public static int resM2 = 2131493352;
	public static int resN = 2131492968;
	public static int resN0 = 2131493081;
	public static int resN1 = 2131493167;
	public static int resN2 = 2131493355;
	public static int resO = 2131492972;
	public static int resO0 = 2131493082;
	public static int resO1 = 2131493169;
	public static int resO2 = 2131493359;
	public static int resP = 2131492976;
	public static int resP0 = 2131493083;
	public static int resP1 = 2131493170;
	public static int resP2 = 2131493360;
	public static int resQ = 2131492981;
	public static int resQ0 = 2131493084;
	public static int resQ1 = 2131493171;
	public static int resQ2 = 2131493361;
	public static int resR = 2131492982;
	public static int resR0 = 2131493085;
	public static int resR1 = 2131493172;
	public static int resR2 = 2131493362;
	public static int resS = 2131492984;
	public static int resS0 = 2131493088;
	public static int resS1 = 2131493173;
	public static int resS2 = 2131493367;
	public static int resT = 2131492985;
	public static int resT0 = 2131493091;
	public static int resT1 = 2131493175;
	public static int resT2 = 2131493368;
	public static int resU = 2131492986;
	public static int resU0 = 2131493092;
	public static int resU1 = 2131493176;
	public static int resU2 = 2131493369;
	public static int resV = 2131492997;
	public static int resV0 = 2131493093;
	public static int resV1 = 2131493178;
	/**
	 * From resV through resZ there is no 2-suffixed field, so code that builds names by letter and
	 * suffix must stop at suffix 1 for these letters.
	 */
	public static int resW = 2131493015;
	public static int resW0 = 2131493094;
	public static int resW1 = 2131493181;
	public static int resX = 2131493016;
	public static int resX0 = 2131493096;
	public static int resX1 = 2131493182;
	public static int resY = 2131493017;
	public static int resY0 = 2131493097;
	public static int resY1 = 2131493187;
	public static int resZ = 2131493018;
	public static int resZ0 = 2131493098;
	public static int resZ1 = 2131493188;
	/**
	 * The lowercase fields follow the same four-variant layout as the uppercase ones.
	 */
	public static int resa = 2131492892;
	public static int resa0 = 2131493020;
	public static int resa1 = 2131493099;
	public static int resa2 = 2131493189;
	public static int resb = 2131492900;
	public static int resb0 = 2131493021;
	public static int resb1 = 2131493101;
	public static int resb2 = 2131493192;
	public static int resc = 2131492901;
	public static int resc0 = 2131493023;
	public static int resc1 = 2131493103;
	public static int resc2 = 2131493193;
	public static int resd = 2131492903;
	public static int resd0 = 2131493024;
	public static int resd1 = 2131493104;
	public static int resd2 = 2131493194;
	public static int rese = 2131492905;
	public static int rese0 = 2131493026;
	public static int rese1 = 2131493105;
	public static int rese2 = 2131493195;
	public static int resf = 2131492907;
	public static int resf0 = 2131493027;
	public static int resf1 = 2131493106;
	public static int resf2 = 2131493196;
	public static int resg = 2131492909;
	public static int resg0 = 2131493028;
	public static int resg1 = 2131493107;
	public static int resg2 = 2131493197;
	public static int resh = 2131492912;
	public static int resh0 = 2131493029;
	public static int resh1 = 2131493108;
	public static int resh2 = 2131493199;
	public static int resi = 2131492913;
	public static int resi0 = 2131493030;
	public static int resi1 = 2131493109;
	public static int resi2 = 2131493200;
	public static int resj = 2131492914;
	public static int resj0 = 2131493033;
	public static int resj1 = 2131493112;
	public static int resj2 = 2131493201;
	public static int resk = 2131492915;
	public static int resk0 = 2131493034;
	public static int resk1 = 2131493117;
	public static int resk2 = 2131493202;
	public static int resl = 2131492916;
	public static int resl0 = 2131493035;
	public static int resl1 = 2131493119;
	public static int resl2 = 2131493203;
	public static int resm = 2131492917;
	public static int resm0 = 2131493036;
	public static int resm1 = 2131493120;
	public static int resm2 = 2131493204;
	public static int resn = 2131492918;
	public static int resn0 = 2131493040;
	public static int resn1 = 2131493121;
	public static int resn2 = 2131493205;
	public static int reso = 2131492919;
	public static int reso0 = 2131493041;
	public static int reso1 = 2131493124;
	public static int reso2 = 2131493211;
	public static int resp = 2131492920;
	public static int resp0 = 2131493042;
	public static int resp1 = 2131493125;
	public static int resp2 = 2131493212;
	public static int resq = 2131492922;
	public static int resq0 = 2131493043;
	public static int resq1 = 2131493126;
	public static int resq2 = 2131493215;
	public static int resr = 2131492923;
	public static int resr0 = 2131493044;
	public static int resr1 = 2131493127;
	public static int resr2 = 2131493217;
	public static int ress = 2131492927;
	public static int ress0 = 2131493047;
	public static int ress1 = 2131493129;
	public static int ress2 = 2131493220;
	public static int rest = 2131492929;
	public static int rest0 = 2131493054;
	public static int rest1 = 2131493130;
	public static int rest2 = 2131493221;
	public static int resu = 2131492930;
	public static int resu0 = 2131493055;
	public static int resu1 = 2131493134;
	public static int resu2 = 2131493223;
	public static int resv = 2131492931;
	public static int resv0 = 2131493056;
	public static int resv1 = 2131493136;
	public static int resv2 = 2131493224;
	public static int resw = 2131492932;
	public static int resw0 = 2131493057;
	public static int resw1 = 2131493138;
	public static int resw2 = 2131493227;
	public static int resx = 2131492933;
	public static int resx0 = 2131493058;
	public static int resx1 = 2131493140;
	public static int resx2 = 2131493287;
	public static int resy = 2131492934;
	public static int resy0 = 2131493059;
	public static int resy1 = 2131493142;
	public static int resy2 = 2131493290;
	public static int resz = 2131492935;
	public static int resz0 = 2131493060;
	public static int resz1 = 2131493143;
	public static int resz2 = 2131493294;
}
