/*
 * Loads a wallet's asset snapshot by delegating to the asset service.
 */
package com.aldazo.wallet.desktop

internal suspend fun loadWalletSnapshot(wallet: DesktopWalletProfile): DesktopAssetSnapshot = DesktopAssetService.loadSnapshot(wallet)
