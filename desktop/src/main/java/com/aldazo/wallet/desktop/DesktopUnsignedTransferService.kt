/*
 * Builds unsigned transfer payloads for Ethereum, Tron and Solana by fetching the chain data each
 * one needs over HTTP, and hands the result back for signing elsewhere. buildPayload picks a
 * builder by chain. Each builder turns the decimal amount text into integer base units with
 * parseUnits. Ethereum and Solana then query JSON-RPC endpoints through postJsonWithFallback,
 * while Tron calls the TronGrid wallet API through postJson with tronHeaders. Nothing is kept
 * between calls except the constant endpoint lists and key. Failures are thrown as exceptions, and
 * Bitcoin yields null.
 */
package com.aldazo.wallet.desktop

import org.bitcoinj.core.Base58
import org.json.JSONObject
import java.math.BigDecimal
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

object DesktopUnsignedTransferService {
    /**
     * Endpoints are tried in list order, and the second one is used only when the first throws or
     * answers with a JSON-RPC error.
     */
    private val ETH_RPC_URLS = listOf(
        "https://cloudflare-eth.com",
        "https://ethereum-rpc.publicnode.com"
    )
    private val SOL_RPC_URLS = listOf(
        "https://api.mainnet-beta.solana.com",
        "https://solana-rpc.publicnode.com"
    )
    /**
     * tronHeaders sends this value under three header names on every TronGrid request.
     */
    private const val TRON_API_KEY = "YOUR_TRON_API_KEY"

    /**
     * A blank contractAddress selects the chain's native coin, and decimals is used only for token
     * transfers. The Solana builder receives neither the recipient, the contract nor the decimals.
     * Bitcoin returns null instead of throwing.
     */
    suspend fun buildPayload(
        chain: DesktopChain,
        senderAddress: String,
        recipientAddress: String,
        amountText: String,
        contractAddress: String = "",
        decimals: Int = 0
    ): DesktopUnsignedTransferPayload? = when (chain) {
        DesktopChain.Ethereum -> buildEthereumPayload(
            senderAddress = senderAddress,
            recipientAddress = recipientAddress,
            amountText = amountText,
            contractAddress = contractAddress,
            decimals = decimals
        )

        DesktopChain.Tron -> buildTronPayload(
            senderAddress = senderAddress,
            recipientAddress = recipientAddress,
            amountText = amountText,
            contractAddress = contractAddress,
            decimals = decimals
        )

        DesktopChain.Solana -> buildSolanaPayload(
            senderAddress = senderAddress,
            amountText = amountText
        )

        DesktopChain.Bitcoin -> null
    }

    private fun buildEthereumPayload(
        senderAddress: String,
        recipientAddress: String,
        amountText: String,
        contractAddress: String,
        decimals: Int
    ): DesktopUnsignedTransferPayload.EthereumPayload {
        // Each of the three queries runs its own fallback, so they may be answered by different
        // endpoints. The "pending" tag makes the count include the sender's transactions that are
        // not yet mined.
        val nonce = postJsonWithFallback(
            rpcUrls = ETH_RPC_URLS,
            payload = """{"jsonrpc":"2.0","method":"eth_getTransactionCount","params":["$senderAddress","pending"],"id":1}"""
        )
        val gasPrice = postJsonWithFallback(
            rpcUrls = ETH_RPC_URLS,
            payload = """{"jsonrpc":"2.0","method":"eth_gasPrice","params":[],"id":1}"""
        )
        val chainId = postJsonWithFallback(
            rpcUrls = ETH_RPC_URLS,
            payload = """{"jsonrpc":"2.0","method":"eth_chainId","params":[],"id":1}"""
        )
        val isTokenTransfer = contractAddress.isNotBlank()
        // Native ether uses 18 decimals, so "0.5" becomes 500000000000000000 wei.
        val amountBaseUnits = parseUnits(amountText, if (isTokenTransfer) decimals else 18)
        val nonceHex = requiredRpcHexResult(nonce, "eth_getTransactionCount")
        val gasPriceHex = requiredRpcHexResult(gasPrice, "eth_gasPrice")
        val chainIdHex = requiredRpcHexResult(chainId, "eth_chainId")
        return DesktopUnsignedTransferPayload.EthereumPayload(
            nonce = nonceHex,
            gasPrice = gasPriceHex,
            gasLimit = if (isTokenTransfer) "0x186a0" else "0x5208",
            chainId = chainIdHex,
            value = if (isTokenTransfer) "0x0" else "0x${amountBaseUnits.toString(16)}",
            toAddress = if (isTokenTransfer) contractAddress else recipientAddress,
            data = if (isTokenTransfer) {
                erc20TransferData(recipientAddress, amountBaseUnits)
            } else {
                ""
            }
        )
    }

