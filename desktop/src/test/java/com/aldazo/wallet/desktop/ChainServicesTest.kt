/*
 * Drives the network-facing desktop services against the stub ledger and checks their exact
 * display strings, fees, payloads and version results. Asset, history and fee reads use fixed
 * StubSupport addresses per chain. The payload checks rebuild the encoded words and hashes on
 * their own and compare them. prepareSend ties balance, fee and payload together, the launch
 * report is found by polling the stub's request log, and the update check runs under ledger edits
 * made through withLedger.
 */
package com.aldazo.wallet.desktop

import com.aldazo.wallet.desktop.StubSupport.BTC_A
import com.aldazo.wallet.desktop.StubSupport.BTC_B
import com.aldazo.wallet.desktop.StubSupport.ETH_A
import com.aldazo.wallet.desktop.StubSupport.ETH_B
import com.aldazo.wallet.desktop.StubSupport.SOL_A
import com.aldazo.wallet.desktop.StubSupport.TRON_A
import com.aldazo.wallet.desktop.StubSupport.TRON_B
import com.aldazo.wallet.desktop.StubSupport.USDT_ETH
import com.aldazo.wallet.desktop.StubSupport.USDT_TRON
import java.math.BigDecimal
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * The services that go over the network, through the stub (stubs/) and its ledger.
 */
class ChainServicesTest {
    /**
     * Reduces each asset to symbol, balance and fiat strings so one list literal can check a whole
     * snapshot.
     */
    private fun assets(snapshot: DesktopAssetSnapshot) = snapshot.assets.map { listOf(it.symbol, it.balanceDisplay, it.fiatValueDisplay) }

    @Test
    fun `asset snapshots of the four chains`() = runBlocking {
        val ethereum = DesktopAssetService.loadSnapshot(StubSupport.watch(DesktopChain.Ethereum, ETH_A))
        // The total is the sum of the asset rows below: 7,500.00 + 150.50 + 20.00 = 7,670.50, with
        // ETH priced at 7,500 / 2.5 = 3,000.
        assertEquals("$7,670.50", ethereum.totalUsdDisplay)
        assertEquals("2.5 ETH", ethereum.nativeBalanceDisplay)
        assertEquals(
            listOf(listOf("ETH", "2.5 ETH", "$7,500.00"), listOf("USDT", "150.5 USDT", "$150.50"), listOf("USDC", "20 USDC", "$20.00")),
            assets(ethereum),
        )
        // The native asset carries an empty contract address and 18 decimals, while USDT carries
        // its contract and 6 decimals.
        assertEquals(listOf("" to 18, USDT_ETH to 6), ethereum.assets.take(2).map { it.contractAddress to it.decimals })
        assertTrue(ethereum.assets.first().isNative)

        val bitcoin = DesktopAssetService.loadSnapshot(StubSupport.watch(DesktopChain.Bitcoin, BTC_A))
        // The implied price is 65.40 / 0.00109 = 60,000 USD per BTC.
        assertEquals(listOf("$65.40", "0.00109 BTC"), listOf(bitcoin.totalUsdDisplay, bitcoin.nativeBalanceDisplay))

        val tron = DesktopAssetService.loadSnapshot(StubSupport.watch(DesktopChain.Tron, TRON_A))
        // 24.10 for TRX plus 75.00 for USDT gives 99.10, which puts TRX at 24.10 / 120.5 = 0.20.
        assertEquals("$99.10", tron.totalUsdDisplay)
        assertEquals(listOf(listOf("TRX", "120.5 TRX", "$24.10"), listOf("USDT", "75 USDT", "$75.00")), assets(tron))
        assertEquals(USDT_TRON to 6, tron.assets[1].contractAddress to tron.assets[1].decimals)

        val solana = DesktopAssetService.loadSnapshot(StubSupport.watch(DesktopChain.Solana, SOL_A))
        assertEquals(listOf("$525.00", "3.5 SOL"), listOf(solana.totalUsdDisplay, solana.nativeBalanceDisplay))

        // An address the ledger does not hold has nothing.
        val empty = DesktopAssetService.loadSnapshot(StubSupport.watch(DesktopChain.Tron, deriveTron()))
        // With no holdings, the total shows as "$0" without cents and the balance as "0 TRX".
        assertEquals(listOf("$0", "0 TRX"), listOf(empty.totalUsdDisplay, empty.nativeBalanceDisplay))
    }

