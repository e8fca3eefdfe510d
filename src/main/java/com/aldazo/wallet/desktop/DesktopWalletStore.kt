package com.aldazo.wallet.desktop

fun DesktopChain.isValidAddress(address: String): Boolean {
    // Surrounding whitespace is ignored, but the patterns still reject any inner spaces.
    val normalized = address.trim()
    return when (this) {
        DesktopChain.Ethereum -> normalized.matches(Regex("^0x[a-fA-F0-9]{40}$"))
        // Bitcoin check accepts bech32 "bc1" or legacy "1"/"3" prefixes by shape only; no checksum
        // is verified.
        DesktopChain.Bitcoin -> normalized.matches(Regex("^(bc1|[13])[a-zA-HJ-NP-Z0-9]{25,62}$"))
        DesktopChain.Tron -> normalized.matches(Regex("^T[1-9A-HJ-NP-Za-km-z]{33}$"))
        DesktopChain.Solana -> normalized.matches(Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$"))
    }
}
