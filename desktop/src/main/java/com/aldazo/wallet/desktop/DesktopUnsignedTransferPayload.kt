/*
 * Holds chain-specific unsigned transfer data as plain string fields. Each subclass fixes its
 * chain in the base constructor, so callers can read chain without a type check and still match
 * exhaustively on the sealed subtypes.
 */
package com.aldazo.wallet.desktop

sealed class DesktopUnsignedTransferPayload(val chain: DesktopChain) {
    data class EthereumPayload(
        val nonce: String,
        val gasPrice: String,
        val gasLimit: String,
        val chainId: String,
        val value: String,
        val toAddress: String = "",
        val data: String = ""
    ) : DesktopUnsignedTransferPayload(DesktopChain.Ethereum)

    data class SolanaPayload(
        val recentBlockhash: String,
        val lamports: String,
        val feePayer: String,
        val instruction: String
    ) : DesktopUnsignedTransferPayload(DesktopChain.Solana)

    data class TronPayload(
        val txId: String,
        val rawDataHex: String,
        val unsignedTransactionJson: String
    ) : DesktopUnsignedTransferPayload(DesktopChain.Tron)
}
