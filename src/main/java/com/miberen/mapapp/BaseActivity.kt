package com.miberen.mapapp

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

/**
 * Base class for activities that show a home button in the [ActionBar].
 */
abstract class BaseActivity(private val layoutResId: Int = -1) : AppCompatActivity() {

    /**
     * Override this for anything that should happen when the "HOME" button is pressed
     * in the [ActionBar].
     * By default it simply finishes the activity.
     */
    protected open fun onHomePressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 means no layout; the subclass then sets its own content view.
        if(layoutResId != -1) {
            setContentView(layoutResId)
        }

        val actionBar = supportActionBar
        // Without a support action bar there is no home button to show.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setHomeButtonEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = false
        // The home button is consumed here; all other items go to the superclass.
        if (item.itemId == android.R.id.home) {
            onHomePressed()
            result = true
        } else {
            result = super.onOptionsItemSelected(item)
        }
        return result
    }

}
