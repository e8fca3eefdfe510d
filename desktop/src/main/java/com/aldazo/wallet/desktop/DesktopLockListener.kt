/*
 * Runs the lock callback whenever the observed window loses focus; other window events do nothing.
 */
package com.aldazo.wallet.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

class DesktopLockListener(
    private val onLock: () -> Unit
) : WindowAdapter() {
    override fun windowLostFocus(e: WindowEvent?) {
        onLock()
    }
}
