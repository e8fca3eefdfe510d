/*
 * Bundles preformatted text for a pending transfer (addresses, asset, amount, balances, fee,
 * total, warning) with an optional unsigned transfer payload.
 */
package com.aldazo.wallet.desktop

/**
 * Only the fee balance, warning and payload may be null; amounts arrive as display strings.
 */
data class DesktopSendPreparation(
    val senderAddress: String,
    val recipientAddress: String,
    val assetName: String,
    val assetSymbol: String,
    val isTokenTransfer: Boolean,
    val amountDisplay: String,
    val availableBalanceDisplay: String,
    val networkFeeBalanceDisplay: String?,
    val estimatedFeeDisplay: String,
    val totalDebitDisplay: String,
    val warningMessage: String?,
    val sourceLabel: String,
    val unsignedPayload: DesktopUnsignedTransferPayload?,
)
