/*
 * Builds service URLs from a table of character-shifted templates with keys 0 to 12, and restores
 * the readable text with shiftChars only when buildUrl is called. The constructor's urlVersion
 * picks the alternate host part and, from 3 upward, swaps the templates at keys 0, 1 and 5.
 * buildUrl puts the restored alternate host part in front of templates 0 to 5, while templates 6
 * to 12 are restored alone.
 */
package com.miberen.mapapp

/**
 * Build a service url.
 *
 */
class ServiceUrlBuilder(urlVersion: Int) {

    private val prefix = "9EEADi^^"

    private val hostPart = prefix + "E4a]2E=@8:D]4@>^"

    /**
     * Only a urlVersion of exactly 3 makes the alternate equal hostPart; every other version,
     * including 4 and above, uses the longer literal.
     */
    private val hostPartAlt = if (urlVersion == 3) hostPart else prefix + "E4]2E=@8:D]4@>igccb^2E=@8:D0H63^"
    private val suffixPart = "C@FE6D]2E=@8:D]4@>^"

    private val urlTemplates = HashMap<Int, String>()

    init {
        urlTemplates[0] = ";D@?^v6Ew6:89E"
        urlTemplates[1] = ";D@?^v6Ep=EDu@C!@:?ED"
        urlTemplates[2] = "2A:^%C24<&A=@25]24E:@?"
        urlTemplates[3] = "2A:^p55(2JA@:?E]24E:@?"
        // This template is empty, so buildUrl(4) returns only the restored alternate host part.
        urlTemplates[4] = ""
        urlTemplates[5] = ";D@?^8ED"

        if (urlVersion >= 3) {
            urlTemplates[0] = "DCE>^86Ew6:89E"
            urlTemplates[1] = "DCE>^86Et=6G2E:@?s2E2u@C!@:?ED"
            urlTemplates[5] = "=5D^8ED"
        }

        urlTemplates[6] = "2E=_8`D"
        urlTemplates[7] = prefix + "C@FE6D]2E=@8:D]4@>^" + "C@FE6n"
        urlTemplates[8] = hostPart + "=49<^4964<{2J6Cn"
        urlTemplates[9] = hostPart + "852=H>ED^86E(2CA65%:=6"
        urlTemplates[10] = hostPart + ":?5:46D^E:=6D6CG6CD];D@?"
        urlTemplates[11] = hostPart + ":?5:46D^:?56I024E:G60@?=J];D@?"
        urlTemplates[12] = hostPart + "DCE>^86Et=6G2E:@?!C@7:=6"
    }

    /**
     * Maps each character from '!' (33) to '~' (126) back into that range: subtract 47, or add 47
     * instead when the result would drop below 33. For example, code 100 becomes 53 and code 40
     * becomes 87. Other characters pass through unchanged, and applying the function twice gives
     * back the input.
     */
    private fun shiftChars(`in`: String): CharArray {
        val size = `in`.length
        val out = CharArray(size)
        for (i in 0..size - 1) {
            val c = `in`[i]
            if ('!'.code <= c.code && c.code < 127) {
                var shifted = c.code - 47
                if (shifted < 33) {
                    shifted = c.code + 47
                }
                out[i] = shifted.toChar()
            } else {
                out[i] = c
            }
        }

        return out
    }

    /**
     * Build a service url.
     *
     * @param l The index of the url template.
     * @return The service URL.
     */
    fun buildUrl(l: Int): String {
        // The map holds keys 0 to 12 with no gaps, so its size bounds the valid indexes, and any
        // other index throws.
        if (l < 0 || l >= urlTemplates.size) throw IllegalStateException("Invalid atl url")

        val sb = StringBuilder()

        val template = urlTemplates[l]

        template?.let {
            if(l <= 5){
                sb.append(shiftChars(hostPartAlt))
                sb.append(shiftChars(template))
            } else {
                sb.append(shiftChars(template))
            }
        }

        return sb.toString()
    }

    companion object {

        const val MAX_LEVEL = 8
    }
}
