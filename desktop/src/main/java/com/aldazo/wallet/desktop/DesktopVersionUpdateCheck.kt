/*
 * Forwards the desktop update check to the version service unchanged.
 */
package com.aldazo.wallet.desktop

internal suspend fun fetchDesktopVersionUpdate(): DesktopVersionUpdateInfo = DesktopVersionCheckService.checkForUpdate()
