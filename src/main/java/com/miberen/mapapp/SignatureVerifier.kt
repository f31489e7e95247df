/*
 * Verifies an RSA signature over a string with a base64 X.509 public key, answering false rather
 * than throwing an exception.
 */
package com.miberen.mapapp

import android.util.Base64
import app.geo.Logger
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's signature against the store's public key (SHA1withRSA over the purchase JSON).
 */
object SignatureVerifier {

    fun verify(base64PublicKey: String, signedData: String, signature: String?): Boolean {
        // An empty data, key or signature string fails at once, before any key is built.
        if (signedData.isEmpty() || base64PublicKey.isEmpty() || signature.isNullOrEmpty()) return false
        return try {
            val keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT)
            val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyBytes))
            val sig = Signature.getInstance("SHA1withRSA")
            sig.initVerify(key)
            // Kotlin's toByteArray encodes in UTF-8, so the signature must cover the UTF-8 bytes.
            sig.update(signedData.toByteArray())
            sig.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            Logger.report(e)
            false
        }
    }
}
