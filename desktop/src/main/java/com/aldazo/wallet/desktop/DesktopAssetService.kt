/*
 * Builds a DesktopAssetSnapshot for one address on one chain. Each loader fetches the raw native
 * balance over DesktopHttp, and for Ethereum and Tron also the token holdings. It scales raw
 * integers by their decimals and hands the results to snapshot, which prices the native coin and
 * sums the USD total. Prices come from coinPrice and tokenPrices, which swallow their own
 * failures, so a missing price only leaves an asset unvalued. A failed balance or token request
 * throws out of the loader. loadSnapshot moves the work onto the IO dispatcher.
 */
package com.aldazo.wallet.desktop

import java.math.BigDecimal
import java.math.BigInteger
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads a chain address's balances from the chain's public services and values them in USD with
 * CoinGecko's prices.
 */
object DesktopAssetService {
    /**
     * usd is 0.0 when the token has no price. It then adds nothing to the total, while
     * asset.fiatValueDisplay stays null.
     */
    data class TokenValue(val asset: DesktopAssetItem, val usd: Double)

    suspend fun loadSnapshot(wallet: DesktopWalletProfile): DesktopAssetSnapshot =
        withContext(Dispatchers.IO) { loadSnapshotForWallet(wallet) }

    fun loadEthereumSnapshot(address: String): DesktopAssetSnapshot {
        val balanceHex = DesktopHttp.postJsonRpc(
            DesktopHttp.EVM_RPC_ENDPOINTS,
            """{"jsonrpc":"2.0","method":"eth_getBalance","params":[${JSONObject.quote(address)},"latest"],"id":1}""",
        ).optString("result")
        // A missing or non-hex result counts as zero wei rather than failing. For example, "0x10"
        // gives 16 wei.
        val wei = balanceHex.removePrefix("0x").toBigIntegerOrNull(16) ?: BigInteger.ZERO
        val balances = JSONArray(DesktopHttp.request("$BLOCKSCOUT_API/addresses/$address/token-balances"))
        val tokens = (0 until balances.length()).mapNotNull { index ->
            val item = balances.optJSONObject(index) ?: return@mapNotNull null
            val token = item.optJSONObject("token") ?: return@mapNotNull null
            // Only ERC-20 entries are kept; other token types in the listing are dropped.
            if (!token.optString("type").equals("ERC-20", ignoreCase = true)) return@mapNotNull null
            // The contract falls back to the plain address field when address_hash is blank.
            val contract = token.optString("address_hash").ifBlank { token.optString("address") }
            Triple(token, contract, item.optString("value").toBigIntegerOrNull() ?: BigInteger.ZERO)
        }
        val nativePrice = coinPrice("ethereum")
        // Prices are keyed by lowercased contract, so the lookup below lowercases the contract
        // too.
        val tokenPrices = tokenPrices("ethereum", tokens.map { it.second })
        val tokenValues = tokens.map { (token, contract, raw) ->
            tokenValue(token, "ERC20", contract, raw, tokenPrices[contract.lowercase()])
        }.sortedWith(TokenSymbolThenByComparator(TokenUsdDescendingComparator()))
        // Wei scale by 18 places: 1,500,000,000,000,000,000 wei becomes 1.5.
        return snapshot(DesktopChain.Ethereum, scaled(wei, 18), nativePrice, tokenValues, "Ethereum RPC · Blockscout · CoinGecko")
    }

    fun loadBitcoinSnapshot(address: String): DesktopAssetSnapshot {
        val account = JSONObject(DesktopHttp.request("https://blockstream.info/api/address/$address"))
        // Confirmed and mempool funds both count, as the explorer's own balance does.
        val satoshis = listOf("chain_stats", "mempool_stats").sumOf { key ->
            val stats = account.optJSONObject(key)
            (stats?.optLong("funded_txo_sum") ?: 0L) - (stats?.optLong("spent_txo_sum") ?: 0L)
        }
        // Satoshis scale by 8 places: 150,000 becomes 0.0015.
        return snapshot(DesktopChain.Bitcoin, scaled(BigInteger.valueOf(satoshis), 8), coinPrice("bitcoin"), emptyList(), "Blockstream · CoinGecko")
    }

