/*
 * Loads an asset snapshot for the wallet's watch address by dispatching on its watch chain.
 */
package com.aldazo.wallet.desktop

internal fun loadSnapshotForWallet(wallet: DesktopWalletProfile): DesktopAssetSnapshot {
    // A null watch chain throws IllegalStateException.
    val chain = checkNotNull(wallet.watchChain) { "Missing watch chain" }
    val address = wallet.watchAddress?.trim().orEmpty()
    // Null or whitespace-only addresses throw IllegalArgumentException; loaders receive the
    // trimmed address.
    require(address.isNotBlank()) { "Missing watch address" }

    return when (chain) {
        DesktopChain.Ethereum -> DesktopAssetService.loadEthereumSnapshot(address)
        DesktopChain.Bitcoin -> DesktopAssetService.loadBitcoinSnapshot(address)
        DesktopChain.Tron -> DesktopAssetService.loadTronSnapshot(address)
        DesktopChain.Solana -> DesktopAssetService.loadSolanaSnapshot(address)
    }
}
