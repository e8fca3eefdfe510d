/*
 * Pairs a chain with one address on that chain.
 */
package com.aldazo.wallet.desktop

data class DesktopChainAccount(
    val chain: DesktopChain,
    val address: String
)
