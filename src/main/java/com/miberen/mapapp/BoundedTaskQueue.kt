package com.miberen.mapapp

import java.util.concurrent.LinkedBlockingQueue

/**
 * Work queue of a download thread pool that holds at most [capacity] waiting tasks: handing it
 * one more blocks the submitting thread until a worker takes one, so tiles are queued only as
 * fast as they are downloaded.
 */
class BoundedTaskQueue(capacity: Int) : LinkedBlockingQueue<Runnable>(capacity) {

    override fun offer(e: Runnable): Boolean {
        put(e)
        return true
    }
}
