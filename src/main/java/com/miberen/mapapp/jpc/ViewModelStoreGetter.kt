package com.miberen.mapapp.jpc

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * Simple function to help getting a [ViewModelStore]
 */
class ViewModelStoreGetter(private val activity: ComponentActivity): () -> ViewModelStore {
    /**
     * Read on each call; throws if the activity lacks its Application.
     */
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
