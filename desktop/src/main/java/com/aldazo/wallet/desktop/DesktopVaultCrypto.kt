/*
 * Encrypts files into a per-user vault directory with AES-GCM under a password-derived key, and
 * decrypts them back. It also reads an older format whose key comes from PBKDF2. On the encrypt
 * path, encryptToVault reads the source and encryptBytes derives an scrypt key from a fresh salt
 * and IV, then prepends a header recording the parameters. On the decrypt path, decryptToFile
 * calls parsePayload, which picks the format by its magic prefix, and decryptBytes then derives
 * the matching key. No state is shared between calls apart from the fixed vault path.
 */
package com.aldazo.wallet.desktop

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.path.name
import org.bouncycastle.crypto.generators.SCrypt

/**
 * Password-encrypted vault entries for sensitive desktop files.
 */
object DesktopVaultCrypto {
    /**
     * Both magic prefixes are 11 ASCII bytes; parsePayload tries the current one first and falls
     * back to this one.
     */
    private val legacyMagic = "ORIONVAULT1".toByteArray(StandardCharsets.US_ASCII)
    private val magic = "ORIONVAULT2".toByteArray(StandardCharsets.US_ASCII)
    private const val VERSION = 2
    private const val KDF_SCRYPT = 1
    private const val SALT_LEN = 16
    private const val IV_LEN = 12
    private const val GCM_TAG_BITS = 128
    private const val KEY_BITS = 256
    private const val SCRYPT_N_LOG2 = 14
    /**
     * 1 shl 14 is 16384; only the exponent 14 is written to the header, so decoding rebuilds N
     * with the same shift.
     */
    private const val SCRYPT_DEFAULT_N = 1 shl SCRYPT_N_LOG2
    private const val SCRYPT_DEFAULT_R = 8
    private const val SCRYPT_DEFAULT_P = 1
    private const val LEGACY_PBKDF2_ITERATIONS = 150_000

    /**
     * Resolved from the user home property when the object is first used; every listing, write and
     * name check goes through this path.
     */
    val vaultDir: Path = Path.of(System.getProperty("user.home"), ".orionwallet", "vault")

    /**
     * Returns an empty list when the directory is absent instead of letting Files.list throw; use
     * closes the stream because Files.list holds an open directory handle.
     */
    fun listEncryptedFiles(): List<Path> {
        if (!Files.exists(vaultDir)) return emptyList()
        return Files.list(vaultDir).use { stream ->
            stream
                .filter { isEncryptedVaultFile(it) }
                .sorted { a, b -> compareNewestFirst(a, b) }
                .toList()
        }
    }

    fun encryptToVault(source: Path, password: String): Path {
        Files.createDirectories(vaultDir)
        // The name is chosen so it does not collide with any entry present at the moment of the
        // existence check.
        val output = nextVaultFile(source.fileName.toString())
        val plainBytes = Files.readAllBytes(source)
        val encrypted = encryptBytes(plainBytes, password)
        Files.write(output, encrypted)
        return output
    }

    /**
     * The GCM step throws when the password is wrong or the data was altered, and that happens
     * before Files.write, so no output is written on failure.
     */
    fun decryptToFile(source: Path, output: Path, password: String) {
        val payload = Files.readAllBytes(source)
        val decrypted = decryptBytes(payload, password)
        Files.write(output, decrypted)
    }

    /**
     * Returns false both when the file did not exist and when deletion threw, so callers cannot
     * tell those cases apart.
     */
    fun delete(file: Path): Boolean {
        return runCatching { Files.deleteIfExists(file) }.getOrDefault(false)
    }

