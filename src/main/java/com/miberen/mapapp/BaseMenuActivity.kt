/*
 * An abstract activity base that shows one Save action in the action bar only while canSave is
 * true, and asks whether to save or discard before the user leaves. Setting canSave invalidates
 * the options menu, so onPrepareOptionsMenu runs again and shows or hides the item. The back press
 * and the Up button both go through showExitConfirm, which either finishes at once or shows a
 * ConfirmDialog. The dialog's positive and negative callbacks check the request code against the
 * same menu id and then run onSaveAction or finish. Subclasses supply onSaveAction and decide when
 * to call enableSave.
 */
package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import app.dialog2.ConfirmDialog
import app.geo.DialogHelper

abstract class BaseMenuActivity : AppCompatActivity(), ConfirmDialog.ConfirmListener {

    /**
     * Only a real change of value rebuilds the menu, so setting the same value again costs
     * nothing.
     */
    var canSave: Boolean = false
        set(b) {
            if (field != b) {
                field = b
                invalidateOptionsMenu()
            }
        }

    /**
     * Performs the save action.
     */
    abstract fun onSaveAction()

    fun enableSave() {
        canSave = true
    }

    /**
     * If the 'canSave' flag is set the user is asked whether to save before the activity is left.
     */
    private fun showExitConfirm() {
        if (canSave) {
            val extras = Bundle()
            extras.putString("bt.pos.txt", getString(StringIds2.save))
            extras.putString("bt.neg.txt", getString(StringIds2.discard))
            extras.putString("title", getString(StringIds2.exitConfirmTitle))
            extras.putString("msg", getString(StringIds2.exitConfirmMessage))
            // The same id is what onPositive and onNegative compare their request code against, so
            // both callbacks react only to this dialog.
            extras.putInt("action", MAIN_MENU_ID_SAVE)
            val d = ConfirmDialog()
            d.arguments = extras
            DialogHelper.showDialog(this, d)
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        showExitConfirm()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item is always added here; whether it is visible is decided in onPrepareOptionsMenu
        // from canSave.
        menu.add(0, MAIN_MENU_ID_SAVE, 0, StringIds2.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                showExitConfirm()
                true
            }
            MAIN_MENU_ID_SAVE -> {
                // A click that arrives while nothing is pending to save is consumed without
                // saving.
                if (canSave) {
                    onSaveAction()
                }
                true
            }
            else -> false
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(MAIN_MENU_ID_SAVE).isVisible = canSave
        return true
    }

    override fun onPositive(requestCode: Int, extras: Intent?) {
        if (requestCode == MAIN_MENU_ID_SAVE) {
            onSaveAction()
        }
    }

    override fun onNegative(requestCode: Int, extras: Intent?) {
        if (requestCode == MAIN_MENU_ID_SAVE) {
            finish()
        }
    }

    override fun onDismiss(requestCode: Int) {
        // nothing to do
    }

    override fun onCancel(requestCode: Int) {
        // nothing to do
    }

    companion object {
        private const val MAIN_MENU_ID_SAVE = 1609
    }


}
