/*
 * Names which secret an access request targets: the mnemonic or the private keys.
 */
package com.aldazo.wallet.desktop

internal enum class SecretAccessTarget {
    Mnemonic,
    PrivateKeys
}
