package com.miberen.mapapp

/** The screen for the details of a cached map, its block id in the "blk_id" extra. */
class CachedMapDetailsFragmentActivity : CachedMapScreenActivity("blk_id")
