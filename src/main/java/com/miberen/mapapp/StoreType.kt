package com.miberen.mapapp

/** The app stores a build of the app can be made for; each has its own store page and billing. */
enum class StoreType { GOOGLE, AMAZON, HUAWEI }
