/*
 * Carries the title, summary, success flag and optional raw hex and hash of a signed transfer.
 */
package com.aldazo.wallet.desktop

data class DesktopSignedTransferResult(
    val title: String,
    val summary: String,
    val rawTransactionHex: String?,
    val transactionHash: String?,
    val isSuccess: Boolean
)
