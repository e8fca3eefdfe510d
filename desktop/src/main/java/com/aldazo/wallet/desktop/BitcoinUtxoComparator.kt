package com.aldazo.wallet.desktop

import java.util.Comparator

// Orders UTXOs descending by value.
class BitcoinUtxoComparator<T> : Comparator<T> {
    /**
     * Non-BitcoinUtxo elements throw ClassCastException; comparing b to a puts the largest value
     * first.
     */
    override fun compare(a: T, b: T): Int {
        val valueB = (b as DesktopTransferSigningService.BitcoinUtxo).value
        val valueA = (a as DesktopTransferSigningService.BitcoinUtxo).value
        return compareValues(valueB, valueA)
    }
}
