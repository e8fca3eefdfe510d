/*
 * Turns a DesktopSendPreparation into a signed transaction and broadcasts it. signAndBroadcast
 * picks a sender by chain, and each sender derives its key from the wallet's mnemonic words
 * through DesktopMultiChainWalletService. The sender signs, posts to the chain's service and
 * returns the raw transaction with the hash the service reports. Ethereum, Tron and Solana sign
 * the payload prepared earlier, while Bitcoin builds its own transaction from the address's
 * unspent outputs and a freshly loaded fee. All network work runs on the IO dispatcher, and an
 * exception becomes a failed DesktopSignedTransferResult instead of propagating.
 */
package com.aldazo.wallet.desktop

import java.math.BigDecimal
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.bitcoinj.core.Address
import org.bitcoinj.core.Base58
import org.bitcoinj.core.Coin
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction
import org.bitcoinj.core.TransactionInput
import org.bitcoinj.core.TransactionOutPoint
import org.bitcoinj.core.Utils
import org.bitcoinj.params.MainNetParams
import org.bitcoinj.script.ScriptBuilder
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.Sign
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

/**
 * Signs a prepared send with the wallet's derived keys and broadcasts it to the chain's service.
 */
object DesktopTransferSigningService {
    /**
     * value is in satoshis, as the explorer's UTXO listing gives it.
     */
    data class BitcoinUtxo(val txid: String, val vout: Int, val value: Long)

    /**
     * Failures come back as a result with isSuccess = false and the failure's message.
     */
    suspend fun signAndBroadcast(
        wallet: DesktopWalletProfile,
        chain: DesktopChain,
        preparation: DesktopSendPreparation,
    ): DesktopSignedTransferResult = withContext(Dispatchers.IO) {
        runCatching {
            val payload = preparation.unsignedPayload
            // Each payload cast must match the chain; a mismatch throws and ends as a failed
            // result.
            val (raw, hash) = when (chain) {
                DesktopChain.Ethereum -> sendEthereum(wallet, payload as DesktopUnsignedTransferPayload.EthereumPayload)
                DesktopChain.Tron -> sendTron(wallet, payload as DesktopUnsignedTransferPayload.TronPayload)
                DesktopChain.Solana -> sendSolana(wallet, payload as DesktopUnsignedTransferPayload.SolanaPayload, preparation.recipientAddress)
                // Bitcoin ignores unsignedPayload and reads the amount and recipient from the
                // preparation itself.
                DesktopChain.Bitcoin -> sendBitcoin(wallet, preparation)
            }
            DesktopSignedTransferResult(
                title = "转账已广播",
                summary = "已向 ${preparation.recipientAddress} 发送 ${preparation.amountDisplay}",
                rawTransactionHex = raw,
                transactionHash = hash,
                isSuccess = true,
            )
        }.getOrElse { error ->
            DesktopSignedTransferResult(
                title = "转账失败",
                summary = error.message ?: "签名或广播失败",
                rawTransactionHex = null,
                transactionHash = null,
                isSuccess = false,
            )
        }
    }

    private fun sendEthereum(
        wallet: DesktopWalletProfile,
        payload: DesktopUnsignedTransferPayload.EthereumPayload,
    ): Pair<String, String> {
        val credentials = DesktopMultiChainWalletService.deriveEthereumCredentials(wallet.mnemonicWords)
        // Nonce, gas price, gas limit and value arrive as hex quantities and are decoded to
        // integers. data passes through as given.
        val transaction = RawTransaction.createTransaction(
            Numeric.decodeQuantity(payload.nonce),
            Numeric.decodeQuantity(payload.gasPrice),
            Numeric.decodeQuantity(payload.gasLimit),
            payload.toAddress,
            Numeric.decodeQuantity(payload.value),
            payload.data,
        )
        // The chain id is decoded from hex and passed to the signer with the credentials. The
        // result is the 0x-prefixed hex of the signed encoding.
        val raw = Numeric.toHexString(TransactionEncoder.signMessage(transaction, Numeric.decodeQuantity(payload.chainId).toLong(), credentials))
        val response = DesktopHttp.postJsonRpc(
            DesktopHttp.EVM_RPC_ENDPOINTS,
            """{"jsonrpc":"2.0","method":"eth_sendRawTransaction","params":[${JSONObject.quote(raw)}],"id":1}""",
        )
        // getString throws if the node answers without a result, which ends as a failed transfer.
        return raw to response.getString("result")
    }

