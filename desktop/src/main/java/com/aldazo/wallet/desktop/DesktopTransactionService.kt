/*
 * Fetches recent transaction history for a wallet address on one of four chains and turns each
 * chain's JSON into DesktopTransactionRecord display rows. loadTransactions picks a per-chain
 * loader by DesktopChain, and every loader calls request, which makes a blocking HttpURLConnection
 * call and either returns the body text or throws on a non-2xx status. The Ethereum and Tron
 * loaders merge native and token transfers as (epoch millis, record) pairs, sort them with a
 * comparator and keep ten. Bitcoin keeps the first ten entries and Solana asks the RPC for ten,
 * both in response order.
 */
package com.aldazo.wallet.desktop

import java.io.InputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.bitcoinj.core.Base58
import org.bitcoinj.core.Sha256Hash
import org.json.JSONArray
import org.json.JSONObject

object DesktopTransactionService {
    private const val TRON_API_KEY = "YOUR_TRONGRID_API_KEY"

    /**
     * Shared by every loader: timestamps render in the machine's default zone, and
     * formatEpochSeconds, formatEpochMillis and formatIsoTimestamp all go through it, so the
     * pattern changes every chain at once.
     */
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())

    /**
     * Any HTTP, JSON or RPC failure from a loader escapes as an exception; no chain returns a
     * partial list on error.
     */
    suspend fun loadTransactions(chain: DesktopChain, address: String): List<DesktopTransactionRecord> = when (chain) {
        DesktopChain.Ethereum -> loadEthereumTransactions(address)
        DesktopChain.Bitcoin -> loadBitcoinTransactions(address)
        DesktopChain.Tron -> loadTronTransactions(address)
        DesktopChain.Solana -> loadSolanaTransactions(address)
    }

    private fun loadEthereumTransactions(address: String): List<DesktopTransactionRecord> {
        // A missing "items" array becomes an empty JSONArray, so an address with no history yields
        // an empty list rather than an exception.
        val transactions = getJsonObject("https://eth.blockscout.com/api/v2/addresses/$address/transactions").optJSONArray("items") ?: JSONArray()
        val tokenTransfers = getJsonObject("https://eth.blockscout.com/api/v2/addresses/$address/token-transfers?type=ERC-20")
            .optJSONArray("items") ?: JSONArray()
        val records = mutableListOf<Pair<Long, DesktopTransactionRecord>>()
        for (index in 0 until transactions.length()) {
            val tx = transactions.optJSONObject(index) ?: continue
            val fromAddress = tx.optJSONObject("from")?.optString("hash").orEmpty()
            val toAddress = tx.optJSONObject("to")?.optString("hash").orEmpty()
            val value = tx.optBigIntegerValue("value") ?: BigInteger.ZERO
            val timestamp = tx.optString("timestamp")
            // Direction depends only on whether the receiver matches the queried address, ignoring
            // case; a self-transfer therefore counts as incoming.
            val incoming = address.equals(toAddress, ignoreCase = true)
            // An unparsable or blank timestamp gives sort key 0 and the label "Pending", so such
            // rows still appear with a fallback sort key.
            records += isoTimestampMillis(timestamp) to DesktopTransactionRecord(
                hash = tx.optString("hash"),
                directionLabel = if (incoming) "转入" else "转出",
                amountDisplay = formatUnits(value.abs(), 18, "ETH"),
                timestampLabel = formatIsoTimestamp(timestamp),
                statusLabel = "Confirmed",
                counterpartyLabel = if (incoming) "来源地址" else "目标地址",
                counterpartyAddress = if (incoming) fromAddress else toAddress,
            )
        }
        for (index in 0 until tokenTransfers.length()) {
            val transfer = tokenTransfers.optJSONObject(index) ?: continue
            val token = transfer.optJSONObject("token") ?: continue
            // Only ERC-20 transfers are kept, even though the URL already filters by type.
            if (!token.optString("type").equals("ERC-20", ignoreCase = true)) continue
            val fromAddress = transfer.optJSONObject("from")?.optString("hash").orEmpty()
            val toAddress = transfer.optJSONObject("to")?.optString("hash").orEmpty()
            val amount = transfer.optJSONObject("total")?.optBigIntegerValue("value") ?: BigInteger.ZERO
            // Zero or missing amounts are dropped, so approvals or empty transfers add no rows.
            if (amount <= BigInteger.ZERO) continue
            // Decimals come from total.decimals, then token.decimals, then 0; with 0 decimals the
            // raw integer is shown unscaled.
            val decimals = transfer.optJSONObject("total")?.optString("decimals")?.toIntOrNull()
                ?: token.optString("decimals").toIntOrNull() ?: 0
            val symbol = token.optString("symbol").ifBlank { "ERC20" }
            val timestamp = transfer.optString("timestamp")
            val incoming = address.equals(toAddress, ignoreCase = true)
            records += isoTimestampMillis(timestamp) to DesktopTransactionRecord(
                hash = transfer.optString("transaction_hash"),
                directionLabel = if (incoming) "转入" else "转出",
                amountDisplay = formatUnits(amount.abs(), decimals, symbol),
                timestampLabel = formatIsoTimestamp(timestamp),
                statusLabel = "Confirmed",
                counterpartyLabel = if (incoming) "来源地址" else "目标地址",
                counterpartyAddress = if (incoming) fromAddress else toAddress,
            )
        }
        // The comparator sees (millis, record) pairs; only the records are returned, at most ten
        // across both lists combined.
        return records.sortedWith(EthereumTransactionComparator()).map { it.second }.take(10)
    }

    private fun loadBitcoinTransactions(address: String): List<DesktopTransactionRecord> {
        val txs = getJsonArray("https://blockstream.info/api/address/$address/txs")
        // Only the first ten entries of the returned array are mapped, in the order the API
        // returned them.
        return (0 until minOf(txs.length(), 10)).mapNotNull { index ->
            val tx = txs.optJSONObject(index) ?: return@mapNotNull null
            val incomingSats = sumMatchingOutputs(tx.optJSONArray("vout"), address)
            val outgoingSats = sumMatchingInputs(tx.optJSONArray("vin"), address)
            // Net flow: satoshis paid to the address minus satoshis spent from it. Example: inputs
            // from the address 100000, change back 30000, so outgoing 70000 shows as 0.0007 BTC,
            // fee included. Equal sums count as incoming with value 0.
            val isIncoming = incomingSats >= outgoingSats
            val value = if (isIncoming) incomingSats - outgoingSats else outgoingSats - incomingSats
            DesktopTransactionRecord(
                hash = tx.optString("txid"),
                directionLabel = if (isIncoming) "转入" else "转出",
                amountDisplay = formatUnits(value, 8, "BTC"),
                timestampLabel = formatEpochSeconds(tx.optJSONObject("status")?.optLong("block_time") ?: 0L),
                statusLabel = if (tx.optJSONObject("status")?.optBoolean("confirmed") == true) "Confirmed" else "Pending",
                counterpartyLabel = if (isIncoming) "来源地址" else "目标地址",
                counterpartyAddress = if (isIncoming) firstExternalInputAddress(tx.optJSONArray("vin"), address) else firstExternalOutputAddress(tx.optJSONArray("vout"), address),
            )
        }
    }

    private fun loadTronTransactions(address: String): List<DesktopTransactionRecord> {
        // Both Tron requests ask for ten confirmed entries each, so at most twenty rows are merged
        // before the final cut to ten.
        val transferTx = getJsonObject(
            "https://api.trongrid.io/v1/accounts/$address/transactions?only_confirmed=true&limit=10",
            tronHeaders(),
        ).optJSONArray("data")
        val tokenTransfers = getJsonObject(
            "https://api.trongrid.io/v1/accounts/$address/transactions/trc20?only_confirmed=true&limit=10",
            tronHeaders(),
        ).optJSONArray("data")
        val records = mutableListOf<Pair<Long, DesktopTransactionRecord>>()

        // A missing "data" array leaves transferTx null, and the loop runs zero times.
        for (index in 0 until (transferTx?.length() ?: 0)) {
            val tx = transferTx?.optJSONObject(index) ?: continue
            // Only the first contract of each transaction is examined; if it is not a
            // TransferContract, the whole transaction is skipped.
            val contract = tx.optJSONObject("raw_data")?.optJSONArray("contract")?.optJSONObject(0) ?: continue
            if (contract.optString("type") != "TransferContract") continue
            val value = contract.optJSONObject("parameter")?.optJSONObject("value")
            val amount = value?.optString("amount")?.toBigIntegerOrNull() ?: BigInteger.ZERO
            // Addresses may come back in hex; decoding to Base58 form keeps counterparty display
            // consistent with what users enter.
            val fromAddress = decodeTronVisibleAddress(value?.optString("owner_address").orEmpty())
            val toAddress = decodeTronVisibleAddress(value?.optString("to_address").orEmpty())
            // Compared through toTronHexAddress so a Base58 query address still matches a hex or
            // Base58 receiver.
            val incoming = tronAddressesEqual(address, toAddress)
            val timestamp = tx.optLong("block_timestamp")
            records += timestamp to DesktopTransactionRecord(
                hash = tx.optString("txID"),
                directionLabel = if (incoming) "转入" else "转出",
                amountDisplay = formatUnits(amount.abs(), 6, "TRX"),
                timestampLabel = formatEpochMillis(timestamp),
                statusLabel = "Confirmed",
                counterpartyLabel = if (incoming) "来源地址" else "目标地址",
                counterpartyAddress = if (incoming) fromAddress else toAddress,
            )
        }

        for (index in 0 until (tokenTransfers?.length() ?: 0)) {
            val tx = tokenTransfers?.optJSONObject(index) ?: continue
            val token = tx.optJSONObject("token_info")
            val symbol = token?.optString("symbol").orEmpty().ifBlank { "TRC20" }
            // Missing token_info or decimals falls back to 0, which shows the raw integer amount.
            val decimals = token?.optString("decimals")?.toIntOrNull() ?: 0
            val amount = tx.optString("value").toBigIntegerOrNull() ?: BigInteger.ZERO
            val fromAddress = decodeTronVisibleAddress(tx.optString("from"))
            val toAddress = decodeTronVisibleAddress(tx.optString("to"))
            val incoming = tronAddressesEqual(address, toAddress)
            val timestamp = tx.optLong("block_timestamp")
            records += timestamp to DesktopTransactionRecord(
                hash = tx.optString("transaction_id"),
                directionLabel = if (incoming) "转入" else "转出",
                amountDisplay = formatUnits(amount.abs(), decimals, symbol),
                timestampLabel = formatEpochMillis(timestamp),
                statusLabel = "Confirmed",
                counterpartyLabel = if (incoming) "来源地址" else "目标地址",
                counterpartyAddress = if (incoming) fromAddress else toAddress,
            )
        }

        // The pairs carry block_timestamp in millis; at most ten records remain after sorting.
        return records.sortedWith(TronTransactionComparator()).map { it.second }.take(10)
    }

    private fun loadSolanaTransactions(address: String): List<DesktopTransactionRecord> {
        // JSONObject.quote escapes the address into a JSON string literal, so quotes or
        // backslashes in it cannot break the payload.
        val payload = """{"jsonrpc":"2.0","id":1,"method":"getSignaturesForAddress","params":[${JSONObject.quote(address)}, {"limit":10}]}"""
        val result = postJsonWithFallback(
            listOf(
                "https://api.mainnet-beta.solana.com",
                "https://solana-rpc.publicnode.com",
            ),
            payload
        )
            .getJSONArray("result")
        return (0 until result.length()).mapNotNull { index ->
            val item = result.optJSONObject(index) ?: return@mapNotNull null
            DesktopTransactionRecord(
                hash = item.optString("signature"),
                directionLabel = "活动",
                amountDisplay = item.optString("confirmationStatus").ifBlank { "Activity" },
                timestampLabel = formatEpochSeconds(item.optLong("blockTime")),
                statusLabel = if (item.opt("err") == null || item.isNull("err")) "Confirmed" else "Failed",
                counterpartyLabel = "签名",
                counterpartyAddress = item.optString("signature"),
            )
        }
    }

    private fun getJsonArray(url: String, headers: Map<String, String> = emptyMap()): JSONArray {
        return JSONArray(request(url, "GET", null, headers))
    }

    private fun getJsonObject(url: String, headers: Map<String, String> = emptyMap()): JSONObject {
        return JSONObject(request(url, "GET", null, headers))
    }

    /**
     * Endpoints are tried in order. A JSON-RPC "error" object or any thrown exception moves on to
     * the next URL, and the first clean response wins. With an empty list, the message is "RPC
     * request failed".
     */
    private fun postJsonWithFallback(urls: List<String>, payload: String): JSONObject {
        var lastError: Throwable? = null
        for (url in urls) {
            try {
                val response = JSONObject(
                    request(
                        url = url,
                        method = "POST",
                        body = payload,
                        headers = mapOf(
                            "Content-Type" to "application/json",
                            "Accept" to "application/json",
                        ),
                    )
                )
                if (!response.has("error")) {
                    return response
                }
                // The RPC error message is kept, so the final exception reports why the last
                // endpoint failed.
                lastError = IllegalStateException(response.optJSONObject("error")?.optString("message"))
            } catch (error: Throwable) {
                lastError = error
            }
        }
        throw IllegalStateException(lastError?.message ?: "RPC request failed")
    }

    private fun request(
        url: String,
        method: String,
        body: String?,
        headers: Map<String, String> = emptyMap(),
    ): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Each of the connect and read phases can take up to 15 seconds per request, and the
            // fallback loop can repeat this for each URL.
            connectTimeout = 15_000
            readTimeout = 15_000
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
            if (body != null) {
                doOutput = true
            }
        }
        if (body != null) {
            // The body is written as UTF-8 before responseCode is read; reading responseCode is
            // what sends the request and waits for the reply.
            connection.outputStream.use { output ->
                output.write(body.toByteArray(Charsets.UTF_8))
            }
        }
        // Non-2xx replies are read from errorStream, which can be null, giving an empty text.
        val stream: InputStream? = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        if (connection.responseCode !in 200..299) {
            // The error body is included in the message, so the caller sees the server's
            // explanation.
            throw IllegalStateException("HTTP ${connection.responseCode}: $text")
        }
        return text
    }

    /**
     * The same key is sent under three header names, so whichever name the endpoint reads receives
     * it.
     */
    private fun tronHeaders(): Map<String, String> = mapOf(
        "TRON-PRO-API-KEY" to TRON_API_KEY,
        "apikey" to TRON_API_KEY,
        "API-KEY" to TRON_API_KEY,
    )

    private fun sumMatchingOutputs(outputs: JSONArray?, address: String): BigInteger {
        if (outputs == null) return BigInteger.ZERO
        var total = BigInteger.ZERO
        for (index in 0 until outputs.length()) {
            val output = outputs.optJSONObject(index) ?: continue
            // Outputs match on exact address string equality, with case kept as is.
            if (output.optString("scriptpubkey_address") != address) continue
            total += BigInteger.valueOf(output.optLong("value", 0L))
        }
        return total
    }

    private fun sumMatchingInputs(inputs: JSONArray?, address: String): BigInteger {
        if (inputs == null) return BigInteger.ZERO
        var total = BigInteger.ZERO
        for (index in 0 until inputs.length()) {
            val input = inputs.optJSONObject(index) ?: continue
            // Inputs without prevout data are skipped, so they add nothing to the spent total.
            val prev = input.optJSONObject("prevout") ?: continue
            if (prev.optString("scriptpubkey_address") != address) continue
            total += BigInteger.valueOf(prev.optLong("value", 0L))
        }
        return total
    }

    private fun firstExternalInputAddress(inputs: JSONArray?, address: String): String {
        if (inputs == null) return ""
        for (index in 0 until inputs.length()) {
            val source = inputs.optJSONObject(index)?.optJSONObject("prevout")?.optString("scriptpubkey_address").orEmpty()
            if (source.isNotBlank() && !source.equals(address, ignoreCase = true)) return source
        }
        // If every input belongs to the queried address, the first input's address is returned,
        // which may be the queried address itself.
        return inputs.optJSONObject(0)?.optJSONObject("prevout")?.optString("scriptpubkey_address").orEmpty()
    }

    private fun firstExternalOutputAddress(outputs: JSONArray?, address: String): String {
        if (outputs == null) return ""
        for (index in 0 until outputs.length()) {
            val target = outputs.optJSONObject(index)?.optString("scriptpubkey_address").orEmpty()
            if (target.isNotBlank() && !target.equals(address, ignoreCase = true)) return target
        }
        // Same fallback as for inputs: with no other address, the first output's address is
        // returned, which may be empty.
        return outputs.optJSONObject(0)?.optString("scriptpubkey_address").orEmpty()
    }

    // Turns a hex Tron address into its Base58Check form; anything unrecognised is returned as is.
    private fun decodeTronVisibleAddress(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        // A leading "T" is taken to mean the address is already in Base58 form.
        if (value.startsWith("T")) return value
        val hexAddress = when {
            value.startsWith("41", ignoreCase = true) && value.length == 42 -> value
            // 40 hex characters are a bare 20-byte address, so the 41 prefix is added to reach 21
            // bytes (42 hex chars).
            value.length == 40 -> "41$value"
            value.startsWith("0x", ignoreCase = true) && value.length == 42 -> "41${value.substring(2)}"
            else -> return value
        }
        return runCatching {
            // The payload is 21 bytes; the checksum is the first 4 bytes of its double SHA-256,
            // giving 25 bytes before Base58 encoding. A non-hex character throws inside
            // runCatching, and the input is returned unchanged.
            val payload = hexAddress.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val checksum = Sha256Hash.hashTwice(payload).copyOfRange(0, 4)
            Base58.encode(payload + checksum)
        }.getOrDefault(value)
    }

    private fun tronAddressesEqual(first: String, second: String): Boolean {
        val firstHex = toTronHexAddress(first)
        val secondHex = toTronHexAddress(second)
        // Only when both sides parse is the hex comparison used; otherwise the trimmed strings are
        // compared ignoring case.
        if (firstHex.isNotBlank() && secondHex.isNotBlank()) {
            return firstHex.equals(secondHex, ignoreCase = true)
        }
        return first.trim().equals(second.trim(), ignoreCase = true)
    }

    // Normalises a Tron address to lowercase hex with the 41 prefix, or "" when it can't be parsed.
    private fun toTronHexAddress(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        if (value.startsWith("T")) {
            return runCatching {
                // decodeChecked verifies the 4-byte checksum and returns the payload, so 21 bytes
                // become 42 lowercase hex chars matching the hex branches below; a bad checksum
                // yields "".
                Base58.decodeChecked(value).joinToString("") { "%02x".format(it) }
            }.getOrDefault("")
        }
        val normalized = when {
            value.startsWith("41", ignoreCase = true) && value.length == 42 -> value
            value.length == 40 -> "41$value"
            value.startsWith("0x", ignoreCase = true) && value.length == 42 -> "41${value.substring(2)}"
            else -> return ""
        }
        return normalized.lowercase()
    }

    private fun formatUnits(value: BigInteger, decimals: Int, symbol: String): String {
        // movePointLeft scales the base-unit integer: 1500000000000000000 with 18 decimals becomes
        // 1.5.
        val decimal = BigDecimal(value).movePointLeft(decimals)
        // Scale is capped at 18 and rounds down, so a 24-decimal token loses digits beyond the
        // 18th rather than rounding up. stripTrailingZeros then turns "1.500000" into "1.5".
        val scale = decimals.coerceIn(0, 18)
        return decimal.setScale(scale, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + " $symbol"
    }

    /**
     * Accepts the value as a nested object (its "value", else its "amount"), a number or a decimal
     * string; anything else, including absence, gives null.
     */
    private fun JSONObject.optBigIntegerValue(key: String): BigInteger? = when (val value = opt(key)) {
        is JSONObject -> value.optString("value").ifBlank { value.optString("amount") }.toBigIntegerOrNull()
        is Number -> value.toString().toBigIntegerOrNull()
        is String -> value.toBigIntegerOrNull()
        else -> null
    }

    private fun formatEpochSeconds(seconds: Long): String {
        // Zero or negative means no block time yet, so "Pending" is shown instead of the epoch
        // start.
        if (seconds <= 0L) return "Pending"
        return formatter.format(Instant.ofEpochSecond(seconds))
    }

    private fun formatEpochMillis(millis: Long): String {
        if (millis <= 0L) return "Pending"
        return formatter.format(Instant.ofEpochMilli(millis))
    }

    private fun formatIsoTimestamp(value: String): String {
        if (value.isBlank()) return "Pending"
        // A timestamp that is not valid ISO-8601 shows "Pending" rather than throwing.
        return runCatching { formatter.format(Instant.parse(value)) }.getOrDefault("Pending")
    }

    private fun isoTimestampMillis(value: String): Long {
        if (value.isBlank()) return 0L
        // Zero on failure keeps the sort key defined for rows whose timestamp cannot be parsed.
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrDefault(0L)
    }
}
