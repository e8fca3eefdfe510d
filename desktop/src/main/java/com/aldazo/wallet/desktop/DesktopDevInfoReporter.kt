/*
 * Sends the app's language code and a device ID as a form-encoded POST on a background daemon
 * thread each time reportAppLaunch is called. Both values are read on the caller's thread. The
 * worker then builds the body, writes it, waits for the status and disconnects. Any failure is
 * swallowed.
 */
package com.aldazo.wallet.desktop

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object DesktopDevInfoReporter {
    private const val ENDPOINT = "https://reporting.example/devinfo/api/devinfo"

    fun reportAppLaunch(language: DesktopLanguage) {
        // Read before the thread starts, so DesktopSettingsStore is called on the caller's thread
        // and the worker only captures two strings.
        val languageCode = language.apiCode()
        val deviceId = DesktopSettingsStore.getOrCreateDeviceId()
        val worker = Thread {
            // Any exception is discarded, so a network failure never reaches the caller and is
            // never retried.
            runCatching {
                postDevInfo(
                    languageCode = languageCode,
                    deviceId = deviceId
                )
            }
        }
        worker.name = "orion-devinfo-reporter"
        // As a daemon it does not keep the JVM alive, so the report is lost if the app exits
        // before the request finishes.
        worker.isDaemon = true
        worker.start()
    }

    private fun postDevInfo(languageCode: String, deviceId: String) {
        val body = buildFormBody(
            "Language" to languageCode,
            "DeviceID" to deviceId
        )
        val connection = URL(ENDPOINT).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        connection.setRequestProperty("Accept", "application/json")
        try {
            connection.outputStream.use { output ->
                output.write(body.toByteArray(StandardCharsets.UTF_8))
            }
            // Reading responseCode blocks until the server answers. The response body is never
            // read, only closed, and errorStream can be null, hence the safe call.
            val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
            stream?.close()
        } finally {
            // Runs even when the write or the status read throws, so the connection is always
            // released.
            connection.disconnect()
        }
    }

    private fun buildFormBody(vararg parameters: Pair<String, String>): String {
        // Yields for example "Language=en&DeviceID=abc", with each key and value URL-encoded
        // separately.
        return parameters.joinToString(separator = "&") { (key, value) ->
            "${key.urlEncode()}=${value.urlEncode()}"
        }
    }

    private fun String.urlEncode(): String {
        return URLEncoder.encode(this, StandardCharsets.UTF_8.name())
    }

    /**
     * The when is exhaustive, so adding a DesktopLanguage constant requires a branch here. The
     * codes match each constant's localeCode.
     */
    private fun DesktopLanguage.apiCode(): String {
        return when (this) {
            DesktopLanguage.Chinese -> "zh"
            DesktopLanguage.English -> "en"
            DesktopLanguage.Japanese -> "ja"
            DesktopLanguage.Korean -> "ko"
            DesktopLanguage.Khmer -> "km"
            DesktopLanguage.Arabic -> "ar"
            DesktopLanguage.Thai -> "th"
            DesktopLanguage.Vietnamese -> "vi"
        }
    }
}