    private fun sendTron(
        wallet: DesktopWalletProfile,
        payload: DesktopUnsignedTransferPayload.TronPayload,
    ): Pair<String, String> {
        val keyPair = DesktopMultiChainWalletService.deriveTronCredentials(wallet.mnemonicWords).ecKeyPair
        // The txID is already the SHA-256 of the raw data, so it is signed as it is; TRON keeps the
        // recovery id as 0 or 1 after r and s.
        val signature = Sign.signMessage(Numeric.hexStringToByteArray(payload.txId), keyPair, false)
        // Builds 65 bytes: 32 of r, 32 of s and one recovery byte, so a v of 28 becomes 1.
        val signatureHex = Numeric.toHexStringNoPrefix(signature.r + signature.s + byteArrayOf((signature.v[0] - 27).toByte()))
        // The signature goes into the prepared JSON as a one-element array; the rest of that JSON
        // is sent unchanged.
        val signed = JSONObject(payload.unsignedTransactionJson).put("signature", JSONArray().put(signatureHex))
        val response = JSONObject(DesktopHttp.request("${DesktopHttp.TRON_API_ENDPOINT}/wallet/broadcasttransaction", signed.toString(), mapOf("TRON-PRO-API-KEY" to DesktopHttp.TRON_API_KEY)))
        if (!response.optBoolean("result")) {
            val message = response.optString("message")
            // TronGrid sends its message hex-encoded.
            val decoded = runCatching { String(Numeric.hexStringToByteArray(message)) }.getOrDefault(message)
            // A blank message falls back to the code, then to a fixed text.
            error(decoded.ifBlank { response.optString("code").ifBlank { "TRON 广播失败" } })
        }
        // The raw value returned is the prepared raw data hex. The hash is the reply's txid, or
        // the prepared txId when that is blank.
        return payload.rawDataHex to response.optString("txid").ifBlank { payload.txId }
    }

    private fun sendSolana(
        wallet: DesktopWalletProfile,
        payload: DesktopUnsignedTransferPayload.SolanaPayload,
        recipientAddress: String,
    ): Pair<String, String> {
        val secretKey = DesktopMultiChainWalletService.deriveSolanaSecretKey(wallet.mnemonicWords)
        // A legacy message: one signer, the system program as the only read-only account, and one
        // transfer instruction (index 2, then the lamports as little-endian u64).
        val instructionData = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(2)
            .putLong(payload.lamports.toLong())
            .array()
        // Header bytes 1, 0, 1, 3 mean one required signature, no read-only signed key, one
        // read-only unsigned key and three keys. Then come the fee payer, the recipient and the
        // third key, the 32-byte blockhash, and one instruction. That instruction calls key index
        // 2 with two accounts, 0 and 1, and carries 12 data bytes.
        val message = byteArrayOf(1, 0, 1, 3) +
            Base58.decode(payload.feePayer) +
            Base58.decode(recipientAddress) +
            ByteArray(32) +
            Base58.decode(payload.recentBlockhash) +
            byteArrayOf(1, 2, 2, 0, 1, instructionData.size.toByte()) +
            instructionData
        val signer = Ed25519Signer().apply {
            // The derived secret key is read from offset 0 as the Ed25519 private key.
            init(true, Ed25519PrivateKeyParameters(secretKey, 0))
            update(message, 0, message.size)
        }
        // A signature count of one, then the 64-byte signature, then the signed message.
        val transaction = byteArrayOf(1) + signer.generateSignature() + message
        val encoded = Base64.getEncoder().encodeToString(transaction)
        val response = DesktopHttp.postJsonRpc(
            DesktopHttp.SOL_RPC_ENDPOINTS,
            """{"jsonrpc":"2.0","id":1,"method":"sendTransaction","params":[${JSONObject.quote(encoded)},{"encoding":"base64"}]}""",
        )
        // Returns the whole transaction in hex, along with the signature string that the node
        // gives as result.
        return Utils.HEX.encode(transaction) to response.getString("result")
    }

