/*
 * Derives receive addresses and exportable private keys for Ethereum, Bitcoin, Tron and Solana
 * from one BIP39 mnemonic. Each public entry point joins the words with single spaces, trims the
 * result and rejects it through DesktopWalletUtils.isValidMnemonic before deriving anything. The
 * seed is always generated with an empty passphrase. Ethereum and Tron keys come from web3j BIP32
 * on m/44'/coin'/0'/0/0, and Bitcoin comes from bitcoinj's DeterministicHierarchy on the same path
 * shape. Solana uses the local hardened-only ed25519 HMAC-SHA512 chain on m/44'/501'/0'/0'.
 * Nothing is cached, so every call recomputes the seed from the phrase.
 */
package com.aldazo.wallet.desktop

import java.math.BigInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bitcoinj.core.Base58
import org.bitcoinj.core.ECKey
import org.bitcoinj.core.LegacyAddress
import org.bitcoinj.core.Sha256Hash
import org.bitcoinj.crypto.ChildNumber
import org.bitcoinj.crypto.DeterministicHierarchy
import org.bitcoinj.crypto.HDKeyDerivation
import org.bitcoinj.params.MainNetParams
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.MnemonicUtils
import org.web3j.utils.Numeric

object DesktopMultiChainWalletService {
    /**
     * Returns four accounts in the fixed order Ethereum, Bitcoin, Tron, Solana. Each address
     * helper regenerates the seed itself, so one call runs seed generation four times. An invalid
     * phrase throws IllegalArgumentException before any derivation.
     */
    fun deriveAccounts(mnemonicWords: List<String>): List<DesktopChainAccount> {
        // trim only strips outer whitespace, so blank list entries or inner double spaces are left
        // for isValidMnemonic to judge.
        val cleanMnemonic = mnemonicWords.joinToString(" ").trim()
        require(DesktopWalletUtils.isValidMnemonic(cleanMnemonic)) { "Invalid mnemonic phrase" }

        return listOf(
            DesktopChainAccount(
                chain = DesktopChain.Ethereum,
                address = deriveEthereumAddress(cleanMnemonic),
            ),
            DesktopChainAccount(
                chain = DesktopChain.Bitcoin,
                address = deriveBitcoinAddress(cleanMnemonic),
            ),
            DesktopChainAccount(
                chain = DesktopChain.Tron,
                address = deriveTronAddress(cleanMnemonic),
            ),
            DesktopChainAccount(
                chain = DesktopChain.Solana,
                address = deriveSolanaAddress(cleanMnemonic),
            ),
        )
    }

    fun deriveEthereumCredentials(mnemonicWords: List<String>): Credentials {
        val cleanMnemonic = mnemonicWords.joinToString(" ").trim()
        require(DesktopWalletUtils.isValidMnemonic(cleanMnemonic)) { "Invalid mnemonic phrase" }

        // This is the same m/44'/60'/0'/0/0 key that deriveEthereumAddress uses, so the
        // credentials' address matches the Ethereum account.
        return Credentials.create(deriveSecp256k1KeyPair(cleanMnemonic, COIN_TYPE_ETHEREUM))
    }

    fun deriveTronCredentials(mnemonicWords: List<String>): Credentials {
        val cleanMnemonic = mnemonicWords.joinToString(" ").trim()
        require(DesktopWalletUtils.isValidMnemonic(cleanMnemonic)) { "Invalid mnemonic phrase" }

        // This is the same key behind deriveTronAddress, but Credentials.address is the 0x hex
        // form, not the Base58 Tron address.
        return Credentials.create(deriveSecp256k1KeyPair(cleanMnemonic, COIN_TYPE_TRON))
    }

