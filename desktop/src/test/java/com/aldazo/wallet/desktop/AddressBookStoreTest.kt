/*
 * Exercises the shared address-book store from start to finish: it empties the store, adds two
 * entries, checks their order and trimming, checks that a Bitcoin entry with an Ethereum address
 * is refused, then deletes one entry.
 */
package com.aldazo.wallet.desktop

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class AddressBookStoreTest {
    @Test
    fun `entries are added, a bad address refused, and deleted`() {
        // Earlier runs can leave entries behind, so clearing first keeps the list comparisons
        // exact.
        DesktopAddressBookStore.loadEntries().forEach { DesktopAddressBookStore.deleteEntry(it.id) }
        val friend = DesktopAddressBookStore.addEntry(" Friend ", DesktopChain.Tron, " ${StubSupport.TRON_B} ")
        val shop = DesktopAddressBookStore.addEntry("Shop", DesktopChain.Ethereum, StubSupport.ETH_B)
        assertEquals(listOf(friend, shop), DesktopAddressBookStore.loadEntries())
        assertEquals("Friend" to StubSupport.TRON_B, friend.name to friend.address)
        assertEquals(
            "ADDRESS_BOOK_INVALID_ADDRESS",
            assertFailsWith<IllegalArgumentException> { DesktopAddressBookStore.addEntry("Bad", DesktopChain.Bitcoin, StubSupport.ETH_B) }.message,
        )
        DesktopAddressBookStore.deleteEntry(friend.id)
        assertEquals(listOf(shop), DesktopAddressBookStore.loadEntries())
    }
}
