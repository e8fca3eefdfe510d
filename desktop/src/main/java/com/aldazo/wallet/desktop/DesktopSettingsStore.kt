/*
 * Persists desktop preferences and secrets in a Java properties file under the user's home folder:
 * display language, a device identifier and two optional password hashes. Each public method
 * re-reads the whole file, changes one key and writes it all back, so nothing is cached and the
 * last writer wins. Passwords are trimmed, then stored as a colon-joined record of scheme tag,
 * iteration count, hex salt and hex PBKDF2-HMAC-SHA256 output. Verification also accepts a bare
 * SHA-256 hex string.
 */
package com.aldazo.wallet.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.Properties
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object DesktopSettingsStore {
    /**
     * Resolved once from the user.home property when the object initialises; saveProperties
     * creates the parent folder on demand.
     */
    private val storeFile: Path = Path.of(System.getProperty("user.home"), ".orionwallet", "desktop-settings.properties")

    fun loadLanguage(): DesktopLanguage {
        val properties = loadProperties()
        val storedLanguage = properties.getProperty(KEY_LANGUAGE).orEmpty().trim()
        // A stored value may be an enum name or a locale code; unmatched values fall back to the
        // system language.
        return DesktopLanguage.fromStoredCode(storedLanguage) ?: defaultSystemLanguage()
    }

    private fun defaultSystemLanguage(): DesktopLanguage {
        // Tries the display-category locale, then the general default, and settles on English when
        // neither language code matches an entry.
        return DesktopLanguage.fromLocale(Locale.getDefault(Locale.Category.DISPLAY))
            ?: DesktopLanguage.fromLocale(Locale.getDefault())
            ?: DesktopLanguage.English
    }

    fun saveLanguage(language: DesktopLanguage) {
        val properties = loadProperties().apply {
            // Stores the enum name rather than the locale code; fromStoredCode reads either form
            // back.
            setProperty(KEY_LANGUAGE, language.name)
        }
        saveProperties(properties)
    }

    fun getOrCreateDeviceId(): String {
        val properties = loadProperties()
        val existing = properties.getProperty(KEY_DEVICE_ID).orEmpty().trim()
        // Whitespace-only values count as absent, so a new UUID replaces them.
        if (existing.isNotBlank()) {
            return existing
        }
        val generatedValue = UUID.randomUUID().toString()
        properties.setProperty(KEY_DEVICE_ID, generatedValue)
        // Persisted before returning so later calls reuse the same identifier.
        saveProperties(properties)
        return generatedValue
    }

    fun hasLockPassword(): Boolean {
        val properties = loadProperties()
        // A key that is present but blank reports false.
        return properties.getProperty(KEY_LOCK_PASSWORD_HASH)?.isNotBlank() == true
    }

    fun saveLockPassword(password: String) {
        val properties = loadProperties().apply {
            // Verification trims too, so " pass " and "pass" are the same password.
            setProperty(KEY_LOCK_PASSWORD_HASH, hashPassword(password.trim()))
        }
        saveProperties(properties)
    }

    fun clearLockPassword() {
        val properties = loadProperties().apply {
            remove(KEY_LOCK_PASSWORD_HASH)
        }
        saveProperties(properties)
    }

    fun verifyLockPassword(password: String): Boolean {
        val properties = loadProperties()
        // No stored hash means no password is set, so verification fails.
        val storedHash = properties.getProperty(KEY_LOCK_PASSWORD_HASH) ?: return false
        return matchesPassword(password.trim(), storedHash)
    }

    fun hasTransferPassword(): Boolean {
        val properties = loadProperties()
        return properties.getProperty(KEY_TRANSFER_PASSWORD_HASH)?.isNotBlank() == true
    }

    fun saveTransferPassword(password: String) {
        val properties = loadProperties().apply {
            setProperty(KEY_TRANSFER_PASSWORD_HASH, hashPassword(password.trim()))
        }
        saveProperties(properties)
    }

    fun verifyTransferPassword(password: String): Boolean {
        val properties = loadProperties()
        val storedHash = properties.getProperty(KEY_TRANSFER_PASSWORD_HASH) ?: return false
        return matchesPassword(password.trim(), storedHash)
    }

    private fun loadProperties(): Properties {
        val properties = Properties()
        // A missing file yields empty properties, so on first run every key reads as absent.
        if (Files.exists(storeFile)) {
            Files.newInputStream(storeFile).use(properties::load)
        }
        return properties
    }

    private fun saveProperties(properties: Properties) {
        Files.createDirectories(storeFile.parent)
        // newOutputStream truncates the file, which is then replaced by this snapshot of all keys.
        Files.newOutputStream(storeFile).use { output ->
            properties.store(output, "Astryn Wallet desktop settings")
        }
    }

    private fun sha256(input: String): String {
        // Gives 64 lowercase hex characters, compared against non-PBKDF2 stored values.
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    private fun hashPassword(password: String): String {
        // A fresh 16-byte salt per save makes the same password hash differently each time.
        val salt = ByteArray(PBKDF2_SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(password, salt, PBKDF2_ITERATIONS, PBKDF2_KEY_BITS)
        // For example pbkdf2-sha256:600000: followed by 32 hex salt characters, a colon and 64 hex
        // hash characters.
        return listOf(PBKDF2_PREFIX, PBKDF2_ITERATIONS.toString(), toHex(salt), toHex(hash)).joinToString(":")
    }

    private fun matchesPassword(password: String, storedHash: String): Boolean {
        val parts = storedHash.split(':')
        // Only a four-part record with the scheme tag takes the PBKDF2 path; anything else is
        // compared as SHA-256 hex.
        if (parts.size == 4 && parts[0] == PBKDF2_PREFIX) {
            // A malformed or non-positive count rejects the password instead of throwing.
            val iterations = parts[1].toIntOrNull()?.takeIf { it > 0 } ?: return false
            val salt = fromHex(parts[2]) ?: return false
            val expected = fromHex(parts[3])?.takeIf { it.isNotEmpty() } ?: return false
            // Key length comes from the stored hash, so a 32-byte hash gives 256 bits and records
            // of other lengths still verify.
            val actual = pbkdf2(password, salt, iterations, expected.size * 8)
            return MessageDigest.isEqual(actual, expected)
        }
        // Compares text byte for byte, so the stored value must be lowercase hex exactly as sha256
        // produces it.
        return MessageDigest.isEqual(
            storedHash.toByteArray(Charsets.UTF_8),
            sha256(password).toByteArray(Charsets.UTF_8)
        )
    }

    private fun pbkdf2(password: String, salt: ByteArray, iterations: Int, keyBits: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, keyBits)
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's copy of the password even when derivation throws.
            spec.clearPassword()
        }
    }

    private fun toHex(bytes: ByteArray): String {
        // Negative bytes still give two digits, for example -1 becomes ff.
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    private fun fromHex(value: String): ByteArray? {
        // Odd lengths or non-hex characters return null, which fails verification.
        if (value.length % 2 != 0 || value.any { Character.digit(it, 16) < 0 }) return null
        return ByteArray(value.length / 2) { i ->
            ((Character.digit(value[i * 2], 16) shl 4) or Character.digit(value[i * 2 + 1], 16)).toByte()
        }
    }

    /**
     * Only new hashes use these values; stored records carry their own iteration count, salt and
     * hash length.
     */
    private const val PBKDF2_PREFIX = "pbkdf2-sha256"
    private const val PBKDF2_ITERATIONS = 600_000
    private const val PBKDF2_SALT_BYTES = 16
    private const val PBKDF2_KEY_BITS = 256

    /**
     * Renaming a key strands values already stored under the old one.
     */
    private const val KEY_LANGUAGE = "language"
    private const val KEY_DEVICE_ID = "device.id"
    private const val KEY_LOCK_PASSWORD_HASH = "lock.password.hash"
    private const val KEY_TRANSFER_PASSWORD_HASH = "transfer.password.hash"
}

private fun DesktopLanguage.Companion.fromStoredCode(code: String): DesktopLanguage? {
    // A case-insensitive name match wins; only then is the lowercased code compared with
    // localeCode.
    DesktopLanguage.entries.firstOrNull { it.name.equals(code, ignoreCase = true) }?.let { return it }
    return DesktopLanguage.entries.firstOrNull { it.localeCode == code.lowercase(Locale.ROOT) }
}

private fun DesktopLanguage.Companion.fromLocale(locale: Locale): DesktopLanguage? {
    // Only the language subtag is compared, so regional variants map to the same entry as the bare
    // language.
    val languageCode = locale.language.lowercase(Locale.ROOT)
    return DesktopLanguage.entries.firstOrNull { it.localeCode == languageCode }
}
