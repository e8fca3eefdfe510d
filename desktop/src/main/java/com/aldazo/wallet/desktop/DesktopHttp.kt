package com.aldazo.wallet.desktop

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * The HTTP calls of the asset, market, version and signing services: a GET without a body, a POST
 * with one; a non-2xx answer throws with its status and body.
 */
internal object DesktopHttp {
    const val TRON_API_ENDPOINT = "https://api.trongrid.io"
    const val TRON_API_KEY = "YOUR_TRONGRID_API_KEY"
    val EVM_RPC_ENDPOINTS = listOf(
        "https://cloudflare-eth.com",
        "https://ethereum-rpc.publicnode.com",
    )
    val SOL_RPC_ENDPOINTS = listOf(
        "https://api.mainnet-beta.solana.com",
        "https://solana-rpc.publicnode.com",
    )

    fun request(
        url: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
        contentType: String = "application/json",
    ): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = if (body == null) "GET" else "POST"
            // The connect and read limits are 15 seconds each.
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType)
            }
            // Caller headers are set last, so they replace Accept or Content-Type.
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
        }
        if (body != null) {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }
        // For a non-2xx answer the error stream may be null, and the body then reads as empty.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        // A non-2xx status throws IllegalStateException carrying the status and body text.
        check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}: $text" }
        return text
    }

    /**
     * Tries each JSON-RPC endpoint in order; an "error" member counts as a failure, and only the
     * last failure's message is reported.
     */
    fun postJsonRpc(urls: List<String>, payload: String): JSONObject {
        var lastError: Throwable? = null
        for (url in urls) {
            val result = runCatching {
                // An "error" member makes the call fail even on HTTP 200, so the next endpoint is
                // tried.
                JSONObject(request(url, payload)).also { body ->
                    if (body.has("error")) throw IllegalStateException(body.optJSONObject("error")?.optString("message").orEmpty())
                }
            }
            if (result.isSuccess) return result.getOrThrow()
            lastError = result.exceptionOrNull()
        }
        // An empty URL list throws with the generic message.
        throw IllegalStateException(lastError?.message ?: "RPC request failed")
    }
}
