/*
 * Groups a wallet's display totals, asset rows and source label.
 */
package com.aldazo.wallet.desktop

data class DesktopAssetSnapshot(
    val totalUsdDisplay: String,
    val nativeBalanceDisplay: String?,
    val assets: List<DesktopAssetItem>,
    val sourceLabel: String
)