    /**
     * Derives all accounts from eleven "zoo" words plus "wrong" and keeps the Tron address, which
     * serves as an account the ledger does not know.
     */
    private fun deriveTron() = DesktopMultiChainWalletService.deriveAccounts(List(11) { "zoo" } + "wrong").first { it.chain == DesktopChain.Tron }.address

    /**
     * Reduces each history entry to direction label, amount and counterparty, in the order the
     * service returns them.
     */
    private fun history(chain: DesktopChain, address: String) = runBlocking {
        DesktopTransactionService.loadTransactions(chain, address).map { listOf(it.directionLabel, it.amountDisplay, it.counterpartyAddress) }
    }

    @Test
    fun `transaction histories are newest first with direction, amount and counterparty`() {
        assertEquals(
            listOf(listOf("转出", "0.25 ETH", ETH_B), listOf("转入", "150.5 USDT", ETH_B), listOf("转入", "1 ETH", ETH_B)),
            history(DesktopChain.Ethereum, ETH_A),
        )
        assertEquals(
            listOf(listOf("转出", "0.00031 BTC", BTC_B), listOf("转入", "0.0004 BTC", BTC_B), listOf("转入", "0.001 BTC", BTC_B)),
            history(DesktopChain.Bitcoin, BTC_A),
        )
        assertEquals(
            listOf(listOf("转出", "5 TRX", TRON_B), listOf("转入", "75 USDT", TRON_B), listOf("转入", "100 TRX", TRON_B)),
            history(DesktopChain.Tron, TRON_A),
        )
        val solana = runBlocking { DesktopTransactionService.loadTransactions(DesktopChain.Solana, SOL_A) }
        // Solana entries carry a status label, and their direction label is a single fixed value;
        // the hash is reported as the counterparty.
        assertEquals(listOf("Failed", "Confirmed"), solana.map { it.statusLabel })
        assertTrue(solana.all { it.directionLabel == "活动" && it.hash == it.counterpartyAddress })
    }

    @Test
    fun `fee estimates of the four chains`() = runBlocking {
        // The sender defaults to the Tron address even for the other chains, and recipient and
        // contract default to empty.
        suspend fun fee(chain: DesktopChain, recipient: String = "", contract: String = "", sender: String = TRON_A) =
            DesktopSendFeeService.loadEstimatedFee(chain, sender, recipient, contract)
        // This equals 21,000 gas at 20 gwei (21,000 × 2×10¹⁰ wei = 4.2×10¹⁴ wei), the gas figures
        // in the Ethereum payload below.
        assertEquals(BigDecimal("0.00042"), fee(DesktopChain.Ethereum))
        // This equals 100,000 gas at 20 gwei, matching the 0x186a0 gas limit of the token payload
        // below.
        assertEquals(BigDecimal("0.002"), fee(DesktopChain.Ethereum, contract = USDT_ETH))
        assertEquals(BigDecimal("0.000028"), fee(DesktopChain.Bitcoin))
        assertEquals(BigDecimal("0.000005"), fee(DesktopChain.Solana))
        // The free bandwidth covers a transfer to an active account; a new one costs the activation.
        assertEquals(0, fee(DesktopChain.Tron, TRON_B).signum())
        assertEquals(BigDecimal("0.1"), fee(DesktopChain.Tron, deriveTron()))
        assertEquals(BigDecimal("26.9997"), fee(DesktopChain.Tron, TRON_B, USDT_TRON))
    }