    private fun buildSolanaPayload(
        senderAddress: String,
        amountText: String
    ): DesktopUnsignedTransferPayload.SolanaPayload {
        // Only the blockhash string is kept, and a missing key makes getJSONObject or getString
        // throw.
        val latestBlockhash = postJsonWithFallback(
            rpcUrls = SOL_RPC_URLS,
            payload = """{"jsonrpc":"2.0","id":1,"method":"getLatestBlockhash","params":[{"commitment":"finalized"}]}"""
        ).getJSONObject("result")
            .getJSONObject("value")
            .getString("blockhash")
        // SOL uses 9 decimals, so "1.25" becomes "1250000000" lamports, kept as a decimal string.
        val lamports = parseUnits(amountText, 9).toString()
        return DesktopUnsignedTransferPayload.SolanaPayload(
            recentBlockhash = latestBlockhash,
            lamports = lamports,
            feePayer = senderAddress,
            instruction = "system_transfer"
        )
    }

    private fun buildTronPayload(
        senderAddress: String,
        recipientAddress: String,
        amountText: String,
        contractAddress: String,
        decimals: Int
    ): DesktopUnsignedTransferPayload.TronPayload {
        val transaction = if (contractAddress.isBlank()) {
            // TRX uses 6 decimals, so "2.5" becomes 2500000 sun, written into the request as a
            // bare JSON number.
            val amountSun = parseUnits(amountText, 6)
            postJson(
                "https://api.trongrid.io/wallet/createtransaction",
                """
                    {
                      "to_address":"$recipientAddress",
                      "owner_address":"$senderAddress",
                      "amount":$amountSun,
                      "visible":true
                    }
                """.trimIndent(),
                tronHeaders()
            )
        } else {
            val amountBaseUnits = parseUnits(amountText, decimals)
            // Strips the 0x41 network byte so the 20-byte address fills the low bytes of a 32-byte
            // ABI word. A recipient that does not convert to a 41-prefixed 21-byte address is
            // refused, so it never turns into the zero address.
            val recipientHex = tronAddressToHex(recipientAddress)
                .takeIf { it.length == 42 && it.startsWith("41") }
                ?.removePrefix("41")?.padStart(64, '0')
                ?: error("收款地址格式无效")
            // The amount fills the second 32-byte word. The parameter is therefore 128 hex chars
            // without a selector, because function_selector names the function separately.
            val amountHex = amountBaseUnits.toString(16).padStart(64, '0')
            val response = postJson(
                "https://api.trongrid.io/wallet/triggersmartcontract",
                """
                    {
                      "owner_address":"$senderAddress",
                      "contract_address":"$contractAddress",
                      "function_selector":"transfer(address,uint256)",
                      "parameter":"$recipientHex$amountHex",
                      "fee_limit":100000000,
                      "call_value":0,
                      "visible":true
                    }
                """.trimIndent(),
                tronHeaders()
            )
            // When the reply has no "transaction" object, the "result" field's text, or a fixed
            // message if that is blank, becomes the exception.
            response.optJSONObject("transaction")
                ?: error(response.optString("result").ifBlank { "TRC20 未签名交易生成失败" })
        }
        val rawDataHex = transaction.optString("raw_data_hex")
        require(rawDataHex.isNotBlank()) { "TRON 未签名交易生成失败" }
        // If the reply lacks txID, it is computed as the SHA-256 of the raw_data_hex bytes.
        val txId = transaction.optString("txID").ifBlank {
            sha256Hex(hexToBytes(rawDataHex))
        }
        return DesktopUnsignedTransferPayload.TronPayload(
            txId = txId,
            rawDataHex = rawDataHex,
            unsignedTransactionJson = transaction.toString()
        )
    }

    /**
     * For example, "1.5" with 6 decimals gives 1500000. More fractional digits than decimals make
     * toBigIntegerExact throw ArithmeticException, and non-numeric text throws
     * NumberFormatException.
     */
    private fun parseUnits(
        amountText: String,
        decimals: Int
    ): BigInteger = BigDecimal(amountText)
        .movePointRight(decimals)
        .toBigIntegerExact()

