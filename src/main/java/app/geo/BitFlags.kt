package app.geo

/**
 * Tests and sets bits of an Int flag set. A mask may hold several bits: the tests are true when
 * any bit of the mask is set in the flags.
 */
object BitFlags {

    @JvmStatic
    fun has(flags: Int, mask: Int): Boolean = flags and mask != 0

    @JvmStatic
    fun hasFlag(flags: Int, mask: Int): Boolean = has(flags, mask)

    @JvmStatic
    fun hasFlags(flags: Int, mask: Int): Boolean = has(flags, mask)

    @JvmStatic
    fun isSet(flags: Int, mask: Int): Boolean = has(flags, mask)

    @JvmStatic
    fun containsAny(flags: Int, mask: Int): Boolean = has(flags, mask)

    /** The flags with the bits of mask set. */
    @JvmStatic
    fun set(flags: Int, mask: Int): Int = flags or mask
}