    /**
     * Returns 64 bytes: the 32-byte ed25519 private seed followed by its 32-byte public key. This
     * is the same layout deriveSolanaPrivateKeyBase58 encodes.
     */
    fun deriveSolanaSecretKey(mnemonicWords: List<String>): ByteArray {
        val cleanMnemonic = mnemonicWords.joinToString(" ").trim()
        require(DesktopWalletUtils.isValidMnemonic(cleanMnemonic)) { "Invalid mnemonic phrase" }

        val seed = MnemonicUtils.generateSeed(cleanMnemonic, "")
        val node = deriveSolanaNode(seed)
        // The offset 0 constructor reads 32 bytes, and node.key is always exactly 32 bytes because
        // it is copyOfRange(0, 32).
        val publicKey = Ed25519PrivateKeyParameters(node.key, 0).generatePublicKey().encoded

        return node.key + publicKey
    }

    fun deriveBitcoinKey(mnemonicWords: List<String>): ECKey {
        val cleanMnemonic = mnemonicWords.joinToString(" ").trim()
        require(DesktopWalletUtils.isValidMnemonic(cleanMnemonic)) { "Invalid mnemonic phrase" }

        val seed = MnemonicUtils.generateSeed(cleanMnemonic, "")
        val master = HDKeyDerivation.createMasterPrivateKey(seed)
        val hierarchy = DeterministicHierarchy(master)
        val path = listOf(
            ChildNumber(44, true),
            ChildNumber(COIN_TYPE_BITCOIN, true),
            ChildNumber(0, true),
            ChildNumber(0, false),
            ChildNumber(0, false),
        )

        // Arguments are relative path and create. The path is resolved from the master root,
        // giving m/44'/0'/0'/0/0, the same key used for the Bitcoin address and WIF.
        val derivedKey = hierarchy.get(path, true, true)

        return ECKey.fromPrivate(derivedKey.privKey)
    }

    /**
     * Shares normalisation and validation with derivePrivateKeys and returns the normalised phrase
     * itself.
     */
    fun deriveMnemonicPhrase(mnemonicWords: List<String>): String =
        mnemonicWords.joinToString(" ").trim().also {
            require(DesktopWalletUtils.isValidMnemonic(it)) { "Invalid mnemonic phrase" }
        }

    fun derivePrivateKeys(mnemonicWords: List<String>): List<DesktopChainPrivateKey> {
        val cleanMnemonic = deriveMnemonicPhrase(mnemonicWords)

        // Keeps the same chain order as deriveAccounts, so index i here pairs with index i there.
        return listOf(
            DesktopChainPrivateKey(
                chain = DesktopChain.Ethereum,
                formatLabel = "HEX",
                value = deriveHexPrivateKey(cleanMnemonic, COIN_TYPE_ETHEREUM, withPrefix = true),
            ),
            DesktopChainPrivateKey(
                chain = DesktopChain.Bitcoin,
                formatLabel = "WIF",
                value = deriveBitcoinPrivateKeyWif(cleanMnemonic),
            ),
            DesktopChainPrivateKey(
                chain = DesktopChain.Tron,
                formatLabel = "HEX",
                value = deriveHexPrivateKey(cleanMnemonic, COIN_TYPE_TRON, withPrefix = true),
            ),
            DesktopChainPrivateKey(
                chain = DesktopChain.Solana,
                formatLabel = "Base58",
                value = deriveSolanaPrivateKeyBase58(cleanMnemonic),
            ),
        )
    }

    private fun deriveEthereumAddress(mnemonic: String): String {
        val keyPair = deriveSecp256k1KeyPair(mnemonic, COIN_TYPE_ETHEREUM)
        return Credentials.create(keyPair).address
    }

    private fun deriveBitcoinAddress(mnemonic: String): String {
        val seed = MnemonicUtils.generateSeed(mnemonic, "")
        val master = HDKeyDerivation.createMasterPrivateKey(seed)
        val hierarchy = DeterministicHierarchy(master)
        val path = listOf(
            ChildNumber(44, true),
            ChildNumber(COIN_TYPE_BITCOIN, true),
            ChildNumber(0, true),
            ChildNumber(0, false),
            ChildNumber(0, false),
        )

        val derivedKey = hierarchy.get(path, true, true)
        val eckey = ECKey.fromPrivate(derivedKey.privKey)
        // This is a mainnet P2PKH address. bitcoinj's ECKey.fromPrivate(BigInteger) yields a
        // compressed public key, so the hash covers the 33-byte form.
        return LegacyAddress.fromKey(MainNetParams.get(), eckey).toString()
    }

