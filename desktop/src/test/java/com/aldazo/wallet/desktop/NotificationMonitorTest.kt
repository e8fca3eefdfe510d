/*
 * Drives monitorWalletAccounts against the stub ledger. A first pass over the accounts returns
 * nothing, and a transaction added later through StubSupport.withLedger comes back as one unread
 * message per new hash. The messages land in DesktopWalletNotificationStore, which is emptied
 * before every test, so markRead, markAllRead and clearMessages act only on what that test
 * produced.
 */
package com.aldazo.wallet.desktop

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class NotificationMonitorTest {
    /**
     * The Ethereum account derived from a twelve-word phrase other than the stub's known ones; the
     * tests expect its first pass to return nothing.
     */
    private val fresh = DesktopMultiChainWalletService.deriveAccounts(List(11) { "zoo" } + "wrong").first { it.chain == DesktopChain.Ethereum }

    @BeforeTest
    fun clean() {
        DesktopWalletNotificationStore.clearMessages()
    }

    /**
     * Returns a ledger edit that appends one transfer from ETH_B to the given address, worth 3 ×
     * 10^17 wei, which is 0.3 ETH.
     */
    private fun incoming(hash: String, to: String) = { ledger: JSONObject ->
        ledger.getJSONObject("ethereum").getJSONArray("transactions").put(
            JSONObject().put("hash", hash).put("from", StubSupport.ETH_B).put("to", to)
                .put("value", "300000000000000000").put("timestamp", "2026-12-01T00:00:00Z"),
        )
        Unit
    }

    @Test
    fun `the first pass is silent and a later transaction becomes one unread message`() = runBlocking {
        val accounts = listOf(DesktopChainAccount(DesktopChain.Ethereum, StubSupport.ETH_A), fresh)
        assertEquals(emptyList(), monitorWalletAccounts(accounts))
        // A second pass over unchanged history must also stay silent, not only the first.
        assertEquals(emptyList(), monitorWalletAccounts(accounts))
        // withLedger writes the original ledger back after the block, so the added transaction
        // exists only for this pass.
        val messages = StubSupport.withLedger(incoming("0x" + "ab".repeat(32), StubSupport.ETH_A)) { runBlocking { monitorWalletAccounts(accounts) } }
        val message = messages.single()
        // The id joins the chain name and the hash with a colon, the wei value shows as 0.3 ETH,
        // and the message starts unread.
        assertEquals(
            listOf("Ethereum:0x" + "ab".repeat(32), "转入", "0.3 ETH", StubSupport.ETH_B, StubSupport.ETH_A, false),
            listOf(message.id, message.directionLabel, message.amountDisplay, message.counterpartyAddress, message.walletAddress, message.isRead),
        )
    }

    @Test
    fun `an account with no history notifies its first transaction`() = runBlocking {
        assertEquals(emptyList(), monitorWalletAccounts(listOf(fresh)))
        val messages = StubSupport.withLedger(incoming("0x" + "cd".repeat(32), fresh.address)) { runBlocking { monitorWalletAccounts(listOf(fresh)) } }
        assertEquals(listOf("0x" + "cd".repeat(32)), messages.map { it.hash })
    }

    @Test
    fun `messages are marked read one by one or all, and cleared`() = runBlocking {
        monitorWalletAccounts(listOf(fresh))
        val two = StubSupport.withLedger({ ledger ->
            incoming("0x" + "01".repeat(32), fresh.address)(ledger)
            incoming("0x" + "02".repeat(32), fresh.address)(ledger)
        }) { runBlocking { monitorWalletAccounts(listOf(fresh)) } }
        assertEquals(2, two.size)
        // markRead returns the whole list with only the first message flipped to read.
        val afterOne = DesktopWalletNotificationStore.markRead(two.first().id)
        assertEquals(listOf(true, false), afterOne.map { it.isRead })
        assertTrue(DesktopWalletNotificationStore.markAllRead().all { it.isRead })
        // clearMessages returns the now-empty list, and loadMessages confirms nothing is left.
        assertEquals(emptyList(), DesktopWalletNotificationStore.clearMessages())
        assertEquals(emptyList(), DesktopWalletNotificationStore.loadMessages())
    }
}
