/*
 * Keeps the desktop wallet list in a properties file under the user's home directory, and checks
 * watch addresses for each supported chain. Every public operation reloads the file, changes the
 * in-memory Properties, then rewrites the whole file, so no state is held between calls. The file
 * holds a comma-separated ID list, a current-wallet ID, and seven keys per wallet of the form
 * wallet.<id>.<field>. putWallet writes these keys and walletOrNull reads them back, so the two
 * must stay in step with each other and with the suffix list in removeWallet.
 */
package com.aldazo.wallet.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties
import java.util.UUID
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream

fun DesktopChain.isValidAddress(address: String): Boolean {
    val normalized = address.trim()
    return when (this) {
        DesktopChain.Ethereum -> normalized.matches(Regex("^0x[a-fA-F0-9]{40}$"))
        DesktopChain.Bitcoin -> normalized.matches(Regex("^(bc1|[13])[a-zA-HJ-NP-Z0-9]{25,62}$"))
        DesktopChain.Tron -> normalized.matches(Regex("^T[1-9A-HJ-NP-Za-km-z]{33}$"))
        DesktopChain.Solana -> normalized.matches(Regex("^[1-9A-HJ-NP-Za-km-z]{32,44}$"))
    }
}

object DesktopWalletStore {
    private val storeFile = Path.of(
        System.getProperty("user.home"),
        ".orionwallet",
        "desktop-wallets.properties"
    )

    private const val KEY_IDS = "wallet.ids"
    private const val KEY_CURRENT_ID = "current.wallet.id"

    /**
     * IDs that have no stored name are skipped by walletOrNull. The result is ordered by the
     * comparator, not by the stored ID order.
     */
    fun loadWallets(): List<DesktopWalletProfile> {
        val properties = loadProperties()
        val ids = properties.getProperty(KEY_IDS).orEmpty()
            .split(",")
            .map(String::trim)
            .filter { it.isNotBlank() }
        return ids
            .mapNotNull { walletOrNull(properties, it) }
            .sortedWith(CreatedAtDescendingComparator())
    }

    fun loadCurrentWalletId(): String? {
        val properties = loadProperties()
        // A blank stored ID counts as unset. For example, after removeWallet deletes the last
        // wallet it stores a blank ID, the fallback finds no wallets, and the result is null.
        return properties.getProperty(KEY_CURRENT_ID)?.takeIf { it.isNotBlank() }
            ?: loadWallets().firstOrNull()?.id
    }

    fun setCurrentWallet(walletId: String) {
        val properties = loadProperties()
        properties.setProperty(KEY_CURRENT_ID, walletId)
        saveProperties(properties)
    }

    fun createMnemonicWallet(
        words: List<String>,
        name: String,
        isImported: Boolean,
    ): DesktopWalletProfile {
        if (words.isEmpty()) {
            throw IllegalArgumentException("LOCAL_WALLET_MNEMONIC_REQUIRED")
        }
        // Joining the words and normalizing them lets the duplicate check compare whole phrases in
        // one form.
        val normalizedMnemonic = DesktopWalletUtils.normalizeMnemonic(words.joinToString(" "))
        if (!DesktopWalletUtils.isValidMnemonic(normalizedMnemonic)) {
            throw IllegalArgumentException("LOCAL_WALLET_INVALID_MNEMONIC")
        }

        val properties = loadProperties()
        // This list holds only wallets that load, so the rebuilt ID list below drops any stored ID
        // whose name key is missing.
        val existingWallets = loadWallets()
        val duplicate = existingWallets.any { !it.isWatchOnly && DesktopWalletUtils.normalizeMnemonic(it.mnemonicWords.joinToString(" ")) == normalizedMnemonic }
        if (duplicate) {
            throw IllegalArgumentException("LOCAL_WALLET_DUPLICATE")
        }

        val wallet = DesktopWalletProfile(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifBlank { nextWalletName(existingWallets.count { !it.isWatchOnly } + 1) },
            mnemonicWords = DesktopWalletUtils.mnemonicWords(normalizedMnemonic),
            createdAt = System.currentTimeMillis(),
            isImported = isImported,
            isWatchOnly = false,
            watchChain = null,
            watchAddress = null,
        )
        putWallet(properties, wallet)
        // The new ID is appended after the existing IDs, and the new wallet becomes current.
        properties.setProperty(KEY_IDS, (existingWallets.map { it.id } + wallet.id).joinToString(","))
        properties.setProperty(KEY_CURRENT_ID, wallet.id)
        saveProperties(properties)
        DesktopUInfoReporter.reportWalletCreated("")
        return wallet
    }

