/*
 * Estimates the network fee for a send on each supported chain and returns it in that chain's main
 * unit as a BigDecimal. The entry point dispatches by chain. Ethereum multiplies a JSON-RPC gas
 * price by a fixed gas limit, and Bitcoin multiplies a fee-rate table entry by a fixed size.
 * Solana returns a constant. Tron charges only for the bandwidth and energy the sender lacks,
 * measured from account resources, chain prices and a built or simulated transaction. Every HTTP
 * call blocks and throws on a non-2xx reply, so network failures reach the caller; a missing field
 * falls back to a default.
 */
package com.aldazo.wallet.desktop

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import org.bitcoinj.core.Base58
import org.json.JSONArray
import org.json.JSONObject

object DesktopSendFeeService {

    /**
     * Only Tron uses the sender and recipient. Ethereum and Tron both use the contract address,
     * and a blank contract address means a native-coin transfer.
     */
    suspend fun loadEstimatedFee(
        chain: DesktopChain,
        senderAddress: String = "",
        recipientAddress: String = "",
        contractAddress: String = "",
    ): BigDecimal {
        return when (chain) {
            DesktopChain.Ethereum -> loadEthereumFee(contractAddress = contractAddress)
            DesktopChain.Bitcoin -> loadBitcoinFee()
            DesktopChain.Solana -> DEFAULT_SOL_FEE
            DesktopChain.Tron -> loadTronFee(senderAddress, recipientAddress, contractAddress)
        }
    }

    /**
     * Example: a gas price of 20,000,000,000 wei times 21,000 gas is 420,000,000,000,000 wei,
     * which is 0.00042 ETH.
     */
    private fun loadEthereumFee(contractAddress: String): BigDecimal {
        val payload = """{"jsonrpc":"2.0","method":"eth_gasPrice","params":[],"id":1}"""
        val result = postJsonWithFallback(EVM_RPC_ENDPOINTS, payload)
        val gasPriceHex = result.optString("result")
        // A reply without a "result" string yields the fixed default rather than an error; a
        // failed request still throws from the fallback helper.
        if (gasPriceHex.isBlank()) return DEFAULT_ETH_FEE

        val gasPriceWei = gasPriceHex.removePrefix("0x").toBigIntegerOrNull(16) ?: return DEFAULT_ETH_FEE
        val gasLimit = if (contractAddress.isNotBlank()) BigInteger.valueOf(ERC20_GAS_LIMIT) else BigInteger.valueOf(ETH_TRANSFER_GAS_LIMIT)
        // Rounding up to 8 decimals keeps a tiny product from rounding down to zero, and
        // stripTrailingZeros turns 0.00042000 into 0.00042.
        return BigDecimal(gasPriceWei.multiply(gasLimit))
            .movePointLeft(18)
            .setScale(8, RoundingMode.UP)
            .stripTrailingZeros()
    }

    private fun loadBitcoinFee(): BigDecimal {
        val response = getJson(BITCOIN_FEE_ENDPOINT)
        // Key "1" is read first and key "3" second. NaN is the sentinel because optDouble returns
        // the given default when a key is missing or not numeric.
        val satPerVbyte = response.optDouble("1", Double.NaN).takeIf { !it.isNaN() }
            ?: response.optDouble("3", Double.NaN).takeIf { !it.isNaN() }
            ?: return DEFAULT_BTC_FEE
        val estimatedVbytes = BigDecimal("140")
        // Example: 10 sat/vB times 140 vbytes is 1,400 satoshis, which movePointLeft(8) turns into
        // 0.000014 BTC.
        val satoshis = BigDecimal.valueOf(satPerVbyte).multiply(estimatedVbytes)
        return satoshis.movePointLeft(8).setScale(8, RoundingMode.UP).stripTrailingZeros()
    }

