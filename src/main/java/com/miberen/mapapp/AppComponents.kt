package com.miberen.mapapp

import android.content.Context

/** The app's registry, through which screens reach the shared parts (coordinate systems, tile requests). */
fun getAppComponents(ctx: Context): ActivityRegistry = ActivityRegistry.getInstance(ctx)
