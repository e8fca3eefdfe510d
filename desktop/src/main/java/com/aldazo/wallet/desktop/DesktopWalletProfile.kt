/*
 * Immutable record of one desktop wallet profile; data-class equality compares every field,
 * including the mnemonic word list.
 */
package com.aldazo.wallet.desktop

data class DesktopWalletProfile(
    val id: String,
    val name: String,
    val mnemonicWords: List<String>,
    val createdAt: Long,
    val isImported: Boolean,
    val isWatchOnly: Boolean,
    val watchChain: DesktopChain?,
    val watchAddress: String?,
)