    fun loadTronSnapshot(address: String): DesktopAssetSnapshot {
        val account = JSONObject(DesktopHttp.request("${DesktopHttp.TRON_API_ENDPOINT}/v1/accounts/$address", headers = tronHeaders()))
            .optJSONArray("data")?.optJSONObject(0)
        // An address with no account record reads as zero sun and no tokens.
        val sun = account?.optLong("balance") ?: 0L
        // TronGrid lists each TRC-20 holding as a one-entry object of contract to raw amount.
        val holdings = mutableMapOf<String, BigInteger>()
        val trc20 = account?.optJSONArray("trc20") ?: JSONArray()
        for (index in 0 until trc20.length()) {
            val entry = trc20.optJSONObject(index) ?: continue
            entry.keys().forEach { contract -> holdings[contract] = entry.optString(contract).toBigIntegerOrNull() ?: BigInteger.ZERO }
        }
        // With no holdings, neither the info request nor the price request is made.
        val tokenValues = if (holdings.isEmpty()) emptyList() else {
            val infos = JSONObject(
                DesktopHttp.request("${DesktopHttp.TRON_API_ENDPOINT}/v1/trc20/info?contract_list=${encode(holdings.keys.joinToString(","))}", headers = tronHeaders())
            ).optJSONArray("data") ?: JSONArray()
            val prices = tokenPrices("tron", holdings.keys.toList())
            (0 until infos.length()).mapNotNull { index ->
                val info = infos.optJSONObject(index) ?: return@mapNotNull null
                val contract = info.optString("contract_address")
                // A token is kept only when its info contract_address matches a holdings key
                // exactly. A holding without info is left out of the list.
                val raw = holdings[contract] ?: return@mapNotNull null
                tokenValue(info, "TRC20", contract, raw, prices[contract.lowercase()])
            }
        }
        // Sun scale by 6 places: 2,000,000 sun is 2.
        return snapshot(DesktopChain.Tron, scaled(BigInteger.valueOf(sun), 6), coinPrice("tron"), tokenValues, "TronGrid · CoinGecko")
    }

    fun loadSolanaSnapshot(address: String): DesktopAssetSnapshot {
        val lamports = DesktopHttp.postJsonRpc(
            DesktopHttp.SOL_RPC_ENDPOINTS,
            """{"jsonrpc":"2.0","id":1,"method":"getBalance","params":[${JSONObject.quote(address)}]}""",
        ).optJSONObject("result")?.optLong("value") ?: 0L
        // Lamports scale by 9 places; a missing result.value counts as zero.
        return snapshot(DesktopChain.Solana, scaled(BigInteger.valueOf(lamports), 9), coinPrice("solana"), emptyList(), "Solana RPC · CoinGecko")
    }

    /**
     * A token holding from its service's token object (name, symbol, decimals), valued at price.
     */
    private fun tokenValue(token: JSONObject, fallbackSymbol: String, contract: String, raw: BigInteger, price: Double?): TokenValue {
        // Missing or non-numeric decimals fall back to 0, which leaves the raw amount unscaled.
        val decimals = token.optString("decimals").toIntOrNull() ?: 0
        val symbol = token.optString("symbol").ifBlank { fallbackSymbol }
        val amount = scaled(raw, decimals)
        // Example: a raw 2,500,000 with 6 decimals is 2.5, and at a price of 0.99 it is worth
        // 2.475 USD.
        val usd = price?.let { amount.toDouble() * it }
        return TokenValue(
            asset = DesktopAssetItem(
                name = token.optString("name").ifBlank { symbol },
                symbol = symbol,
                balanceDisplay = display(amount, symbol),
                fiatValueDisplay = usd?.let(::usdDisplay),
                contractAddress = contract,
                decimals = decimals,
            ),
            usd = usd ?: 0.0,
        )
    }

