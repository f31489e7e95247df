package app.geo

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Computes MD5 hex strings of text with one MessageDigest created at load time and shared by all
 * callers.
 */
object Md5Hasher {

    private val digest: MessageDigest?

    init {
        var md: MessageDigest? = null
        try {
            md = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            Logger.report(e)
        }
        // Stays null when MD5 is unavailable; every later md5Hex call then throws
        // IllegalStateException.
        digest = md
    }

    /**
     * Get the md5 digest as string of the given string.
     *
     * @param string the string to digest
     * @return the string's md5 digest.
     */
    fun md5Hex(string: String): String = toHexString(digestBytes(string))

    private fun digestBytes(s: String): ByteArray {
        val d = digest ?: throw IllegalStateException("no instance")

        // Locking the shared digest keeps reset, update and digest from interleaving across
        // threads.
        return synchronized(d) {
            d.reset()
            d.update(s.toByteArray(Charsets.UTF_8))
            d.digest()
        }
    }

    private fun toHexString(bs: ByteArray): String {
        val result = StringBuilder()
        for (b in bs) {
            result.append(
                ((b.toInt() and 0xff) + 0x100).toString(16).substring(1)
            )
        }
        return result.toString()
    }
}
