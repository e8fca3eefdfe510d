package com.aldazo.wallet.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.window.FrameWindowScope

/**
 * A wallet's asset snapshot as the UI sees it while it loads.
 */
internal sealed interface AssetLoadState {
    data object Loading : AssetLoadState
    data class Loaded(val snapshot: DesktopAssetSnapshot) : AssetLoadState
    data class Failed(val message: String) : AssetLoadState
}

/**
 * Marks the wallet as loading, then stores its snapshot or the failure's message under its id.
 */
internal suspend fun refreshWalletAsset(
    assetStates: SnapshotStateMap<String, AssetLoadState>,
    @Suppress("UNUSED_PARAMETER") scope: FrameWindowScope,
    wallet: DesktopWalletProfile
) {
    // Setting Loading first replaces any earlier Loaded or Failed value, so the UI never shows a
    // stale result while this load runs.
    assetStates[wallet.id] = AssetLoadState.Loading
    // An exception without a message still becomes Failed, carrying the fixed fallback text.
    assetStates[wallet.id] = runCatching { loadWalletSnapshot(wallet) }.fold(
        onSuccess = { AssetLoadState.Loaded(it) },
        onFailure = { AssetLoadState.Failed(it.message ?: "资产加载失败") },
    )
}
