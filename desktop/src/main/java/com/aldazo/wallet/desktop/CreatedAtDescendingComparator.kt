/*
 * Sorts wallet profiles newest first by swapping the operands, so a larger createdAt comes
 * earlier.
 */
package com.aldazo.wallet.desktop

import java.util.Comparator

class CreatedAtDescendingComparator : Comparator<DesktopWalletProfile> {
    override fun compare(a: DesktopWalletProfile, b: DesktopWalletProfile): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
