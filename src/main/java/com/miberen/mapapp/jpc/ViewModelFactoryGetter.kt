/*
 * Returns the activity's default ViewModelProvider.Factory on each invocation, so it can be used
 * wherever a factory-producing lambda is expected.
 */
package com.miberen.mapapp.jpc

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

/**
 * Simple function to help getting a [ViewModelProvider.Factory]
 */
class ViewModelFactoryGetter(private val activity: ComponentActivity): () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
