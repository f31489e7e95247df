package com.miberen.mapapp

import android.content.Context

/** Holds the application context of the context given, so holding it keeps no activity alive. */
class ContextHolder(ctx: Context) {
    val context: Context = ctx.applicationContext
}
