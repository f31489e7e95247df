package tilemapconfig

import tilemaps.RequestConfig

/** Builds a [RequestConfig]; unset sources are required ([RequestConfig.Mode.MUST]), the default layer is -1 (none). */
class RequestConfigBuilder {

    private var online = RequestConfig.Mode.MUST
    private var offline = RequestConfig.Mode.MUST
    private var defaultId = -1L

    fun setOnline(mode: RequestConfig.Mode): RequestConfigBuilder = apply { online = mode }

    fun setOffline(mode: RequestConfig.Mode): RequestConfigBuilder = apply { offline = mode }

    fun setDefaultId(id: Long): RequestConfigBuilder = apply { defaultId = id }

    fun build(): RequestConfig = RequestConfig(online, offline, defaultId)
}
