package com.aldazo.wallet.desktop

/**
 * Suspends while the asset service loads this wallet's snapshot.
 */
private suspend fun loadWalletSnapshot(wallet: DesktopWalletProfile): DesktopAssetSnapshot =
    DesktopAssetService.loadSnapshot(wallet)
