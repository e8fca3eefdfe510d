package com.aldazo.wallet.desktop

import java.util.Comparator

// Orders UTXOs descending by value.
class BitcoinUtxoComparator : Comparator<DesktopTransferSigningService.BitcoinUtxo> {
    /**
     * Comparing b to a puts the largest value first.
     */
    override fun compare(a: DesktopTransferSigningService.BitcoinUtxo, b: DesktopTransferSigningService.BitcoinUtxo): Int {
        return compareValues(b.value, a.value)
    }
}
