package com.aldazo.wallet.desktop

import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject

/**
 * The known phrases the stub's ledger (stubs/ledger.json) funds, and access to the stub's state
 * under target/stub, which stubs/start.sh lays out before the tests run.
 */
object StubSupport {
    /**
     * ETH_A, BTC_A, TRON_A and SOL_A are the four accounts derived from PHRASE_A.
     */
    val PHRASE_A = List(11) { "abandon" } + "about"
    val PHRASE_B = "legal winner thank year wave sausage worth useful legal winner thank yellow".split(" ")
    const val ETH_A = "0x9858effd232b4033e47d90003d41ec34ecaeda94"
    const val ETH_B = "0x58a57ed9d8d624cbd12e2c467d34787555bb1b25"
    const val BTC_A = "1LqBGSKuX5yYUonjxT5qGfpUsXKYYWeabA"
    const val BTC_B = "1EBuf21icKTE5m3HWVndKx2bTxvqrWCqV6"
    const val TRON_A = "TUEZSdKsoDHQMeZwihtdoBiN46zxhGWYdH"
    const val TRON_B = "TUJ2YbSDGtCqzRz7quPQidRCMC98jDAPXc"
    const val SOL_A = "HAgk14JpMQLgt6rVgv7cBQFJWFto5Dqxi472uT3DKpqk"
    const val SOL_B = "BLeUXTx9thHGT7VJUtF9vHEmfMDgW1nnKZ9UVer2CoLX"
    const val USDT_ETH = "0xdac17f958d2ee523a2206206994597c13d831ec7"
    const val USDT_TRON = "TR7NHqjeKQxGTCi8q8ZY4pL8otSzgjLj6t"

    /**
     * A relative path, so the tests must run from the directory where the stub is laid out.
     */
    private val state: Path = Path.of("target", "stub")

    fun wallet(words: List<String> = PHRASE_A) = DesktopWalletProfile(
        id = "test", name = "Test", mnemonicWords = words, createdAt = 0L,
        isImported = true, isWatchOnly = false, watchChain = null, watchAddress = null,
    )

    /**
     * A watch profile has no mnemonic words.
     */
    fun watch(chain: DesktopChain, address: String) = wallet(emptyList()).copy(isWatchOnly = true, watchChain = chain, watchAddress = address)

    /** The entries that the stub appended to its log since [from] lines. */
    fun loggedSince(from: Int): List<JSONObject> = logLines().drop(from).map(::JSONObject)

    /**
     * Blank lines are dropped so the counts match the offsets that loggedSince takes.
     */
    fun logLines(): List<String> = Files.readAllLines(state.resolve("requests.log")).filter { it.isNotBlank() }

    /** Runs [block] with the stub's ledger changed by [edit], and puts the ledger back after. */
    fun <T> withLedger(edit: (JSONObject) -> Unit, block: () -> T): T {
        val file = state.resolve("ledger.json")
        // The original text is restored as it was read, not re-serialised, and this happens even
        // if block throws.
        val original = Files.readString(file)
        Files.writeString(file, JSONObject(original).also(edit).toString())
        try {
            return block()
        } finally {
            Files.writeString(file, original)
        }
    }
}
