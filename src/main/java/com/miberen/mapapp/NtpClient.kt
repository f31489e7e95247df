package com.miberen.mapapp

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Asks a time server for the time over SNTP (RFC 4330, UDP port 123).
 */
class NtpClient {

    /**
     * @param host the time server
     * @param lookupTimeoutMs how long the server's address may take to resolve
     * @param readTimeoutMs how long to wait for the server's answer
     * @return the server's time now (ms since 1970, corrected by the measured offset) and the
     * round-trip delay of the request (ms)
     * @throws IOException when the server can't be resolved or reached, or answers nothing valid
     */
    @Throws(IOException::class)
    fun query(host: String, lookupTimeoutMs: Int, readTimeoutMs: Int): LongArray {
        val address = resolve(host, lookupTimeoutMs)
        DatagramSocket().use { socket ->
            socket.soTimeout = readTimeoutMs
            val buffer = ByteArray(48)
            // LI 0, version 3, mode 3 (client)
            buffer[0] = 0x1B
            val requestTime = System.currentTimeMillis()
            writeTimestamp(buffer, 40, requestTime)
            val sentStamp = buffer.copyOfRange(40, 48)
            socket.send(DatagramPacket(buffer, buffer.size, address, 123))

            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            val responseTime = System.currentTimeMillis()

            val mode = buffer[0].toInt() and 0x7
            val stratum = buffer[1].toInt() and 0xff
            if (response.length < 48 || (mode != 4 && mode != 5) || stratum == 0) {
                throw IOException("no valid time from $host")
            }
            // The server echoes our transmit time as the originate time of its answer.
            val echoed = buffer.copyOfRange(24, 32).contentEquals(sentStamp)
            val receive = readTimestamp(buffer, 32)
            val transmit = readTimestamp(buffer, 40)
            if (!echoed || transmit == 0L) {
                throw IOException("no valid time from $host")
            }
            val offset = ((receive - requestTime) + (transmit - responseTime)) / 2
            val delay = (responseTime - requestTime) - (transmit - receive)
            return longArrayOf(responseTime + offset, delay)
        }
    }

    private fun resolve(host: String, timeoutMs: Int): InetAddress {
        val lookup = FutureTask { InetAddress.getByName(host) }
        Thread(lookup, "ntp-lookup").apply { isDaemon = true }.start()
        return try {
            lookup.get(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (e: ExecutionException) {
            throw IOException("can't resolve $host", e.cause)
        } catch (e: TimeoutException) {
            lookup.cancel(true)
            throw IOException("lookup of $host timed out")
        }
    }

    companion object {
        /** Seconds from 1900 (the NTP era) to 1970. */
        private const val OFFSET_1900_TO_1970 = 2208988800L

        private fun readUnsigned32(b: ByteArray, at: Int): Long =
            (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (b[at + i].toLong() and 0xff) }

        /** An NTP timestamp (seconds and fraction since 1900) as ms since 1970; 0 stays 0. */
        private fun readTimestamp(b: ByteArray, at: Int): Long {
            val seconds = readUnsigned32(b, at)
            val fraction = readUnsigned32(b, at + 4)
            if (seconds == 0L && fraction == 0L) return 0L
            return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L
        }

        private fun writeTimestamp(b: ByteArray, at: Int, timeMs: Long) {
            val seconds = timeMs / 1000 + OFFSET_1900_TO_1970
            val fraction = (timeMs % 1000) * 0x100000000L / 1000
            for (i in 0 until 4) {
                b[at + i] = (seconds shr (24 - 8 * i)).toByte()
                b[at + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
            }
        }
    }
}
