/*
 * Lists four chains with display name, symbol and BIP-44 path.
 */
package com.aldazo.wallet.desktop

enum class DesktopChain(
    val displayName: String,
    val symbol: String,
    val derivationPath: String
) {
    Ethereum("Ethereum", "ETH", "m/44'/60'/0'/0/0"),
    Bitcoin("Bitcoin", "BTC", "m/44'/0'/0'/0/0"),
    Tron("TRON", "TRX", "m/44'/195'/0'/0/0"),
    /**
     * Solana's path hardens every level, including the last.
     */
    Solana("Solana", "SOL", "m/44'/501'/0'/0'")
}
