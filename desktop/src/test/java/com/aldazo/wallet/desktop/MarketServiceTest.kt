/*
 * Checks the desktop market service against fixed expectations: the top-coin list must arrive
 * ranked by market cap with every field filled, and each chart range must return points spaced at
 * least its sampling interval apart that together span close to the range's number of days. Both
 * tests call the suspend functions inside runBlocking.
 */
package com.aldazo.wallet.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MarketServiceTest {
    @Test
    fun `top coins come in market-cap order with their fields`() = runBlocking {
        val coins = DesktopMarketService.loadTopCoins()
        assertEquals(listOf("bitcoin", "ethereum", "tether", "solana", "usd-coin", "tron"), coins.map { it.id })
        assertEquals(
            DesktopMarketCoin("bitcoin", 1, "Bitcoin", "BTC", 60000.0, 2.35, 1_200_000_000_000),
            coins.first(),
        )
        assertEquals((1..6).toList(), coins.map { it.rank })
    }

    @Test
    fun `a chart keeps points sampleMinutes apart across the range's days`() = runBlocking {
        listOf(MarketChartRange.OneHour, MarketChartRange.FourHours).forEach { range ->
            val points = DesktopMarketService.loadChart("bitcoin", range)
            val gaps = points.zipWithNext { a, b -> b.timestamp - a.timestamp }
            // Timestamps are in milliseconds, so a gap of sampleMinutes minutes is sampleMinutes ×
            // 60,000 ms, and the span below divides by 86,400,000 ms per day.
            assertTrue(gaps.all { it >= range.sampleMinutes * 60_000L }, "$range gaps $gaps")
            val spanDays = (points.last().timestamp - points.first().timestamp) / 86_400_000.0
            assertTrue(spanDays > range.days - 1 && spanDays <= range.days, "$range spans $spanDays days")
            // Allows two points fewer than a full grid: a range of 1 day sampled every 5 minutes
            // would need at least 1440 / 5 − 2 = 286 points.
            assertTrue(points.size >= range.days * 1440 / range.sampleMinutes - 2, "$range has ${points.size} points")
        }
    }
}
