package com.miberen.mapapp

import java.util.concurrent.FutureTask

/**
 * A pending tile retrieval as the tile cache queues and cancels it.
 */
class TileFuture(val runnable: TileRetrieveRunnable) : FutureTask<Unit>(runnable, Unit)
