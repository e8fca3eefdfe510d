package com.aldazo.wallet.desktop

// Orders token values by USD value, highest first.
internal class TokenUsdDescendingComparator : Comparator<DesktopAssetService.TokenValue> {
    /**
     * Arguments are swapped (b before a) so larger USD values sort first.
     */
    override fun compare(a: DesktopAssetService.TokenValue, b: DesktopAssetService.TokenValue): Int {
        // Example: usd 50 and 20 put 50 first; equal values return 0.
        return compareValues(b.usd, a.usd)
    }
}