    @Test
    fun `unsigned payloads of Ethereum, Tron and Solana`() = runBlocking {
        val native = DesktopUnsignedTransferService.buildPayload(DesktopChain.Ethereum, ETH_A, ETH_B, "0.1")
        assertEquals(
            DesktopUnsignedTransferPayload.EthereumPayload("0x7", "0x4a817c800", "0x5208", "0x1", "0x16345785d8a0000", ETH_B, ""),
            native,
        )
        val token = DesktopUnsignedTransferService.buildPayload(DesktopChain.Ethereum, ETH_A, ETH_B, "1.5", USDT_ETH, 6)
            as DesktopUnsignedTransferPayload.EthereumPayload
        // A token transfer sends no ether and targets the token contract instead of the recipient.
        assertEquals(listOf("0x0", USDT_ETH, "0x186a0"), listOf(token.value, token.toAddress, token.gasLimit))
        // The expected calldata is the ERC-20 transfer selector, then the recipient and the
        // amount, each left-padded to a 32-byte word; 1.5 with 6 decimals is 1,500,000 = 0x16e360.
        assertEquals("0xa9059cbb" + ETH_B.removePrefix("0x").padStart(64, '0') + "16e360".padStart(64, '0'), token.data)

        val tron = DesktopUnsignedTransferService.buildPayload(DesktopChain.Tron, TRON_A, TRON_B, "2")
            as DesktopUnsignedTransferPayload.TronPayload
        // The txId must be the SHA-256 of the raw-data bytes, so the test recomputes it rather
        // than trusting the service's value.
        val digest = MessageDigest.getInstance("SHA-256").digest(org.web3j.utils.Numeric.hexStringToByteArray(tron.rawDataHex))
        assertEquals(org.web3j.utils.Numeric.toHexStringNoPrefix(digest), tron.txId)
        // 2 TRX at 10⁶ sun per TRX gives 2,000,000.
        assertTrue(tron.unsignedTransactionJson.contains("\"amount\":2000000"))
        val trc20 = DesktopUnsignedTransferService.buildPayload(DesktopChain.Tron, TRON_A, TRON_B, "2", USDT_TRON, 6)
            as DesktopUnsignedTransferPayload.TronPayload
        // Base58Check decoding yields the 0x41-prefixed address; dropping that prefix and padding
        // gives the 32-byte ABI word for the recipient.
        val recipientWord = org.web3j.utils.Numeric.toHexStringNoPrefix(org.bitcoinj.core.Base58.decodeChecked(TRON_B)).removePrefix("41").padStart(64, '0')
        // The recipient word must be followed directly by the amount word, 2 × 10⁶ = 0x1e8480.
        assertTrue(trc20.unsignedTransactionJson.contains(recipientWord + "1e8480".padStart(64, '0')))
        // A recipient whose Base58 checksum fails is refused, not sent to the zero address.
        assertFailsWith<IllegalStateException> {
            DesktopUnsignedTransferService.buildPayload(DesktopChain.Tron, TRON_A, TRON_B.dropLast(1) + "d", "2", USDT_TRON, 6)
        }

        assertEquals(
            DesktopUnsignedTransferPayload.SolanaPayload("GZkAEHSnNstu5N8jj8ThCyL5rHBMkXiATYVJT6PvGLyc", "1500000000", SOL_A, "system_transfer"),
            DesktopUnsignedTransferService.buildPayload(DesktopChain.Solana, SOL_A, StubSupport.SOL_B, "1.5"),
        )
        // No unsigned payload is built for Bitcoin, so the service returns null.
        assertNull(DesktopUnsignedTransferService.buildPayload(DesktopChain.Bitcoin, BTC_A, BTC_B, "1"))
    }

