/*
 * Holds a chain's private key text and its format label.
 */
package com.aldazo.wallet.desktop

data class DesktopChainPrivateKey(
    val chain: DesktopChain,
    val formatLabel: String,
    val value: String
)
