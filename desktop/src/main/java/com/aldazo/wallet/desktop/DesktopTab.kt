/*
 * Maps five tab constants to filled Material icon vectors; DesktopTab.entries keeps declaration
 * order, so iterating it yields Wallet, Market, News, Vault, Settings.
 */
package com.aldazo.wallet.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.ui.graphics.vector.ImageVector

// Top-level navigation tabs, each with its icon.
enum class DesktopTab(val icon: ImageVector) {
    Wallet(Icons.Filled.AccountBalanceWallet),
    Market(Icons.Filled.ShowChart),
    News(Icons.Filled.Article),
    Vault(Icons.Filled.Lock),
    Settings(Icons.Filled.Settings)
}
