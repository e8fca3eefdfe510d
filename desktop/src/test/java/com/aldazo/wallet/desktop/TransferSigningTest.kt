/*
 * Builds a send on each chain from the known phrase with DesktopSendPreparationService and
 * DesktopTransferSigningService, then decodes the raw transaction the stub logged for the
 * broadcast and checks it with other libraries: web3j for Ethereum, bitcoinj for Bitcoin, Bouncy
 * Castle Ed25519 for Solana and secp256k1 key recovery for Tron. Each successful case confirms the
 * sender, the recipient and the amount in the chain's smallest unit, that the sender's key made
 * the signature, and that the reported hash matches the broadcast bytes. The Bitcoin shortfall
 * case checks that nothing is broadcast.
 */
package com.aldazo.wallet.desktop

import com.aldazo.wallet.desktop.StubSupport.BTC_A
import com.aldazo.wallet.desktop.StubSupport.BTC_B
import com.aldazo.wallet.desktop.StubSupport.ETH_A
import com.aldazo.wallet.desktop.StubSupport.ETH_B
import com.aldazo.wallet.desktop.StubSupport.SOL_A
import com.aldazo.wallet.desktop.StubSupport.SOL_B
import com.aldazo.wallet.desktop.StubSupport.TRON_A
import com.aldazo.wallet.desktop.StubSupport.TRON_B
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.bitcoinj.core.Base58
import org.bitcoinj.core.ECKey
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.core.Transaction
import org.bitcoinj.params.MainNetParams
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.crypto.SignedRawTransaction
import org.web3j.crypto.TransactionDecoder
import org.web3j.utils.Numeric

/**
 * A send prepared and signed from the known phrase, then checked as the stub received it.
 */
class TransferSigningTest {
    /**
     * A wallet that is not watch-only and holds PHRASE_A, so the addresses derived from it are the
     * _A constants.
     */
    private val wallet = StubSupport.wallet()

    /**
     * Counts the log lines first so only this send's entries are searched, then takes the last one
     * of kind broadcast; it is null when the stub received no broadcast.
     */
    private fun send(chain: DesktopChain, recipient: String, amount: String): Pair<DesktopSignedTransferResult, JSONObject?> = runBlocking {
        val before = StubSupport.logLines().size
        val preparation = DesktopSendPreparationService.prepareSend(chain, wallet, recipient, amount)
        val result = DesktopTransferSigningService.signAndBroadcast(wallet, chain, preparation)
        result to StubSupport.loggedSince(before).lastOrNull { it.optString("kind") == "broadcast" }
    }

    @Test
    fun `ethereum send is a legacy transaction signed by the sender`() {
        val (result, broadcast) = send(DesktopChain.Ethereum, ETH_B, "0.1")
        assertTrue(result.isSuccess, result.summary)
        val raw = broadcast!!.getString("body")
        val decoded = TransactionDecoder.decode(raw) as SignedRawTransaction
        // 0.1 ETH is 10^17 wei, and from is recovered from the signature, so matching ETH_A shows
        // the sender's key signed it.
        assertEquals(listOf(ETH_A, ETH_B, BigInteger.TEN.pow(17)), listOf(decoded.from, decoded.to, decoded.value))
        assertEquals(1L, decoded.chainId)
        // Hash.sha3 is Keccak-256, the hash Ethereum takes over the raw signed transaction.
        assertEquals(Hash.sha3(raw), result.transactionHash)
    }

    @Test
    fun `bitcoin send spends the largest utxo, pays the recipient and returns the change`() {
        val params = MainNetParams.get()
        val (result, broadcast) = send(DesktopChain.Bitcoin, BTC_B, "0.0006")
        assertTrue(result.isSuccess, result.summary)
        val transaction = Transaction(params, Numeric.hexStringToByteArray(broadcast!!.getString("body")))
        assertEquals(transaction.txId.toString(), result.transactionHash)
        assertEquals("d191c8c5de3826c610f0c6ae8b7ff920478809ac1c10b36d65f3a30bb60f492b:1", transaction.inputs.single().outpoint.toString())
        // 0.0006 BTC is 60,000 satoshis to BTC_B; the second output returns 6,200 satoshis to
        // BTC_A as change.
        assertEquals(
            listOf(BTC_B to 60_000L, BTC_A to 6_200L),
            transaction.outputs.map { it.scriptPubKey.getToAddress(params).toString() to it.value.value },
        )
        val input = transaction.inputs.single()
        // A pay-to-public-key-hash input script holds the signature and then the public key, so
        // chunk 1 is the key whose address must be BTC_A.
        val key = ECKey.fromPublicOnly(input.scriptSig.chunks[1].data)
        assertEquals(BTC_A, LegacyAddress.fromKey(params, key).toString())
        // correctlySpends throws when the input does not satisfy BTC_A's output script, so no
        // assertion is needed.
        input.scriptSig.correctlySpends(transaction, 0, null, null, org.bitcoinj.script.ScriptBuilder.createOutputScript(LegacyAddress.fromBase58(params, BTC_A)), org.bitcoinj.script.Script.ALL_VERIFY_FLAGS)
    }

