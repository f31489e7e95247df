package com.miberen.mapapp

/**
 * Outcome of an ads-consent request: whether ads may be requested, and an error text when the
 * request or its form failed.
 */
class ConsentResult(private val allowed: Boolean, private val message: String? = null) {

    fun isAllowed(): Boolean = allowed

    /** The request went through without an error and ads may be requested. */
    fun isSuccess(): Boolean = allowed && message == null

    fun message(): String? = message
}
