/*
 * Declares two no-argument callbacks, onRefresh and onClose, for implementing classes.
 */
package com.miberen.mapapp;

public interface Refreshable {

    void onRefresh();

    void onClose();
}
