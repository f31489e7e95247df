/*
 * Holds one public, non-final static int whose starting value matches its name; any code can
 * reassign it.
 */
package com.miberen.mapapp;

public abstract class AppResourceIdsExtra {

    public static int id2131361865 = 2131361865;
}
