/*
 * Holds one transaction's hash and counterparty address alongside preformatted display labels, all
 * as plain strings.
 */
package com.aldazo.wallet.desktop

data class DesktopTransactionRecord(
    val hash: String,
    val directionLabel: String,
    val amountDisplay: String,
    val timestampLabel: String,
    val statusLabel: String,
    val counterpartyLabel: String,
    val counterpartyAddress: String
)