    // Tron address: 0x41 prefix + last 20 bytes of the Keccak-256 hash of the public key, Base58Check-encoded
    private fun deriveTronAddress(mnemonic: String): String {
        val keyPair = deriveSecp256k1KeyPair(mnemonic, COIN_TYPE_TRON)
        // publicKey is the 64-byte X||Y point without the 0x04 prefix. Padding restores leading
        // zero bytes that BigInteger drops, so the hash input is always 64 bytes.
        val publicBytes = Numeric.toBytesPadded(keyPair.publicKey, 64)
        val hashed = Hash.sha3(publicBytes)
        // The 21-byte payload is 0x41 plus a 20-byte hash tail. Base58Check adds 4 checksum bytes,
        // making 25 bytes before encoding.
        val payload = byteArrayOf(0x41.toByte()) + hashed.copyOfRange(hashed.size - 20, hashed.size)
        return base58CheckEncode(payload)
    }

    private fun deriveHexPrivateKey(mnemonic: String, coinType: Int, withPrefix: Boolean): String {
        val keyPair = deriveSecp256k1KeyPair(mnemonic, coinType)
        // Pads to 64 hex characters, so a key whose value is 0x1f becomes 62 zeros followed by
        // "1f" instead of a short string.
        val privateKeyHex = Numeric.toHexStringNoPrefixZeroPadded(keyPair.privateKey, 64)
        return if (withPrefix) "0x$privateKeyHex" else privateKeyHex
    }

    private fun deriveSolanaAddress(mnemonic: String): String {
        val seed = MnemonicUtils.generateSeed(mnemonic, "")
        val node = deriveSolanaNode(seed)
        val publicKey = Ed25519PrivateKeyParameters(node.key, 0).generatePublicKey().encoded
        // The Solana address is plain Base58 of the 32-byte public key, with no version byte or
        // checksum.
        return Base58.encode(publicKey)
    }

    private fun deriveBitcoinPrivateKeyWif(mnemonic: String): String {
        val seed = MnemonicUtils.generateSeed(mnemonic, "")
        val master = HDKeyDerivation.createMasterPrivateKey(seed)
        val hierarchy = DeterministicHierarchy(master)
        val path = listOf(
            ChildNumber(44, true),
            ChildNumber(COIN_TYPE_BITCOIN, true),
            ChildNumber(0, true),
            ChildNumber(0, false),
            ChildNumber(0, false),
        )

        val derivedKey = hierarchy.get(path, true, true)
        val eckey = ECKey.fromPrivate(derivedKey.privKey)
        // WIF for mainnet; the compressed flag comes from the key built by fromPrivate.
        return eckey.getPrivateKeyAsWiF(MainNetParams.get())
    }

    private fun deriveSolanaPrivateKeyBase58(mnemonic: String): String {
        val seed = MnemonicUtils.generateSeed(mnemonic, "")
        val node = deriveSolanaNode(seed)
        val publicKey = Ed25519PrivateKeyParameters(node.key, 0).generatePublicKey().encoded
        // Encodes the same 64-byte secret-plus-public layout that deriveSolanaSecretKey returns.
        return Base58.encode(node.key + publicKey)
    }

    // BIP44 path m/44'/coinType'/0'/0/0
    private fun deriveSecp256k1KeyPair(mnemonic: String, coinType: Int): Bip32ECKeyPair {
        val seed = MnemonicUtils.generateSeed(mnemonic, "")
        val masterKeyPair = Bip32ECKeyPair.generateKeyPair(seed)
        // OR with HARDENED_INDEX sets the top bit, so coin 60 becomes 0x8000003C. The last two
        // indices stay non-hardened.
        val path = intArrayOf(HARDENED_PURPOSE, coinType or HARDENED_INDEX, HARDENED_INDEX, 0, 0)
        return Bip32ECKeyPair.deriveKeyPair(masterKeyPair, path)
    }

