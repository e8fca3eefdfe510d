/*
 * On dispose, removes the lock listener from the window's focus listeners, so losing focus stops
 * triggering a lock once the effect ends.
 */
package com.aldazo.wallet.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class WindowFocusDisposable(
    private val scope: FrameWindowScope,
    private val listener: DesktopLockListener
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowFocusListener(listener)
    }
}
