/*
 * Lists the desktop wallet's screens as a closed set, with objects for argument-free screens and
 * data classes carrying a wallet id plus any chain, asset or secret target.
 */
package com.aldazo.wallet.desktop

internal sealed interface WalletScreen {
    data object Home : WalletScreen
    data object Manager : WalletScreen
    data object ImportWatchWallet : WalletScreen
    data object CreateLocalWallet : WalletScreen
    data object ImportLocalWallet : WalletScreen
    data class Detail(val walletId: String) : WalletScreen
    /**
     * Data class equality includes refreshKey, so changing only the key still yields an unequal
     * screen value.
     */
    data class LocalChainDetail(val walletId: String, val chain: DesktopChain, val refreshKey: Long = 0L) : WalletScreen
    data class LocalChainReceive(val walletId: String, val chain: DesktopChain) : WalletScreen
    /**
     * asset defaults to null, so a send screen can be built without a preselected asset.
     */
    data class LocalChainSend(val walletId: String, val chain: DesktopChain, val asset: DesktopAssetItem? = null) : WalletScreen
    data class SecretPassword(val walletId: String, val target: SecretAccessTarget) : WalletScreen
    data class ExportMnemonic(val walletId: String) : WalletScreen
    data class ExportPrivateKeys(val walletId: String) : WalletScreen
}