    private fun encryptBytes(plainBytes: ByteArray, password: String): ByteArray {
        val salt = randomBytes(SALT_LEN)
        val iv = randomBytes(IV_LEN)
        val key = deriveScryptKey(password, salt, SCRYPT_DEFAULT_N, SCRYPT_DEFAULT_R, SCRYPT_DEFAULT_P)

        // The GCM result is the ciphertext followed by the 128-bit tag, so it is 16 bytes longer
        // than the plaintext.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, iv))
        val encryptedBytes = cipher.doFinal(plainBytes)

        // Layout: magic, version, kdf, log2(N), r, p, salt length, iv length, salt, iv, ciphertext.
        return ByteArrayOutputStream().use { output ->
            output.write(magic)
            // ByteArrayOutputStream.write(Int) keeps only the low byte, so these values and the
            // two lengths must stay below 256, while r and p get four big-endian bytes. With the
            // 11-byte magic the fixed header is 24 bytes, so the ciphertext starts at offset 24 +
            // 16 + 12 = 52.
            output.write(VERSION)
            output.write(KDF_SCRYPT)
            output.write(SCRYPT_N_LOG2)
            output.write(intBytes(SCRYPT_DEFAULT_R))
            output.write(intBytes(SCRYPT_DEFAULT_P))
            output.write(salt.size)
            output.write(iv.size)
            output.write(salt)
            output.write(iv)
            output.write(encryptedBytes)
            output.toByteArray()
        }
    }

    private fun decryptBytes(payload: ByteArray, password: String): ByteArray {
        val encryptedPayload = parsePayload(payload)
        // The header's own scrypt parameters are used rather than the constants, so files written
        // with smaller settings still decrypt.
        val key = when (encryptedPayload.kdf) {
            Kdf.Scrypt -> deriveScryptKey(
                password,
                encryptedPayload.salt,
                encryptedPayload.scryptN,
                encryptedPayload.scryptR,
                encryptedPayload.scryptP,
            )
            Kdf.LegacyPbkdf2 -> deriveLegacyPbkdf2Key(password, encryptedPayload.salt)
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(GCM_TAG_BITS, encryptedPayload.iv))
        return cipher.doFinal(encryptedPayload.ciphertext)
    }

    private fun parsePayload(payload: ByteArray): EncryptedPayload {
        // The fixed fields after the magic take 13 bytes, so this length test keeps the header
        // reads below inside the array.
        if (payload.size > magic.size + 14 && payload.copyOfRange(0, magic.size).contentEquals(magic)) {
            var cursor = magic.size
            val version = payload[cursor++].toInt() and 0xFF
            val kdfCode = payload[cursor++].toInt() and 0xFF
            val scryptNLog2 = payload[cursor++].toInt() and 0xFF
            val scryptR = readInt(payload, cursor)
            cursor += 4
            val scryptP = readInt(payload, cursor)
            cursor += 4
            val saltLen = payload[cursor++].toInt() and 0xFF
            val ivLen = payload[cursor++].toInt() and 0xFF
            // The salt may be longer than 16 bytes, but the IV must be exactly 12.
            if (version != VERSION || kdfCode != KDF_SCRYPT || saltLen < SALT_LEN || ivLen != IV_LEN) {
                throw IllegalArgumentException("Invalid vault file")
            }
            // Caps the cost parameters at the values this code writes; for example, a log2 of 20
            // or an r of 9 is rejected before any key derivation.
            if (scryptNLog2 !in 1..SCRYPT_N_LOG2
                || scryptR !in 1..SCRYPT_DEFAULT_R
                || scryptP !in 1..SCRYPT_DEFAULT_P
            ) {
                throw IllegalArgumentException("Invalid vault file")
            }
            val minimumLen = cursor + saltLen + ivLen
            // Requires at least one byte of ciphertext after the salt and IV.
            if (payload.size <= minimumLen) throw IllegalArgumentException("Invalid vault file")
            val salt = payload.copyOfRange(cursor, cursor + saltLen)
            cursor += saltLen
            val iv = payload.copyOfRange(cursor, cursor + ivLen)
            cursor += ivLen
            val ciphertext = payload.copyOfRange(cursor, payload.size)
            return EncryptedPayload(
                kdf = Kdf.Scrypt,
                salt = salt,
                iv = iv,
                ciphertext = ciphertext,
                scryptN = 1 shl scryptNLog2,
                scryptR = scryptR,
                scryptP = scryptP,
            )
        }
        // The older layout has no parameter fields: magic, then a 16-byte salt, a 12-byte IV, and
        // the ciphertext.
        if (payload.size > legacyMagic.size + SALT_LEN + IV_LEN
            && payload.copyOfRange(0, legacyMagic.size).contentEquals(legacyMagic)
        ) {
            var cursor = legacyMagic.size
            val salt = payload.copyOfRange(cursor, cursor + SALT_LEN)
            cursor += SALT_LEN
            val iv = payload.copyOfRange(cursor, cursor + IV_LEN)
            cursor += IV_LEN
            val ciphertext = payload.copyOfRange(cursor, payload.size)
            return EncryptedPayload(
                kdf = Kdf.LegacyPbkdf2,
                salt = salt,
                iv = iv,
                ciphertext = ciphertext,
            )
        }
        throw IllegalStateException("Invalid vault file")
    }

