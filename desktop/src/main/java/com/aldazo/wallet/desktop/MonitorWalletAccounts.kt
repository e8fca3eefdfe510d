/*
 * Passes the monitored accounts to the notification store and returns the messages it produces.
 */
package com.aldazo.wallet.desktop

internal suspend fun monitorWalletAccounts(
    monitoredAccounts: List<DesktopChainAccount>
): List<DesktopWalletNotificationMessage> = DesktopWalletNotificationStore.monitorAccounts(monitoredAccounts)
