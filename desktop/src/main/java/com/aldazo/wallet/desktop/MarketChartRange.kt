/*
 * Each chart range pairs a label with a day count and a sample interval in minutes, e.g. OneHour:
 * 7 days, 60 minutes.
 */
package com.aldazo.wallet.desktop

internal enum class MarketChartRange(
    val label: String,
    val days: Int,
    val sampleMinutes: Int
) {
    FiveMinutes("5分钟", 1, 5),
    OneHour("1小时", 7, 60),
    FourHours("4小时", 30, 240),
    OneDay("1天", 180, 1440)
}
