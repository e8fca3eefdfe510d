package com.aldazo.wallet.desktop

/**
 * One stored transaction notice; the display fields come from DesktopTransactionRecord.
 */
data class DesktopWalletNotificationMessage(
    val id: String,
    val chainKey: String,
    val chainName: String,
    val walletAddress: String,
    val directionLabel: String,
    val amountDisplay: String,
    val timestampLabel: String,
    val hash: String,
    val counterpartyLabel: String,
    val counterpartyAddress: String,
    val isRead: Boolean,
)
