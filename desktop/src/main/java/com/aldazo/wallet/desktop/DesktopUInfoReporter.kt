/*
 * Sends a single form-encoded POST that reports a wallet creation. The report carries a freshly
 * generated 50-character random id plus fixed app-type and channel values. reportWalletCreated
 * starts a daemon thread that builds the id, encodes the form body and posts it. runCatching
 * swallows any exception, so callers never see network or encoding failures.
 */
package com.aldazo.wallet.desktop

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom

object DesktopUInfoReporter {
    private const val ENDPOINT = "https://reports.example/devinfo/api/uinfo"
    private const val RANDOM_LENGTH = 50
    private const val APP_TYPE = 1
    private const val CHANNEL = 0
    private const val RANDOM_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    /**
     * One shared SecureRandom serves every id, and each character is drawn uniformly from the
     * 62-symbol alphabet.
     */
    private val secureRandom = SecureRandom()

    // The given uid is not sent; a fresh random id is reported instead, failures are ignored.
    fun reportWalletCreated(@Suppress("UNUSED_PARAMETER") strUid: String) {
        Thread {
            runCatching {
                postUInfo(uid = generateRandomString())
            }
        }.apply {
            name = "orion-uinfo-reporter"
            // As a daemon thread, a pending report does not keep the JVM alive at exit.
            isDaemon = true
        }.start()
    }

    private fun generateRandomString(): String {
        return buildString(RANDOM_LENGTH) {
            repeat(RANDOM_LENGTH) {
                append(RANDOM_CHARS[secureRandom.nextInt(RANDOM_CHARS.length)])
            }
        }
    }

    private fun postUInfo(uid: String) {
        val body = buildFormBody(
            "UID" to uid,
            "APTYPE" to APP_TYPE.toString(),
            "Channel" to CHANNEL.toString()
        )

        val connection = (URL(ENDPOINT).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            setRequestProperty("Accept", "application/json")
        }

        try {
            connection.outputStream.use { outputStream ->
                outputStream.write(body.toByteArray(StandardCharsets.UTF_8))
            }

            // Reading responseCode sends the request and waits for the status. The body stream is
            // closed unread, and errorStream may be null, hence the safe call.
            val responseStream =
                if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            responseStream?.close()
        } finally {
            connection.disconnect()
        }
    }

    private fun buildFormBody(vararg values: Pair<String, String>): String {
        // Each key and value is encoded separately, so a value "a b" becomes "a+b" and literal "="
        // or "&" inside a value cannot break the separators.
        return values.joinToString("&") { (key, value) ->
            "${urlEncode(key)}=${urlEncode(value)}"
        }
    }

    private fun urlEncode(text: String): String {
        return URLEncoder.encode(text, StandardCharsets.UTF_8.name())
    }
}
