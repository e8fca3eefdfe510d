/*
 * Holds one asset row with preformatted balance and optional fiat text for display.
 */
package com.aldazo.wallet.desktop

data class DesktopAssetItem(
    val name: String,
    val symbol: String,
    val balanceDisplay: String,
    val fiatValueDisplay: String?,
    val contractAddress: String = "",
    val decimals: Int = 0,
    val isNative: Boolean = false
)
