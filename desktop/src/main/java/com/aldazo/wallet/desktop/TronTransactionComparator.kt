package com.aldazo.wallet.desktop

import java.util.Comparator

// Orders pairs descending by their first value.
class TronTransactionComparator<T> : Comparator<T> {
    /**
     * Elements must be Pair with a Long first value, else ClassCastException; b before a sorts
     * descending.
     */
    override fun compare(a: T, b: T): Int {
        val timestampB = (b as Pair<*, *>).first as Long
        val timestampA = (a as Pair<*, *>).first as Long
        return compareValues(timestampB, timestampA)
    }
}