    private fun postJsonWithFallback(
        rpcUrls: List<String>,
        payload: String
    ): JSONObject {
        // This holds the latest failure. An empty URL list leaves it null, so the generic message
        // is thrown.
        var lastError: Throwable? = null
        // The return inside onSuccess leaves postJsonWithFallback itself, so the loop stops at the
        // first endpoint that succeeds.
        rpcUrls.forEach { url ->
            runCatching {
                postJson(url, payload).also { response ->
                    if (response.has("error")) {
                        // JSON-RPC errors can arrive in a 2xx body. Throwing here turns them into
                        // failures, so the next URL is tried.
                        error(rpcErrorMessage(response))
                    }
                }
            }.onSuccess { return it }
                .onFailure { lastError = it }
        }
        throw IllegalStateException(lastError?.message ?: "RPC request failed")
    }

    private fun requiredRpcHexResult(
        response: JSONObject,
        methodName: String
    ): String {
        val result = response.optString("result").trim()
        // This rejects an absent result, which optString returns as empty, and a bare "0x". A
        // nonce of "0x0" is accepted.
        require(result.startsWith("0x") && result.length > 2) {
            "$methodName returned missing result"
        }
        return result
    }

    /**
     * The error may be an object carrying a message or a plain string, and the object form is
     * checked first.
     */
    private fun rpcErrorMessage(response: JSONObject): String = response.optJSONObject("error")
        ?.optString("message")
        ?.takeIf { it.isNotBlank() }
        ?: response.optString("error").takeIf { it.isNotBlank() }
        ?: "RPC request failed"

    private fun postJson(
        url: String,
        payload: String,
        headers: Map<String, String> = emptyMap()
    ): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Together with the read timeout, an unresponsive endpoint fails after about 15
            // seconds and the next one is tried.
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            // Caller headers are set last, so they replace any default of the same name.
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
        }
        connection.outputStream.use { output ->
            output.write(payload.toByteArray(StandardCharsets.UTF_8))
        }
        // Reading responseCode completes the request. For a non-2xx code the body comes from
        // errorStream, which may be null, and then the body becomes empty text.
        val body = (if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        })?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) {
            error("HTTP ${connection.responseCode}: $body")
        }
        // A body that is not a JSON object throws here, which postJsonWithFallback treats like any
        // other failure.
        return JSONObject(body)
    }

    private fun tronHeaders(): Map<String, String> = mapOf(
        "TRON-PRO-API-KEY" to TRON_API_KEY,
        "apikey" to TRON_API_KEY,
        "API-KEY" to TRON_API_KEY
    )

    private fun hexToBytes(value: String): ByteArray {
        val normalized = value.removePrefix("0x")
        // For example, "0x0a1b" becomes the bytes 0x0a, 0x1b. A pair that is not hex throws
        // NumberFormatException.
        require(normalized.length % 2 == 0) { "Invalid hex length" }
        return ByteArray(normalized.length / 2) { index ->
            normalized.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    /**
     * Yields 64 lowercase hex chars. %02x prints a negative byte as its unsigned value, so -1
     * becomes "ff".
     */
    private fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString(separator = "") { byte -> "%02x".format(byte) }

    private fun erc20TransferData(
        recipientAddress: String,
        amountBaseUnits: BigInteger
    ): String {
        val recipientHex = recipientAddress.removePrefix("0x")
        // Only the 0x prefix and the length are checked, and the 40 hex chars are left-padded with
        // 24 zeros to fill an ABI word.
        require(recipientHex.length == 40) { "Invalid ERC-20 recipient address" }
        val paddedRecipient = recipientHex.padStart(64, '0')
        // For example, 1 token with 6 decimals is f4240 padded to 64 chars. The result is 0x plus
        // 136 hex chars, covering the selector and two words.
        val paddedAmount = amountBaseUnits.toString(16).padStart(64, '0')
        // 0xa9059cbb is the selector of transfer(address,uint256)
        return "0xa9059cbb$paddedRecipient$paddedAmount"
    }

    private fun tronAddressToHex(address: String): String {
        val value = address.trim()
        if (value.isBlank()) return ""
        // Hex forms skip decoding, and the 0x form gets its prefix replaced by 41.
        if (value.startsWith("41", ignoreCase = true) && value.length == 42) {
            return value
        }
        if (value.startsWith("0x", ignoreCase = true) && value.length == 42) {
            return "41${value.substring(2)}"
        }
        // Base58Check decoding verifies the checksum and drops it. Any decode failure gives "",
        // which the caller refuses.
        return runCatching {
            Base58.decodeChecked(value).joinToString("") { byte -> "%02x".format(byte) }
        }.getOrDefault("")
    }
}