    /**
     * Spends the largest UTXOs first until they cover the amount and the estimated fee; the rest
     * returns to the sender as change.
     */
    private suspend fun sendBitcoin(wallet: DesktopWalletProfile, preparation: DesktopSendPreparation): Pair<String, String> {
        val params = MainNetParams.get()
        val key = DesktopMultiChainWalletService.deriveBitcoinKey(wallet.mnemonicWords)
        val fromAddress = LegacyAddress.fromKey(params, key)
        // The amount is the number before the first space in amountDisplay, so "0.015 BTC" gives
        // 1,500,000 satoshis. toLong cuts any digits past the eighth decimal.
        val amount = BigDecimal(preparation.amountDisplay.substringBefore(" ")).movePointRight(8).toLong()
        // The fee is loaded at send time and converted to satoshis the same way.
        val fee = DesktopSendFeeService.loadEstimatedFee(DesktopChain.Bitcoin).movePointRight(8).toLong()
        // Only outputs of the key's legacy address are listed, so funds at any other address are
        // not spent.
        val available = JSONArray(DesktopHttp.request("$BLOCKSTREAM_API/address/$fromAddress/utxo"))
        val utxos = (0 until available.length()).map { index ->
            val item = available.getJSONObject(index)
            BitcoinUtxo(item.getString("txid"), item.getInt("vout"), item.getLong("value"))
        }.sortedWith(BitcoinUtxoComparator())
        val selected = mutableListOf<BitcoinUtxo>()
        for (utxo in utxos) {
            // The sum is checked before each add, so selection stops as soon as it covers the
            // amount plus the fee. Example: amount 50,000 and fee 2,000 with outputs of 40,000,
            // 30,000 and 10,000 picks the first two, a total of 70,000.
            if (selected.sumOf { it.value } >= amount + fee) break
            selected += utxo
        }
        val total = selected.sumOf { it.value }
        // Running out of outputs before the target is reached throws, and the transfer comes back
        // failed.
        if (total < amount + fee) error("BTC 可用余额不足，无法支付金额和网络费。")

        val transaction = Transaction(params)
        transaction.addOutput(Coin.valueOf(amount), Address.fromString(params, preparation.recipientAddress))
        // Change is 18,000 in that example; there is no change output when the inputs match
        // exactly.
        if (total - amount - fee > 0) {
            transaction.addOutput(Coin.valueOf(total - amount - fee), fromAddress)
        }
        // Inputs start with empty scripts, which the loop below fills in.
        selected.forEach { utxo ->
            transaction.addInput(TransactionInput(params, transaction, ByteArray(0), TransactionOutPoint(params, utxo.vout.toLong(), Sha256Hash.wrap(utxo.txid))))
        }
        // Every input is added before any is signed, since a SIGHASH_ALL signature covers them all.
        val scriptPubKey = ScriptBuilder.createOutputScript(fromAddress)
        // Each input is signed against the sender's own output script, since every selected output
        // pays that address.
        selected.indices.forEach { index ->
            val signature = transaction.calculateSignature(index, key, scriptPubKey, Transaction.SigHash.ALL, false)
            transaction.getInput(index.toLong()).scriptSig = ScriptBuilder.createInputScript(signature, key)
        }
        val raw = Utils.HEX.encode(transaction.bitcoinSerialize())
        // The raw hex is posted as plain text, and the reply body, trimmed, is taken as the txid.
        val txid = DesktopHttp.request("$BLOCKSTREAM_API/tx", raw, contentType = "text/plain").trim()
        return raw to txid
    }

    private const val BLOCKSTREAM_API = "https://blockstream.info/api"
}
