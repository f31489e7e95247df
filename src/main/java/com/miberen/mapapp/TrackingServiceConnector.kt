package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.geo.Logger

/**
 * A connector to bind to the tracking service on the fly.
 *
 * @param ctx The context used to bind to the service.
 * @param listener A listener that will be called once the service is bound.
 */
class TrackingServiceConnector(
    private val ctx: Context,
    private val listener: BoundListener? = null
) {

    /**
     * Interface definition for a callback to be invoked upon bound service.
     */
    fun interface BoundListener {
        /**
         * Called when the service is bound.
         */
        fun onServiceBound(binder: TrackingService.TrackingBinder)
    }

    /**
     * Stays null until the asynchronous connect callback arrives, so it is empty right after
     * construction.
     */
    var boundService: TrackingService.TrackingBinder? = null
        private set

    private var isBound = false

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            // Throws a ClassCastException if the service returns any other binder type.
            boundService = binder as TrackingService.TrackingBinder
            isBound = true

            listener?.onServiceBound(boundService!!)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            boundService = null
        }
    }

    init {
        val intent = Intent(ctx, TrackingService::class.java)
        // Binding starts as soon as the connector is constructed.
        isBound = this.ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Unbind the service.
     */
    fun unbind() {
        // The flag is cleared in finally, so a failing unbind is not retried.
        if (isBound) {
            try {
                ctx.unbindService(serviceConnection)
            } catch (e: Exception) {
                Logger.report(e)
            } finally {
                isBound = false
            }
        }
    }


}
