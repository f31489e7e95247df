/*
 * Supplies view-model CreationExtras on each invocation, taken from an optional producer or else
 * from the activity.
 */
package com.miberen.mapapp.jpc

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Lambda to provide default [CreationExtras]
 */
class CreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras?)?,
    private val activity: ComponentActivity
): () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // A missing producer, or a producer that returns null, falls back to the activity's
        // default extras.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
