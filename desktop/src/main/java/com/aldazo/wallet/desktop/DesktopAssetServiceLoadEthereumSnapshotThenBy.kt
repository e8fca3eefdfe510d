package com.aldazo.wallet.desktop

// Breaks ties of the given comparator by asset symbol, ascending.
internal class DesktopAssetServiceLoadEthereumSnapshotThenBy(
    private val comparator: Comparator<Any?>
) : Comparator<Any?> {
    /**
     * Ties from the wrapped comparator fall back to symbol order, so equal USD values still sort
     * deterministically.
     */
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare = comparator.compare(a, b)
        // Only a zero result defers to the symbol; any nonzero result from the wrapped comparator
        // wins unchanged.
        if (previousCompare != 0) return previousCompare
        return compareValues(
            (a as DesktopAssetService.TokenValue).asset.symbol,
            (b as DesktopAssetService.TokenValue).asset.symbol
        )
    }
}
