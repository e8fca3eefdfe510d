package com.aldazo.wallet.desktop

// Orders token values by USD value, highest first.
internal class DesktopAssetServiceLoadEthereumSnapshotCompareByDescending : Comparator<Any?> {
    /**
     * Arguments are swapped (b before a) so larger USD values sort first; any non-TokenValue input
     * throws ClassCastException.
     */
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues(
            (b as DesktopAssetService.TokenValue).usd,
            (a as DesktopAssetService.TokenValue).usd
        )
    }
}
