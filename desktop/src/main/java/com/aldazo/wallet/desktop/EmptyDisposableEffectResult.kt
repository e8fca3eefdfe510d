/*
 * An effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.aldazo.wallet.desktop

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
