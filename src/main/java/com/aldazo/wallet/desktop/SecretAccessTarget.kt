package com.aldazo.wallet.desktop

/**
 * Which secret material an access request is for.
 */
private enum class SecretAccessTarget {
    Mnemonic,
    PrivateKeys
}