    /**
     * Path separators and the characters : * ? " < > | become underscores. For a:b.txt the first
     * candidate is a_b.txt plus the vault suffix, then a_b.txt-1 plus the suffix, counting up
     * until no file exists.
     */
    private fun nextVaultFile(sourceFileName: String): Path {
        val base = sourceFileName.ifBlank { "file" }
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
        var candidate = vaultDir.resolve("$base.orionvault")
        var index = 1
        while (Files.exists(candidate)) {
            candidate = vaultDir.resolve("$base-$index.orionvault")
            index++
        }
        return candidate
    }

    private fun deriveScryptKey(password: String, salt: ByteArray, n: Int, r: Int, p: Int): SecretKeySpec {
        val passwordBytes = password.toByteArray(StandardCharsets.UTF_8)
        // KEY_BITS / 8 gives a 32-byte key, which makes this AES-256.
        val keyBytes = SCrypt.generate(passwordBytes, salt, n, r, p, KEY_BITS / 8)
        return SecretKeySpec(keyBytes, "AES")
    }

    private fun deriveLegacyPbkdf2Key(password: String, salt: ByteArray): SecretKeySpec {
        // PBEKeySpec takes the key length in bits, unlike SCrypt.generate, which takes bytes.
        val spec = PBEKeySpec(password.toCharArray(), salt, LEGACY_PBKDF2_ITERATIONS, KEY_BITS)
        val keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }

    /**
     * Each call draws fresh random bytes, so every encryption gets its own salt and IV.
     */
    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also {
        SecureRandom().nextBytes(it)
    }

    private fun intBytes(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array()

    /**
     * Reads four bytes big-endian, matching the order intBytes writes.
     */
    private fun readInt(bytes: ByteArray, offset: Int): Int = ByteBuffer.wrap(bytes, offset, 4).int

    private fun isEncryptedVaultFile(path: Path): Boolean =
        Files.isRegularFile(path) && path.name.endsWith(".orionvault")

    /**
     * Comparing b to a reverses the natural order, so the most recently modified file sorts first.
     */
    private fun compareNewestFirst(a: Path, b: Path): Int {
        val aTime = Files.getLastModifiedTime(a)
        val bTime = Files.getLastModifiedTime(b)
        return bTime.compareTo(aTime)
    }

    /**
     * The scrypt fields default to the current constants; the legacy branch leaves them at those
     * defaults, and decryptBytes does not read them for PBKDF2.
     */
    private data class EncryptedPayload(
        val kdf: Kdf,
        val salt: ByteArray,
        val iv: ByteArray,
        val ciphertext: ByteArray,
        val scryptN: Int = SCRYPT_DEFAULT_N,
        val scryptR: Int = SCRYPT_DEFAULT_R,
        val scryptP: Int = SCRYPT_DEFAULT_P,
    )

    private enum class Kdf {
        Scrypt,
        LegacyPbkdf2,
    }
}
