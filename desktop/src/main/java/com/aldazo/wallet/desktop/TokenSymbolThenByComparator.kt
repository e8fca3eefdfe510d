package com.aldazo.wallet.desktop

// Breaks ties of the given comparator by asset symbol, ascending.
internal class TokenSymbolThenByComparator(
    private val comparator: Comparator<DesktopAssetService.TokenValue>
) : Comparator<DesktopAssetService.TokenValue> {
    /**
     * Ties from the wrapped comparator fall back to symbol order, so equal USD values still sort
     * deterministically.
     */
    override fun compare(a: DesktopAssetService.TokenValue, b: DesktopAssetService.TokenValue): Int {
        val previousCompare = comparator.compare(a, b)
        // Only a zero result defers to the symbol; any nonzero result from the wrapped comparator
        // wins unchanged.
        if (previousCompare != 0) return previousCompare
        // Only reached on a tie. Example: equal USD values with symbols "DAI" and "USDT" put "DAI"
        // first.
        return compareValues(a.asset.symbol, b.asset.symbol)
    }
}