    // Path m/44'/501'/0'/0'
    private fun deriveSolanaNode(seed: ByteArray): Ed25519Node {
        return deriveEd25519Path(
            seed = seed,
            path = listOf(HARDENED_PURPOSE, COIN_TYPE_SOLANA or HARDENED_INDEX, HARDENED_INDEX, HARDENED_INDEX),
        )
    }

    private fun deriveEd25519Path(seed: ByteArray, path: List<Int>): Ed25519Node {
        // fold starts at the master node and applies the indices left to right, so list order is
        // path order.
        return path.fold(ed25519MasterNode(seed)) { node, childIndex ->
            ed25519Child(node, childIndex)
        }
    }

    private fun ed25519MasterNode(seed: ByteArray): Ed25519Node {
        val mac = Mac.getInstance(HMAC_SHA512)
        // The HMAC key is the fixed text "ed25519 seed". The 64-byte digest splits into a 32-byte
        // private key on the left and a 32-byte chain code on the right.
        mac.init(SecretKeySpec("ed25519 seed".toByteArray(Charsets.UTF_8), HMAC_SHA512))
        val digest = mac.doFinal(seed)
        return Ed25519Node(
            key = digest.copyOfRange(0, 32),
            chainCode = digest.copyOfRange(32, 64),
        )
    }

    private fun ed25519Child(parent: Ed25519Node, index: Int): Ed25519Node {
        // Tests the top bit: index 0 fails here, while Int.MIN_VALUE or any ORed index passes.
        require(index and HARDENED_INDEX != 0) { "Solana derivation only supports hardened children" }

        // 37-byte message laid out as 0x00 || parent key (32 bytes) || index (4 bytes,
        // big-endian).
        val data = ByteArray(1 + parent.key.size + 4)
        data[0] = 0
        System.arraycopy(parent.key, 0, data, 1, parent.key.size)
        // Masking to 32 bits turns the negative hardened Int into its unsigned value.
        // Int.MIN_VALUE becomes 2147483648, written as bytes 80 00 00 00.
        val indexBytes = Numeric.toBytesPadded(BigInteger.valueOf(index.toLong() and 0xffff_ffffL), 4)
        System.arraycopy(indexBytes, 0, data, 1 + parent.key.size, 4)

        val mac = Mac.getInstance(HMAC_SHA512)
        // The parent chain code keys the HMAC, so each child depends on both the parent key and
        // its chain code.
        mac.init(SecretKeySpec(parent.chainCode, HMAC_SHA512))
        val digest = mac.doFinal(data)
        return Ed25519Node(
            key = digest.copyOfRange(0, 32),
            chainCode = digest.copyOfRange(32, 64),
        )
    }

    private fun base58CheckEncode(payload: ByteArray): String {
        // The checksum is the first 4 bytes of double SHA-256 over the payload.
        val checksum = Sha256Hash.hashTwice(payload).copyOfRange(0, 4)
        return Base58.encode(payload + checksum)
    }

    /**
     * Int.MIN_VALUE has only bit 31 set (0x80000000), the BIP32 hardened flag.
     */
    private const val HARDENED_INDEX = Int.MIN_VALUE
    private const val HARDENED_PURPOSE = 44 or HARDENED_INDEX
    private const val COIN_TYPE_ETHEREUM = 60
    private const val COIN_TYPE_BITCOIN = 0
    private const val COIN_TYPE_TRON = 195
    private const val COIN_TYPE_SOLANA = 501

    private const val HMAC_SHA512 = "HmacSHA512"

    /**
     * Holds the 32-byte key and 32-byte chain code from one HMAC-SHA512 digest, passed from each
     * level to the next.
     */
    private data class Ed25519Node(
        val key: ByteArray,
        val chainCode: ByteArray,
    )
}