    private fun loadTronFee(
        senderAddress: String,
        recipientAddress: String,
        contractAddress: String,
    ): BigDecimal {
        // Without both addresses no account or transaction can be queried, so the fee is reported
        // as zero.
        if (senderAddress.isBlank() || recipientAddress.isBlank()) {
            return DEFAULT_TRX_FEE
        }

        val resources = postJson(
            url = "$TRON_API_ENDPOINT/wallet/getaccountresource",
            payload = """{"address":${JSONObject.quote(senderAddress)},"visible":true}""",
            headers = tronHeaders(),
        )
        // Each difference is clamped at zero, so usage above a limit never counts as negative
        // availability.
        val freeBandwidthAvailable = (resources.optLong("freeNetLimit", 0L) - resources.optLong("freeNetUsed", 0L)).coerceAtLeast(0L)
        val stakedBandwidthAvailable = (resources.optLong("NetLimit", 0L) - resources.optLong("NetUsed", 0L)).coerceAtLeast(0L)
        val availableBandwidth = freeBandwidthAvailable + stakedBandwidthAvailable
        val availableEnergy = (resources.optLong("EnergyLimit", 0L) - resources.optLong("EnergyUsed", 0L)).coerceAtLeast(0L)

        val chainParameters = postJson(
            url = "$TRON_API_ENDPOINT/wallet/getchainparameters",
            payload = "{}",
            headers = tronHeaders(),
        ).optJSONArray("chainParameter")
        // A chain parameter that is absent falls back to a default price. A parameter that is
        // present but has no value reads as 0.
        val bandwidthUnitPriceSun = chainParameterValue(chainParameters, "getTransactionFee") ?: DEFAULT_TRX_BANDWIDTH_PRICE_SUN
        val energyUnitPriceSun = chainParameterValue(chainParameters, "getEnergyFee") ?: DEFAULT_TRX_ENERGY_PRICE_SUN

        var feeSun = BigDecimal.ZERO
        val bandwidthRequired = if (contractAddress.isNotBlank()) {
            val simulation = triggerTrc20Transfer(
                ownerAddress = senderAddress,
                recipientAddress = recipientAddress,
                contractAddress = contractAddress,
            )

            // The simulation's energy_used replaces the 65,000 default when present.
            val energyRequired = simulation.optLong("energy_used", DEFAULT_TRC20_ENERGY_REQUIRED).coerceAtLeast(0L)
            // Example: 400 hex chars are 200 raw bytes, plus 134 overhead, giving 334 bandwidth.
            val bandwidthRequiredEstimate = simulation.optJSONObject("transaction")
                ?.optString("raw_data_hex")
                ?.takeIf { it.isNotBlank() }
                ?.let { rawDataHex -> (rawDataHex.length / 2) + SIGNED_TX_OVERHEAD_BYTES }
                ?: DEFAULT_TRC20_BANDWIDTH_ESTIMATE

            // Example: 65,000 energy needed, 0 available and a price of 100 sun give 6,500,000
            // sun, which is 6.5 TRX.
            val energyMissing = (energyRequired - availableEnergy).coerceAtLeast(0L)
            feeSun = feeSun.add(BigDecimal.valueOf(energyMissing).multiply(BigDecimal.valueOf(energyUnitPriceSun)))
            bandwidthRequiredEstimate
        } else {
            // A 1-sun transfer is built only to measure its encoded size and is never sent here.
            val transaction = postJson(
                url = "$TRON_API_ENDPOINT/wallet/createtransaction",
                payload = """
                    {
                      "to_address":${JSONObject.quote(recipientAddress)},
                      "owner_address":${JSONObject.quote(senderAddress)},
                      "amount":1,
                      "visible":true
                    }
                """.trimIndent(),
                headers = tronHeaders(),
            )
            transaction.optString("raw_data_hex")
                .takeIf { it.isNotBlank() }
                ?.let { rawDataHex -> (rawDataHex.length / 2) + SIGNED_TX_OVERHEAD_BYTES }
                ?: DEFAULT_NATIVE_BANDWIDTH_ESTIMATE
        }
        // Example: 234 needed, 0 available and a price of 1,000 sun give 234,000 sun of bandwidth
        // cost.
        val bandwidthMissing = (bandwidthRequired - availableBandwidth).coerceAtLeast(0L)
        feeSun = feeSun.add(BigDecimal.valueOf(bandwidthMissing).multiply(BigDecimal.valueOf(bandwidthUnitPriceSun)))

        if (contractAddress.isBlank()) {
            val recipientAccount = postJson(
                url = "$TRON_API_ENDPOINT/wallet/getaccount",
                payload = """{"address":${JSONObject.quote(recipientAddress)},"visible":true}""",
                headers = tronHeaders(),
            )
            // An account reply with no address is taken to mean the recipient does not exist on
            // chain yet.
            val recipientIsActivated = recipientAccount.optString("address").isNotBlank()
            // Only staked bandwidth is compared here, so free bandwidth alone does not avoid the
            // floor. The floor raises the fee to at least 100,000 sun but never lowers it.
            if (!recipientIsActivated && stakedBandwidthAvailable < bandwidthRequired) {
                feeSun = feeSun.max(BigDecimal.valueOf(ACTIVATION_FEE_SUN))
            }
        }

        // movePointLeft(6) converts sun to TRX, rounding up at 6 decimals; 234,000 sun becomes
        // 0.234.
        return feeSun.movePointLeft(6).setScale(6, RoundingMode.UP).stripTrailingZeros()
    }

