/*
 * Generates, normalizes and validates BIP-39 mnemonics through web3j's MnemonicUtils; splitting
 * into words and validating both run the input through normalizeMnemonic first.
 */
package com.aldazo.wallet.desktop

import java.security.SecureRandom
import org.web3j.crypto.MnemonicUtils

object DesktopWalletUtils {
    fun generateMnemonic(): List<String> {
        // 16 bytes (128 bits) of entropy give a 12-word mnemonic.
        val entropy = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return MnemonicUtils.generateMnemonic(entropy).split(" ")
    }

    fun normalizeMnemonic(input: String): String {
        // For example, "  Abandon\tABOUT " becomes "abandon about".
        return input
            .trim()
            .lowercase()
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .joinToString(" ")
    }

    fun mnemonicWords(input: String): List<String> = normalizeMnemonic(input).split(" ").filter { it.isNotBlank() }

    fun isValidMnemonic(input: String): Boolean {
        val normalized = normalizeMnemonic(input)
        if (normalized.isBlank()) return false
        // Any exception thrown during validation counts as invalid instead of propagating.
        return runCatching { MnemonicUtils.validateMnemonic(normalized) }.getOrDefault(false)
    }
}
