package com.miberen.mapapp

/** The screen for the restarted download of a cached map, its block id in the "toRestart_blDlInfoId" extra. */
class BulkDownloadProgressFragmentActivity : CachedMapScreenActivity("toRestart_blDlInfoId")
