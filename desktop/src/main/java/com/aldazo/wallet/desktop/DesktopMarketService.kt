/*
 * Fetches market data from CoinGecko on the IO dispatcher and maps the JSON into DesktopMarketCoin
 * rows and DesktopMarketChartPoint series. Nothing is cached, so each call makes exactly one
 * request, and HTTP or parse failures propagate to the caller.
 */
package com.aldazo.wallet.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the market tab's coins and price charts from CoinGecko's public API, in USD.
 */
internal object DesktopMarketService {
    private const val COINGECKO_API = "https://api.coingecko.com/api/v3"

    suspend fun loadTopCoins(): List<DesktopMarketCoin> = withContext(Dispatchers.IO) {
        // Asks for one page of 50 coins, ordered by market cap, highest first.
        val coins = JSONArray(DesktopHttp.request("$COINGECKO_API/coins/markets?vs_currency=usd&order=market_cap_desc&per_page=50&page=1"))
        (0 until coins.length()).mapNotNull { index ->
            val coin = coins.optJSONObject(index) ?: return@mapNotNull null
            // Missing numbers default to 0, so such a coin shows a zero price, change and cap
            // rather than being dropped. Symbols are uppercased. A coin without a rank takes its
            // 1-based position in the page.
            DesktopMarketCoin(
                id = coin.optString("id"),
                rank = coin.optInt("market_cap_rank", index + 1),
                name = coin.optString("name"),
                symbol = coin.optString("symbol").uppercase(),
                priceUsd = coin.optDouble("current_price", 0.0),
                change24hPercent = coin.optDouble("price_change_percentage_24h", 0.0),
                marketCap = coin.optLong("market_cap", 0L),
            )
        }
    }

    /**
     * Keeps the first point, then each point at least the range's sampleMinutes after the last one
     * kept.
     */
    suspend fun loadChart(coinId: String, range: MarketChartRange): List<DesktopMarketChartPoint> = withContext(Dispatchers.IO) {
        val prices = JSONObject(DesktopHttp.request("$COINGECKO_API/coins/$coinId/market_chart?vs_currency=usd&days=${range.days}"))
            .optJSONArray("prices") ?: JSONArray()
        // Example: a sampleMinutes of 15 gives 900,000 ms. From points at 0, 5, 10, 15 and 20
        // minutes, only 0 and 15 remain.
        val spacingMillis = range.sampleMinutes * 60_000L
        val points = mutableListOf<DesktopMarketChartPoint>()
        for (index in 0 until prices.length()) {
            // Non-array entries are skipped. A missing timestamp reads as 0 and a missing price as
            // 0.0.
            val entry = prices.optJSONArray(index) ?: continue
            val timestamp = entry.optLong(0)
            // The gap is measured from the last kept point, not from the previous raw point.
            if (points.isEmpty() || timestamp - points.last().timestamp >= spacingMillis) {
                points += DesktopMarketChartPoint(timestamp, entry.optDouble(1, 0.0))
            }
        }
        points
    }
}

/**
 * A USD amount in DesktopMarketCoin's price style.
 */
internal fun usdDisplay(value: Double): String =
    DesktopMarketCoin(id = "", rank = 0, name = "", symbol = "", priceUsd = value, change24hPercent = 0.0, marketCap = 0L).priceDisplay