    fun createWatchWallet(
        chain: DesktopChain,
        address: String,
        name: String,
    ): DesktopWalletProfile {
        val properties = loadProperties()
        val existingWallets = loadWallets()
        val normalizedAddress = address.trim()
        if (!chain.isValidAddress(normalizedAddress)) {
            throw IllegalArgumentException("WATCH_WALLET_INVALID_ADDRESS")
        }
        val duplicate = existingWallets.any {
            // Matching ignores case, so addresses that differ only in letter case on the same
            // chain count as duplicates.
            it.isWatchOnly && it.watchChain == chain && it.watchAddress.equals(normalizedAddress, ignoreCase = true)
        }
        if (duplicate) {
            throw IllegalArgumentException("WATCH_WALLET_DUPLICATE")
        }

        val wallet = DesktopWalletProfile(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifBlank { "Watch Wallet ${existingWallets.count { it.isWatchOnly } + 1}" },
            mnemonicWords = emptyList(),
            createdAt = System.currentTimeMillis(),
            isImported = true,
            isWatchOnly = true,
            watchChain = chain,
            watchAddress = normalizedAddress,
        )
        putWallet(properties, wallet)
        properties.setProperty(KEY_IDS, (existingWallets.map { it.id } + wallet.id).joinToString(","))
        properties.setProperty(KEY_CURRENT_ID, wallet.id)
        saveProperties(properties)
        return wallet
    }

    fun updateWatchWallet(
        walletId: String,
        chain: DesktopChain,
        address: String,
        name: String,
    ): DesktopWalletProfile {
        val normalizedName = name.trim()
        val normalizedAddress = address.trim()
        if (normalizedName.isBlank()) {
            throw IllegalArgumentException("WATCH_WALLET_NAME_REQUIRED")
        }
        if (!chain.isValidAddress(normalizedAddress)) {
            throw IllegalArgumentException("WATCH_WALLET_INVALID_ADDRESS")
        }

        val existingWallets = loadWallets()
        val duplicate = existingWallets.any {
            // The wallet being edited is excluded, so saving it again with its own address does
            // not count as a duplicate.
            it.id != walletId &&
                it.isWatchOnly &&
                it.watchChain == chain &&
                it.watchAddress.equals(normalizedAddress, ignoreCase = true)
        }
        if (duplicate) {
            throw IllegalArgumentException("WATCH_WALLET_DUPLICATE")
        }

        val existing = existingWallets.firstOrNull { it.id == walletId }
            ?: throw IllegalStateException("WATCH_WALLET_NOT_FOUND")
        // Fields not named here keep their loaded values. The ID list and the current wallet are
        // left unchanged.
        val updated = existing.copy(
            name = normalizedName,
            watchChain = chain,
            watchAddress = normalizedAddress,
        )
        val properties = loadProperties()
        putWallet(properties, updated)
        saveProperties(properties)
        return updated
    }

