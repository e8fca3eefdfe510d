package com.aldazo.wallet.desktop

import java.util.Comparator

// Orders pairs descending by their first value.
class EthereumTransactionComparator : Comparator<Pair<Long, DesktopTransactionRecord>> {
    /**
     * The first value is the timestamp; swapping arguments gives newest first.
     */
    override fun compare(a: Pair<Long, DesktopTransactionRecord>, b: Pair<Long, DesktopTransactionRecord>): Int {
        return compareValues(b.first, a.first)
    }
}
