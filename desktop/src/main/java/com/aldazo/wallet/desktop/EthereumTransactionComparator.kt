package com.aldazo.wallet.desktop

import java.util.Comparator

// Orders pairs descending by their first value.
class EthereumTransactionComparator<T> : Comparator<T> {
    /**
     * Elements must be Pair with a Long first value; anything else throws ClassCastException.
     * Swapping arguments gives newest first.
     */
    override fun compare(a: T, b: T): Int {
        val timeStampB = (b as Pair<*, *>).first as Long
        val timeStampA = (a as Pair<*, *>).first as Long
        return compareValues(timeStampB, timeStampA)
    }
}