    private fun snapshot(
        chain: DesktopChain,
        nativeAmount: BigDecimal,
        nativePrice: Double?,
        tokens: List<TokenValue>,
        sourceLabel: String,
    ): DesktopAssetSnapshot {
        val nativeUsd = nativePrice?.let { nativeAmount.toDouble() * it }
        // NATIVE_DECIMALS.getValue throws for a chain missing from that map.
        val native = DesktopAssetItem(
            name = chain.displayName,
            symbol = chain.symbol,
            balanceDisplay = display(nativeAmount, chain.symbol),
            fiatValueDisplay = nativeUsd?.let(::usdDisplay),
            decimals = NATIVE_DECIMALS.getValue(chain),
            isNative = true,
        )
        // The native asset is always listed first, followed by the tokens in the order the loader
        // gave them. The total counts unpriced items as zero.
        return DesktopAssetSnapshot(
            totalUsdDisplay = usdDisplay((nativeUsd ?: 0.0) + tokens.sumOf { it.usd }),
            nativeBalanceDisplay = native.balanceDisplay,
            assets = listOf(native) + tokens.map { it.asset },
            sourceLabel = sourceLabel,
        )
    }

    /**
     * A price that CoinGecko does not answer leaves the asset unvalued rather than failing the
     * whole snapshot.
     */
    private fun coinPrice(coinId: String): Double? = runCatching {
        // optDouble yields NaN when usd is absent, and the filter turns that into null. Any HTTP
        // or parse error also gives null.
        JSONObject(DesktopHttp.request("$COINGECKO_API/simple/price?ids=$coinId&vs_currencies=usd"))
            .optJSONObject(coinId)?.optDouble("usd")?.takeIf { !it.isNaN() }
    }.getOrNull()

    private fun tokenPrices(platform: String, contracts: List<String>): Map<String, Double> {
        // No contracts means no request.
        if (contracts.isEmpty()) return emptyMap()
        return runCatching {
            val prices = JSONObject(
                DesktopHttp.request("$COINGECKO_API/simple/token_price/$platform?contract_addresses=${encode(contracts.joinToString(","))}&vs_currencies=usd")
            )
            // Keys are lowercased so callers can match a contract written in any case.
            prices.keySet().mapNotNull { key ->
                prices.optJSONObject(key)?.optDouble("usd")?.takeIf { !it.isNaN() }?.let { key.lowercase() to it }
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    /**
     * movePointLeft keeps the exact decimal value with no rounding.
     */
    private fun scaled(value: BigInteger, decimals: Int): BigDecimal = BigDecimal(value).movePointLeft(decimals)

    private fun display(amount: BigDecimal, symbol: String): String {
        // Zero prints as "0" whatever its scale; scaled(0, 18) would otherwise print eighteen zero
        // digits. Any other value drops its trailing zeros, so 1.500 with ETH gives "1.5 ETH", and
        // toPlainString keeps it out of exponent form.
        val plain = if (amount.signum() == 0) "0" else amount.stripTrailingZeros().toPlainString()
        return "$plain $symbol"
    }

    /**
     * The joined contract list is encoded as one value, so its commas travel as %2C.
     */
    private fun encode(text: String): String = URLEncoder.encode(text, StandardCharsets.UTF_8.name())

    /**
     * The same key is sent under three header names.
     */
    private fun tronHeaders(): Map<String, String> = mapOf(
        "TRON-PRO-API-KEY" to DesktopHttp.TRON_API_KEY,
        "apikey" to DesktopHttp.TRON_API_KEY,
        "API-KEY" to DesktopHttp.TRON_API_KEY,
    )

    /**
     * Must hold every chain that snapshot is called with.
     */
    private val NATIVE_DECIMALS = mapOf(
        DesktopChain.Ethereum to 18,
        DesktopChain.Bitcoin to 8,
        DesktopChain.Tron to 6,
        DesktopChain.Solana to 9,
    )
    private const val BLOCKSCOUT_API = "https://eth.blockscout.com/api/v2"
    private const val COINGECKO_API = "https://api.coingecko.com/api/v3"
}