    fun removeWallet(walletId: String) {
        val properties = loadProperties()
        // This filters the raw stored list rather than the loaded wallets, so the stored order is
        // kept.
        val remainingIds = properties.getProperty(KEY_IDS).orEmpty()
            .split(",")
            .map(String::trim)
            .filter { it.isNotBlank() && it != walletId }
        // These suffixes must match the keys that putWallet writes, or stale keys stay in the
        // file.
        listOf(
            "name",
            "mnemonic",
            "createdAt",
            "isImported",
            "isWatchOnly",
            "watchChain",
            "watchAddress",
        ).forEach { suffix ->
            properties.remove("wallet.$walletId.$suffix")
        }
        properties.setProperty(KEY_IDS, remainingIds.joinToString(","))
        if (properties.getProperty(KEY_CURRENT_ID) == walletId) {
            // The next current wallet is the first remaining ID in stored order, which may differ
            // from the first wallet that loadWallets returns.
            properties.setProperty(KEY_CURRENT_ID, remainingIds.firstOrNull().orEmpty())
        }
        saveProperties(properties)
    }

    private fun loadProperties(): Properties {
        val properties = Properties()
        if (storeFile.exists()) {
            // A missing file gives empty Properties, so every reader sees no wallets rather than
            // an error.
            storeFile.inputStream().use(properties::load)
        }
        return properties
    }

    private fun saveProperties(properties: Properties) {
        // The directory and file are restricted before anything is written, so their contents are
        // only written after the owner-only permissions are set.
        Files.createDirectories(storeFile.parent)
        restrictToOwner(storeFile.parent, "rwx------")
        if (!storeFile.exists()) {
            Files.createFile(storeFile)
        }
        restrictToOwner(storeFile, "rw-------")
        storeFile.outputStream().use { output ->
            properties.store(output, "Astryn Wallet desktop wallets")
        }
    }

    private fun restrictToOwner(path: Path, permissions: String) {
        // On file systems without a POSIX attribute view, such as the default on Windows,
        // permissions are left unchanged.
        if (path.fileSystem.supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(permissions))
        }
    }

    private fun walletOrNull(properties: Properties, id: String): DesktopWalletProfile? {
        val name = properties.getProperty("wallet.$id.name")
        val mnemonic = properties.getProperty("wallet.$id.mnemonic").orEmpty()
        // The name key decides whether a wallet exists. A createdAt value that is missing or does
        // not parse becomes 0. A chain name that matches no entry becomes null.
        return name?.let {
            DesktopWalletProfile(
                id = id,
                name = it,
                mnemonicWords = DesktopWalletUtils.mnemonicWords(mnemonic),
                createdAt = properties.getProperty("wallet.$id.createdAt")?.toLongOrNull() ?: 0L,
                isImported = properties.getProperty("wallet.$id.isImported")?.toBoolean() ?: false,
                isWatchOnly = properties.getProperty("wallet.$id.isWatchOnly")?.toBoolean() ?: false,
                watchChain = properties.getProperty("wallet.$id.watchChain")
                    ?.takeIf { it.isNotBlank() }
                    ?.let { chainName -> DesktopChain.entries.firstOrNull { it.name == chainName } },
                watchAddress = properties.getProperty("wallet.$id.watchAddress")?.takeIf { it.isNotBlank() },
            )
        }
    }

    private fun putWallet(properties: Properties, wallet: DesktopWalletProfile) {
        properties.setProperty("wallet.${wallet.id}.name", wallet.name)
        properties.setProperty("wallet.${wallet.id}.mnemonic", wallet.mnemonicWords.joinToString(" ").trim())
        properties.setProperty("wallet.${wallet.id}.createdAt", wallet.createdAt.toString())
        properties.setProperty("wallet.${wallet.id}.isImported", wallet.isImported.toString())
        properties.setProperty("wallet.${wallet.id}.isWatchOnly", wallet.isWatchOnly.toString())
        // A null chain or address is stored as blank, and walletOrNull reads blank back as null.
        properties.setProperty("wallet.${wallet.id}.watchChain", wallet.watchChain?.name.orEmpty())
        properties.setProperty("wallet.${wallet.id}.watchAddress", wallet.watchAddress.orEmpty())
    }

    private fun nextWalletName(index: Int): String {
        return "Wallet $index"
    }
}