    @Test
    fun `prepareSend for a native and a token send, and its balance warnings`() = runBlocking {
        // The stub wallet's Ethereum account is ETH_A with 2.5 ETH, as the sender and balance
        // assertions below show.
        val wallet = StubSupport.wallet()
        val native = DesktopSendPreparationService.prepareSend(DesktopChain.Ethereum, wallet, ETH_B, "0.5")
        assertEquals(
            listOf(ETH_A, "0.5 ETH", "2.5 ETH", "0.00042 ETH", "0.50042 ETH", null, "Ethereum RPC · Blockscout · CoinGecko"),
            listOf(native.senderAddress, native.amountDisplay, native.availableBalanceDisplay, native.estimatedFeeDisplay,
                native.totalDebitDisplay, native.warningMessage, native.sourceLabel),
        )
        // A native send has no separate fee balance, because the fee comes from the same ETH being
        // sent.
        assertEquals(false to null, native.isTokenTransfer to native.networkFeeBalanceDisplay)

        val usdt = DesktopAssetItem("Tether USD", "USDT", "", null, contractAddress = USDT_ETH, decimals = 6)
        val token = DesktopSendPreparationService.prepareSend(DesktopChain.Ethereum, wallet, ETH_B, "10", usdt)
        assertEquals(
            listOf(true, "2.5 ETH", "0.002 ETH", "10 USDT + 0.002 ETH", null),
            listOf(token.isTokenTransfer, token.networkFeeBalanceDisplay, token.estimatedFeeDisplay, token.totalDebitDisplay, token.warningMessage),
        )
        assertTrue((token.unsignedPayload as DesktopUnsignedTransferPayload.EthereumPayload).data.startsWith("0xa9059cbb"))

        // A 3 ETH amount exceeds the balance by itself and gets the message naming ETH.
        assertEquals("ETH 余额不足，无法完成这笔转账。", DesktopSendPreparationService.prepareSend(DesktopChain.Ethereum, wallet, ETH_B, "3").warningMessage)
        // 2.5 ETH equals the balance and fails only once the 0.00042 fee is added, which gets the
        // message without the symbol.
        assertEquals("余额不足，无法完成这笔转账。", DesktopSendPreparationService.prepareSend(DesktopChain.Ethereum, wallet, ETH_B, "2.5").warningMessage)
    }

    @Test
    fun `the launch report reaches the server with the saved language and the device id`() {
        // Counting log lines first limits the search to requests made by this test.
        val before = StubSupport.logLines().size
        DesktopSettingsStore.saveLanguage(DesktopLanguage.Japanese)
        DesktopDevInfoReporter.reportAppLaunch(DesktopSettingsStore.loadLanguage())
        // The report request is not assumed to be logged when reportAppLaunch returns, so the log
        // is polled every 100 ms for up to 10 seconds.
        val deadline = System.currentTimeMillis() + 10_000
        var report: org.json.JSONObject? = null
        while (report == null && System.currentTimeMillis() < deadline) {
            report = StubSupport.loggedSince(before).firstOrNull { it.optString("path") == "/devinfo/api/devinfo" }
            Thread.sleep(100)
        }
        // If the deadline passes with no report, the !! fails the test here.
        val body = report!!.getJSONObject("body")
        // Japanese, saved and then loaded, is sent as the code "ja".
        assertEquals("ja", body.getString("Language"))
        assertEquals(DesktopSettingsStore.getOrCreateDeviceId(), body.getString("DeviceID"))
    }

    @Test
    fun `the update check compares the announced version with this build's`() = runBlocking {
        val update = fetchDesktopVersionUpdate()
        // The stub ledger announces 1.1.0, which counts as newer than this build.
        assertEquals(listOf(true, "1.1.0", "https://reporting.example/download/astryn-wallet-desktop"), listOf(update.hasUpdate, update.latestVersion, update.downloadUrl))
        val older = StubSupport.withLedger({ it.getJSONObject("latest_version").put("version", "0.10.0") }) { runBlocking { fetchDesktopVersionUpdate() } }
        assertEquals(false, older.hasUpdate)
        // "v1.0" counts as the same version, so a leading "v" and a missing patch number do not
        // make it an update.
        val same = StubSupport.withLedger({ it.getJSONObject("latest_version").put("version", "v1.0") }) { runBlocking { fetchDesktopVersionUpdate() } }
        assertEquals(false, same.hasUpdate)
    }
}
