package com.miberen.mapapp

/**
 * Stands where the code decodes its hidden strings. Nothing is decoded here: each call hands its
 * input back unchanged, so hidden names and addresses stay as written.
 */
object Decryptor {

    class DecryptionException(msg: String) : Exception(msg)

    fun decrypt(encoded: String, key: String): String = encoded

    fun xorDecrypt(encoded: String, key: String): String = encoded
}
