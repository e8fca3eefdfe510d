/*
 * Pairs a timestamp with a USD price for one market chart point.
 */
package com.aldazo.wallet.desktop

data class DesktopMarketChartPoint(
    val timestamp: Long,
    val priceUsd: Double
)