    @Test
    fun `bitcoin send fails with a message when the utxos fall short`() {
        // 0.00108 BTC is 108,000 satoshis; the Chinese summary says the available BTC balance
        // cannot pay the amount plus the network fee.
        val (result, broadcast) = send(DesktopChain.Bitcoin, BTC_B, "0.00108")
        assertFalse(result.isSuccess)
        assertEquals("BTC 可用余额不足，无法支付金额和网络费。", result.summary)
        assertEquals(null, broadcast)
    }

    @Test
    fun `solana send is a system transfer signed by the fee payer`() {
        val (result, broadcast) = send(DesktopChain.Solana, SOL_B, "1.25")
        assertTrue(result.isSuccess, result.summary)
        // The wire format starts with a one-byte signature count, then the 64-byte signature, then
        // the message that was signed.
        val raw = Base64.getDecoder().decode(broadcast!!.getString("body"))
        val signature = raw.copyOfRange(1, 65)
        val message = raw.copyOfRange(65, raw.size)
        val verifier = Ed25519Signer().apply {
            init(false, Ed25519PublicKeyParameters(Base58.decode(SOL_A), 0))
            update(message, 0, message.size)
        }
        assertTrue(verifier.verifySignature(signature))
        assertEquals(Base58.encode(signature), result.transactionHash)
        // The message has a 3-byte header and a 1-byte account count before its 32-byte keys; the
        // fee payer sits at 4 to 36, so the key at 36 to 68 is the recipient.
        assertEquals(SOL_B, Base58.encode(message.copyOfRange(36, 68)))
        // System transfer data is a little-endian u32 instruction index 2 and a u64 of lamports:
        // 1.25 SOL is 1,250,000,000.
        val data = ByteBuffer.wrap(message, message.size - 12, 12).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(2 to 1_250_000_000L, data.int to data.long)
    }

    @Test
    fun `tron send carries a signature that recovers the sender`() {
        val (result, broadcast) = send(DesktopChain.Tron, TRON_B, "3")
        assertTrue(result.isSuccess, result.summary)
        val body = broadcast!!.getJSONObject("body")
        val value = body.getJSONObject("raw_data").getJSONArray("contract").getJSONObject(0).getJSONObject("parameter").getJSONObject("value")
        // 3 TRX is 3,000,000 sun.
        assertEquals(listOf(TRON_A, TRON_B, 3_000_000L), listOf(value.getString("owner_address"), value.getString("to_address"), value.getLong("amount")))
        val signature = Numeric.hexStringToByteArray(body.getJSONArray("signature").getString(0))
        // The signature is r, s and a recovery byte of 0 or 1; adding 27 gives the v web3j
        // expects, and recovering against the txID bytes yields the signer's public key.
        val publicKey = Sign.signedMessageHashToKey(
            Numeric.hexStringToByteArray(body.getString("txID")),
            Sign.SignatureData((signature[64] + 27).toByte(), signature.copyOfRange(0, 32), signature.copyOfRange(32, 64)),
        )
        // A Tron address is the byte 0x41 followed by the 20-byte Ethereum-style key hash,
        // Base58-encoded with the first four bytes of a double SHA-256 as its checksum.
        val payload = byteArrayOf(0x41) + Numeric.hexStringToByteArray(Keys.getAddress(publicKey))
        assertEquals(TRON_A, Base58.encode(payload + Sha256Hash.hashTwice(payload).copyOfRange(0, 4)))
        assertEquals(body.getString("txID"), result.transactionHash)
    }
}
