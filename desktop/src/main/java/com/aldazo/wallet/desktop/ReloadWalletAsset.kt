/*
 * Reloads one wallet's asset state by forwarding the shared state map, window scope and wallet to
 * refreshWalletAsset.
 */
package com.aldazo.wallet.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.window.FrameWindowScope

internal suspend fun reloadWalletAsset(
    assetStates: SnapshotStateMap<String, AssetLoadState>,
    scope: FrameWindowScope,
    wallet: DesktopWalletProfile
) = refreshWalletAsset(assetStates, scope, wallet)
