package com.miberen.mapapp

import android.provider.BaseColumns

/** The screen for the coverage of a cached map, its block id in the BaseColumns._ID extra. */
class CacheCoverageFragmentActivity : CachedMapScreenActivity(BaseColumns._ID)
