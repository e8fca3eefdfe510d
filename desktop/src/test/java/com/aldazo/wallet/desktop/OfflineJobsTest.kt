/*
 * Exercises the stores and crypto helpers that run without the network: creating, importing,
 * watching, editing, switching and removing wallets in DesktopWalletStore; deriving addresses and
 * private keys from the known phrase; lock and transfer passwords in DesktopSettingsStore; file
 * encryption in DesktopVaultCrypto; and the display strings of DesktopMarketCoin. Wallet and
 * settings state lives in two properties files under ~/.orionwallet, which are deleted before each
 * test so every test starts with no wallets and no passwords. Store failures surface as
 * RuntimeExceptions whose message is an error code.
 */
package com.aldazo.wallet.desktop

import com.aldazo.wallet.desktop.StubSupport.PHRASE_A
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OfflineJobsTest {
    private val home = Path.of(System.getProperty("user.home"), ".orionwallet")

    @BeforeTest
    fun clean() {
        listOf("desktop-wallets.properties", "desktop-settings.properties").forEach { Files.deleteIfExists(home.resolve(it)) }
    }

    /**
     * Requires the block to throw a RuntimeException and returns its message, so tests compare
     * error codes as plain strings; a block that does not throw fails the test.
     */
    private fun code(block: () -> Unit) = assertFailsWith<RuntimeException> { block() }.message

    @Test
    fun `wallets are created, imported, watched, edited, switched and removed`() {
        // A generated phrase with an empty name gets the default name Wallet 1 and twelve words.
        val created = DesktopWalletStore.createMnemonicWallet(DesktopWalletUtils.generateMnemonic(), "", isImported = false)
        assertEquals("Wallet 1", created.name)
        assertEquals(12, created.mnemonicWords.size)
        // Leaves at least 2 ms before the next wallet is made; the ordering check further down
        // expects the newest wallet first.
        Thread.sleep(2)
        val imported = DesktopWalletStore.createMnemonicWallet(
            DesktopWalletUtils.mnemonicWords("  ABANDON " + PHRASE_A.drop(1).joinToString("  ")), " Main ", isImported = true,
        )
        assertEquals(PHRASE_A, imported.mnemonicWords)
        // The wallet created last becomes the current one.
        assertEquals(imported.id, DesktopWalletStore.loadCurrentWalletId())
        assertEquals("LOCAL_WALLET_DUPLICATE", code { DesktopWalletStore.createMnemonicWallet(PHRASE_A, "", true) })
        // Twelve copies of abandon fail the phrase checksum and give the invalid-mnemonic code,
        // while a blank string yields no words and the required code.
        assertEquals("LOCAL_WALLET_INVALID_MNEMONIC", code { DesktopWalletStore.createMnemonicWallet(List(12) { "abandon" }, "", true) })
        assertEquals("LOCAL_WALLET_MNEMONIC_REQUIRED", code { DesktopWalletStore.createMnemonicWallet(DesktopWalletUtils.mnemonicWords("  "), "", true) })

        Thread.sleep(2)
        // The spaces around the address are trimmed before it is stored, and an empty name becomes
        // Watch Wallet 1.
        val watch = DesktopWalletStore.createWatchWallet(DesktopChain.Tron, " ${StubSupport.TRON_B} ", "")
        assertEquals("Watch Wallet 1", watch.name)
        assertEquals(StubSupport.TRON_B, watch.watchAddress)
        // A Tron address is refused for Ethereum, and the same chain and address counts as a
        // duplicate even under a different name.
        assertEquals("WATCH_WALLET_INVALID_ADDRESS", code { DesktopWalletStore.createWatchWallet(DesktopChain.Ethereum, StubSupport.TRON_B, "") })
        assertEquals("WATCH_WALLET_DUPLICATE", code { DesktopWalletStore.createWatchWallet(DesktopChain.Tron, StubSupport.TRON_B, "x") })
        assertEquals(listOf(watch.id, imported.id, created.id), DesktopWalletStore.loadWallets().map { it.id })

        // Editing can change the chain and the address together; the name is trimmed, and a blank
        // name is refused.
        val edited = DesktopWalletStore.updateWatchWallet(watch.id, DesktopChain.Ethereum, StubSupport.ETH_B, " Cold ")
        assertEquals(edited, DesktopWalletStore.loadWallets().first { it.id == watch.id })
        assertEquals("Cold", edited.name)
        assertEquals("WATCH_WALLET_NAME_REQUIRED", code { DesktopWalletStore.updateWatchWallet(watch.id, DesktopChain.Ethereum, StubSupport.ETH_B, " ") })
        assertEquals("WATCH_WALLET_NOT_FOUND", code { DesktopWalletStore.updateWatchWallet("missing", DesktopChain.Ethereum, StubSupport.ETH_A, "x") })

        DesktopWalletStore.setCurrentWallet(created.id)
        assertEquals(created.id, DesktopWalletStore.loadCurrentWalletId())
        // Removing the current wallet moves the current id to imported, and removing every wallet
        // leaves no current id.
        DesktopWalletStore.removeWallet(created.id)
        assertEquals(listOf(watch.id, imported.id), DesktopWalletStore.loadWallets().map { it.id })
        assertEquals(imported.id, DesktopWalletStore.loadCurrentWalletId())
        DesktopWalletStore.removeWallet(imported.id)
        DesktopWalletStore.removeWallet(watch.id)
        assertEquals(null, DesktopWalletStore.loadCurrentWalletId())
    }

    @Test
    fun `a known phrase derives the four accounts and their private keys`() {
        // Accounts and keys come back in the chain order Ethereum, Bitcoin, Tron, Solana, with the
        // Bitcoin key in WIF and the Solana key in Base58.
        assertEquals(
            listOf(StubSupport.ETH_A, StubSupport.BTC_A, StubSupport.TRON_A, StubSupport.SOL_A),
            DesktopMultiChainWalletService.deriveAccounts(PHRASE_A).map { it.address },
        )
        assertEquals(
            listOf(
                "HEX" to "0x1ab42cc412b618bdea3a599e3c9bae199ebf030895b039e9db1e30dafb12b727",
                "WIF" to "L4p2b9VAf8k5aUahF1JCJUzZkgNEAqLfq8DDdQiyAprQAKSbu8hf",
                "HEX" to "0xb5a4cea271ff424d7c31dc12a3e43e401df7a40d7412a15750f3f0b6b5449a28",
                "Base58" to "27npWoNE4HfmLeQo1TyWcW7NEA28qnsnDK7kcttDQEWrCWnro83HMJ97rMmpvYYZRwDAvG4KRuB7hTBacvwD7bgi",
            ),
            DesktopMultiChainWalletService.derivePrivateKeys(PHRASE_A).map { it.formatLabel to it.value },
        )
        // Derivation throws IllegalArgumentException for a phrase that fails its checksum.
        assertFailsWith<IllegalArgumentException> { DesktopMultiChainWalletService.deriveAccounts(List(12) { "abandon" }) }
    }

    @Test
    fun `lock and transfer passwords are saved, verified and cleared`() {
        assertFalse(DesktopSettingsStore.hasLockPassword())
        // With no lock password saved, even an empty string fails verification.
        assertFalse(DesktopSettingsStore.verifyLockPassword(""))
        // The surrounding spaces are not part of the stored password, so the trimmed text verifies
        // while a prefix of it does not.
        DesktopSettingsStore.saveLockPassword(" open sesame ")
        assertTrue(DesktopSettingsStore.hasLockPassword())
        assertTrue(DesktopSettingsStore.verifyLockPassword("open sesame"))
        assertFalse(DesktopSettingsStore.verifyLockPassword("open"))
        DesktopSettingsStore.clearLockPassword()
        assertFalse(DesktopSettingsStore.verifyLockPassword("open sesame"))

        DesktopSettingsStore.saveTransferPassword("pay-123")
        assertTrue(DesktopSettingsStore.hasTransferPassword())
        assertTrue(DesktopSettingsStore.verifyTransferPassword("pay-123"))
        assertFalse(DesktopSettingsStore.verifyTransferPassword("pay-124"))
        // Transfer and lock passwords are stored apart: saving the transfer password leaves no
        // lock password.
        assertFalse(DesktopSettingsStore.hasLockPassword())
    }

    @Test
    fun `a vault file decrypts with its password only and not once damaged`() {
        val source = Files.createTempFile("notes", ".txt").also { Files.writeString(it, "seed backup") }
        val encrypted = DesktopVaultCrypto.encryptToVault(source, "pw")
        // The new encrypted copy is the first entry that listEncryptedFiles returns.
        assertEquals(encrypted, DesktopVaultCrypto.listEncryptedFiles().first())
        val output = Files.createTempFile("out", ".txt")
        DesktopVaultCrypto.decryptToFile(encrypted, output, "pw")
        assertEquals("seed backup", Files.readString(output))
        assertFails { DesktopVaultCrypto.decryptToFile(encrypted, output, "wrong") }
        val bytes = Files.readAllBytes(encrypted)
        // Flipping the lowest bit of the final byte must make decryption throw even with the right
        // password, so a damaged file is detected instead of yielding altered text.
        bytes[bytes.size - 1] = (bytes.last().toInt() xor 1).toByte()
        Files.write(encrypted, bytes)
        assertFails { DesktopVaultCrypto.decryptToFile(encrypted, output, "pw") }
        assertTrue(DesktopVaultCrypto.delete(encrypted))
        assertFalse(encrypted in DesktopVaultCrypto.listEncryptedFiles())
        listOf(source, output).forEach(Files::delete)
    }

    /**
     * Broader than code: any Exception passes and its message is ignored.
     */
    private fun assertFails(block: () -> Unit) = assertFailsWith<Exception> { block() }

    @Test
    fun `market coin displays`() {
        fun coin(price: Double, change: Double, cap: Long) = DesktopMarketCoin("id", 1, "Coin", "C", price, change, cap)
        // Prices get thousands grouping and two decimals, changes get a sign and are rounded to
        // two decimals, and a cap of a trillion or more uses T: 2.5 × 10^12 shows as $2.50T.
        assertEquals(listOf("$1,234.50", "-1.23%", "$2.50T"), coin(1234.5, -1.234, 2_500_000_000_000).let { listOf(it.priceDisplay, it.changeDisplay, it.marketCapDisplay) })
        // A price below one cent keeps its digits instead of rounding to $0.00, a zero change
        // shows as +0.00%, and 3.4 million shows as $3.40M.
        assertEquals(listOf("$0.00012", "+0.00%", "$3.40M"), coin(0.00012, 0.0, 3_400_000).let { listOf(it.priceDisplay, it.changeDisplay, it.marketCapDisplay) })
        // A zero price shows as $0 with no decimals, and a cap under a thousand gets no suffix.
        assertEquals(listOf("$0", "$999"), coin(0.0, 1.0, 999).let { listOf(it.priceDisplay, it.marketCapDisplay) })
    }
}
