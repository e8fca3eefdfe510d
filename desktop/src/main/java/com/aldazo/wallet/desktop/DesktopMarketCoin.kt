/*
 * Holds one coin's market data and formats its price, 24-hour change and market cap as display
 * strings, recomputed on every access.
 */
package com.aldazo.wallet.desktop

import java.text.DecimalFormat

data class DesktopMarketCoin(
    val id: String,
    val rank: Int,
    val name: String,
    val symbol: String,
    val priceUsd: Double,
    val change24hPercent: Double,
    val marketCap: Long
) {
    val priceDisplay: String
        get() = when {
            // 1234.5 becomes "$1,234.50". Values below 1 keep up to eight decimals without
            // trailing zeros, so 0.00012 becomes "$0.00012". Zero or negative prices show "$0".
            priceUsd >= 1.0 -> "$" + DecimalFormat("#,##0.00").format(priceUsd)
            priceUsd > 0.0 -> "$" + DecimalFormat("0.########").format(priceUsd)
            else -> "$0"
        }

    val changeDisplay: String
        get() {
            // Zero gets "+", so 0.0 gives "+0.00%" and -3.456 gives "-3.46%".
            val sign = if (change24hPercent >= 0.0) "+" else "-"
            return sign + DecimalFormat("0.00").format(kotlin.math.abs(change24hPercent)) + "%"
        }

    val marketCapDisplay: String
        get() = when {
            // 2,500,000,000,000 becomes "$2.50T". Caps under a million show whole grouped dollars,
            // so 950000 becomes "$950,000".
            marketCap >= 1_000_000_000_000L -> "$" + DecimalFormat("0.00T").format(marketCap / 1_000_000_000_000.0)
            marketCap >= 1_000_000_000L -> "$" + DecimalFormat("0.00B").format(marketCap / 1_000_000_000.0)
            marketCap >= 1_000_000L -> "$" + DecimalFormat("0.00M").format(marketCap / 1_000_000.0)
            else -> "$" + DecimalFormat("#,##0").format(marketCap)
        }
}