    private fun getJson(url: String): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
        }
        // errorStream can be null on some failures, in which case the error message carries an
        // empty body.
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val responseBody = stream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
        return if (connection.responseCode !in 200..299) {
            throw IllegalStateException("HTTP ${connection.responseCode}: $responseBody")
        } else {
            JSONObject(responseBody)
        }
    }

    /**
     * Endpoints are tried in list order, and a JSON-RPC body holding "error" counts as a failure.
     * The first good body is returned; otherwise the last error's message is thrown, or "Fee
     * request failed" for an empty list.
     */
    private fun postJsonWithFallback(urls: List<String>, payload: String): JSONObject {
        var lastError: Throwable? = null
        for (url in urls) {
            val result = runCatching {
                val body = postJson(url, payload)
                if (body.has("error")) {
                    throw IllegalStateException(body.optJSONObject("error")?.optString("message").orEmpty())
                }
                body
            }
            if (result.isSuccess) {
                return result.getOrThrow()
            }
            lastError = result.exceptionOrNull()
        }
        throw IllegalStateException(lastError?.message ?: "Fee request failed")
    }

    private fun postJson(url: String, payload: String, headers: Map<String, String> = emptyMap()): JSONObject {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            // Caller headers are applied after the defaults, so they can replace Content-Type or
            // Accept.
            headers.forEach { (key, value) -> setRequestProperty(key, value) }
        }
        // The payload must be written before responseCode is read, because reading the code sends
        // the request.
        connection.outputStream.use { output ->
            output.write(payload.toByteArray(Charsets.UTF_8))
        }
        val stream = if (connection.responseCode in 200..299) connection.inputStream else connection.errorStream
        val responseBody = stream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
        return if (connection.responseCode !in 200..299) {
            throw IllegalStateException("HTTP ${connection.responseCode}: $responseBody")
        } else {
            JSONObject(responseBody)
        }
    }

    /**
     * Scans the chainParameter array for the first object whose "key" matches and skips entries
     * that are not objects. It returns null when the array is null or has no match.
     */
    private fun chainParameterValue(parameters: JSONArray?, key: String): Long? {
        if (parameters == null) return null
        for (index in 0 until parameters.length()) {
            val item = parameters.optJSONObject(index) ?: continue
            if (item.optString("key") == key) {
                return item.optLong("value")
            }
        }
        return null
    }

    /**
     * The same key is sent under three header names.
     */
    private fun tronHeaders(): Map<String, String> = mapOf(
        "TRON-PRO-API-KEY" to TRON_API_KEY,
        "apikey" to TRON_API_KEY,
        "API-KEY" to TRON_API_KEY,
    )

    /**
     * A 42-char value starting with "41" passes through unchanged, and a 42-char "0x" value gets
     * "41" in place of "0x". Anything else is Base58Check-decoded to lowercase hex, and a decode
     * failure or blank input gives "".
     */
    private fun tronAddressToHex(address: String): String {
        val trimmed = address.trim()
        if (trimmed.isBlank()) return ""
        if (trimmed.startsWith("41", ignoreCase = true) && trimmed.length == 42) {
            return trimmed
        }
        if (trimmed.startsWith("0x", ignoreCase = true) && trimmed.length == 42) {
            return "41${trimmed.substring(2)}"
        }
        return runCatching {
            Base58.decodeChecked(trimmed).joinToString(separator = "") { "%02x".format(it) }
        }.getOrDefault("")
    }

    private fun triggerTrc20Transfer(
        ownerAddress: String,
        recipientAddress: String,
        contractAddress: String,
    ): JSONObject {
        // Each call argument fills 64 hex chars, left-padded with zeros. If conversion fails, the
        // recipient word is all zeros.
        val recipientHex = tronAddressToHex(recipientAddress).removePrefix("41").padStart(64, '0')
        // An amount of one base unit is enough for the simulation to report energy and transaction
        // size.
        val amountHex = BigInteger.ONE.toString(16).padStart(64, '0')
        val payload = """
            {
              "owner_address":${JSONObject.quote(ownerAddress)},
              "contract_address":${JSONObject.quote(contractAddress)},
              "function_selector":"transfer(address,uint256)",
              "parameter":${JSONObject.quote(recipientHex + amountHex)},
              "visible":true
            }
        """.trimIndent()
        return postJson("$TRON_API_ENDPOINT/wallet/triggerconstantcontract", payload, tronHeaders())
    }

    private val DEFAULT_ETH_FEE = BigDecimal("0.0004")
    private val DEFAULT_BTC_FEE = BigDecimal("0.00001")
    private val DEFAULT_SOL_FEE = BigDecimal("0.000005")
    private val DEFAULT_TRX_FEE = BigDecimal.ZERO
    private const val ETH_TRANSFER_GAS_LIMIT = 21_000L
    private const val ERC20_GAS_LIMIT = 100_000L
    /**
     * Added to the raw transaction byte count to estimate bandwidth for the signed transaction.
     */
    private const val SIGNED_TX_OVERHEAD_BYTES = 3 + 64 + 67
    private const val DEFAULT_NATIVE_BANDWIDTH_ESTIMATE = 350
    private const val DEFAULT_TRC20_BANDWIDTH_ESTIMATE = 500
    private const val DEFAULT_TRC20_ENERGY_REQUIRED = 65_000L
    private const val DEFAULT_TRX_BANDWIDTH_PRICE_SUN = 1_000L
    private const val DEFAULT_TRX_ENERGY_PRICE_SUN = 100L
    /**
     * Minimum fee, in sun, when the native recipient is not activated.
     */
    private const val ACTIVATION_FEE_SUN = 100_000L
    private const val BITCOIN_FEE_ENDPOINT = "https://blockstream.info/api/fee-estimates"
    private const val TRON_API_ENDPOINT = "https://api.trongrid.io"
    private const val TRON_API_KEY = "YOUR_TRONGRID_API_KEY"

    /**
     * Queried in this order by the fallback helper.
     */
    private val EVM_RPC_ENDPOINTS = listOf(
        "https://cloudflare-eth.com",
        "https://ethereum-rpc.publicnode.com",
    )
}
