package com.miberen.mapapp

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object ThreadPools {

    /**
     * A pool of at most [maxThreads] background threads; idle threads end after [keepAliveSeconds].
     * The queue is taken newest first, so the tiles asked for last (those on screen) load first.
     */
    fun createThreadPoolExecutor(coreThreads: Int, maxThreads: Int, keepAliveSeconds: Long): ThreadPoolExecutor {
        val max = maxOf(1, maxThreads)
        val queue = object : LinkedBlockingDeque<Runnable>() {
            override fun offer(e: Runnable): Boolean = offerFirst(e)
        }
        return ThreadPoolExecutor(minOf(coreThreads, max), max, keepAliveSeconds, TimeUnit.SECONDS, queue) { r ->
            Thread(r, "tile-loader").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
        }.apply { allowCoreThreadTimeOut(true) }
    }
}
