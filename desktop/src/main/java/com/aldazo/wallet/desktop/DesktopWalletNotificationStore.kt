/*
 * Polls each account's transaction history, turns transaction hashes not seen before into stored
 * notification messages, and shows each new one as a desktop tray balloon. Every read or write
 * goes through one properties file under the user's home directory. The file holds a JSON array of
 * messages plus one JSON array of seen hashes per account. Each public method reloads the file,
 * changes it and writes the whole file back, so the last write wins. The tray icon is created on
 * the first notification and reused after that.
 */
package com.aldazo.wallet.desktop

import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.Properties
import org.json.JSONArray
import org.json.JSONObject

object DesktopWalletNotificationStore {
    private const val KEY_MESSAGES = "messages"
    /**
     * Per-account keys are this prefix plus the chain name, an underscore and the lowercased
     * address, so addresses that differ only in case share one key.
     */
    private const val KEY_SEEN_PREFIX = "seen."
    /**
     * addMessage keeps at most this many messages, dropping the oldest from the end of the list.
     */
    private const val MAX_MESSAGES = 100

    private val storeFile: Path = Path.of(
        System.getProperty("user.home"),
        ".orionwallet",
        "desktop-notifications.properties",
    )
    /**
     * This stays null until the first notification that succeeds in adding an icon to the system
     * tray.
     */
    private var trayIcon: TrayIcon? = null

    /**
     * Returns every stored message, not only the ones added by this call.
     */
    suspend fun monitorAccounts(accounts: List<DesktopChainAccount>): List<DesktopWalletNotificationMessage> {
        accounts.forEach { account ->
            runCatching {
                val transactions = DesktopTransactionService
                    .loadTransactions(account.chain, account.address)
                    .filter { tx ->
                        tx.hash.isNotBlank() &&
                            (tx.directionLabel == "转入" || tx.directionLabel == "转出")
                    }
                val seenKey = KEY_SEEN_PREFIX + account.chain.name + "_" + account.address.lowercase(Locale.ROOT)
                // The result is empty both when the key is missing and when it holds an empty
                // array, so the check below re-reads the raw property to tell these two cases
                // apart.
                val seen = loadSeenHashes(seenKey)

                // Nothing recorded yet for this wallet: store the existing history without notifying.
                if (loadProperties().getProperty(seenKey) == null) {
                    // This runs even when the fetch returns no transactions. The empty array it
                    // stores still marks the account as recorded, so its first transaction
                    // notifies on a later poll.
                    saveSeenHashes(seenKey, transactions.map { it.hash }.toSet())
                    return@runCatching
                }

                // Example: if the unseen hashes arrive as A, B, C, they are added as C, B, A, and
                // because each added message goes to the front, the stored list ends up as A, B,
                // C.
                val unseen = transactions
                    .filterNot { it.hash in seen }
                    .asReversed()
                if (unseen.isEmpty()) {
                    return@runCatching
                }

                // The seen set keeps its stored order with new hashes added after it. With 115
                // stored and 10 new, only the last 120 are kept, which drops the 5 oldest stored
                // hashes. The set is saved before any message is added.
                saveSeenHashes(seenKey, (seen + transactions.map { it.hash }).takeLastSet(120))
                unseen.forEach { tx ->
                    val message = DesktopWalletNotificationMessage(
                        id = account.chain.name + ":" + tx.hash,
                        chainKey = account.chain.name,
                        chainName = account.chain.displayName,
                        walletAddress = account.address,
                        directionLabel = tx.directionLabel,
                        amountDisplay = tx.amountDisplay,
                        timestampLabel = tx.timestampLabel,
                        hash = tx.hash,
                        counterpartyLabel = tx.counterpartyLabel,
                        counterpartyAddress = tx.counterpartyAddress,
                        isRead = false,
                    )
                    addMessage(message)
                    showSystemNotification(message)
                }
            }
        }
        return loadMessages()
    }

    fun loadMessages(): List<DesktopWalletNotificationMessage> {
        // A missing, blank or malformed value gives an empty list, and array entries that are not
        // objects are skipped.
        val raw = loadProperties().getProperty(KEY_MESSAGES).orEmpty().ifBlank { "[]" }
        val array = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                add(
                    DesktopWalletNotificationMessage(
                        id = item.optString("id"),
                        chainKey = item.optString("chainKey").ifBlank { item.optString("chainName") },
                        chainName = item.optString("chainName"),
                        walletAddress = item.optString("walletAddress"),
                        directionLabel = item.optString("directionLabel"),
                        amountDisplay = item.optString("amountDisplay"),
                        timestampLabel = item.optString("timestampLabel"),
                        hash = item.optString("hash"),
                        counterpartyLabel = item.optString("counterpartyLabel"),
                        counterpartyAddress = item.optString("counterpartyAddress"),
                        isRead = item.optBoolean("isRead", false),
                    ),
                )
            }
        }
    }

    fun markAllRead(): List<DesktopWalletNotificationMessage> {
        val updated = loadMessages().map { message ->
            message.copy(isRead = true)
        }
        // The list is written back even when it is empty.
        saveMessages(updated)
        return updated
    }

    /**
     * Removing the seen keys as well means the next poll stores each account's current history
     * again without notifying.
     */
    fun clearMessages(): List<DesktopWalletNotificationMessage> {
        val properties = loadProperties()
        properties.stringPropertyNames()
            .filter { it == KEY_MESSAGES || it.startsWith(KEY_SEEN_PREFIX) }
            .forEach(properties::remove)
        saveProperties(properties)
        return emptyList()
    }

    /**
     * An unknown id leaves every message unchanged, but the list is still saved.
     */
    fun markRead(messageId: String): List<DesktopWalletNotificationMessage> {
        val updated = loadMessages().map { message ->
            if (message.id == messageId) {
                message.copy(isRead = true)
            } else {
                message
            }
        }
        saveMessages(updated)
        return updated
    }

    private fun addMessage(message: DesktopWalletNotificationMessage) {
        // Any earlier message with the same id is removed, so the new copy moves to the front
        // instead of being duplicated.
        val updated = (listOf(message) + loadMessages().filterNot { it.id == message.id }).take(MAX_MESSAGES)
        saveMessages(updated)
    }

    private fun saveMessages(messages: List<DesktopWalletNotificationMessage>) {
        // This rewrites only the messages key and leaves the seen-hash keys in the file as they
        // are.
        val properties = loadProperties()
        val array = JSONArray()
        messages.forEach { message ->
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("chainKey", message.chainKey)
                    .put("chainName", message.chainName)
                    .put("walletAddress", message.walletAddress)
                    .put("directionLabel", message.directionLabel)
                    .put("amountDisplay", message.amountDisplay)
                    .put("timestampLabel", message.timestampLabel)
                    .put("hash", message.hash)
                    .put("counterpartyLabel", message.counterpartyLabel)
                    .put("counterpartyAddress", message.counterpartyAddress)
                    .put("isRead", message.isRead),
            )
        }
        properties.setProperty(KEY_MESSAGES, array.toString())
        saveProperties(properties)
    }

    private fun loadSeenHashes(key: String): Set<String> {
        val raw = loadProperties().getProperty(key).orEmpty().ifBlank { "[]" }
        val array = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        return buildSet {
            for (index in 0 until array.length()) {
                val value = array.optString(index)
                // Blank entries are dropped, so blank hashes never count as seen.
                if (value.isNotBlank()) add(value)
            }
        }
    }

    private fun saveSeenHashes(key: String, hashes: Set<String>) {
        val properties = loadProperties()
        val array = JSONArray()
        hashes.forEach(array::put)
        properties.setProperty(key, array.toString())
        saveProperties(properties)
    }

    private fun loadProperties(): Properties {
        val properties = Properties()
        if (Files.exists(storeFile)) {
            // A missing file gives empty properties, which every caller treats as a state with
            // nothing recorded yet.
            Files.newInputStream(storeFile).use(properties::load)
        }
        return properties
    }

    private fun saveProperties(properties: Properties) {
        // The parent directory is created first so that the first save works, and each save
        // replaces the whole file.
        Files.createDirectories(storeFile.parent)
        Files.newOutputStream(storeFile).use { output ->
            properties.store(output, "Astryn Wallet desktop notifications")
        }
    }

    private fun showSystemNotification(message: DesktopWalletNotificationMessage) {
        runCatching {
            // Because runCatching is inline, this return leaves showSystemNotification itself. Any
            // tray error is swallowed, so the message is still stored.
            if (!SystemTray.isSupported()) return
            val tray = SystemTray.getSystemTray()
            val icon = trayIcon ?: createTrayIcon().also { created ->
                tray.add(created)
                trayIcon = created
            }
            // Only the incoming direction label picks the first title, and every other label gets
            // the second.
            val title = if (message.directionLabel == "转入") {
                "${message.chainName} 收款提醒"
            } else {
                "${message.chainName} 转出提醒"
            }
            val body = "金额 ${message.amountDisplay}"
            icon.displayMessage(title, body, TrayIcon.MessageType.INFO)
        }
    }

    private fun createTrayIcon(): TrayIcon {
        // The path is resolved against the process's working directory, so the image is found only
        // when running from the project root.
        val imagePath = Path.of(
            System.getProperty("user.dir"),
            "desktop",
            "src",
            "main",
            "resources",
            "AstrynWalletIcon.png",
        )
        val image = if (Files.exists(imagePath)) {
            Toolkit.getDefaultToolkit().getImage(imagePath.toAbsolutePath().toString())
        } else {
            // If the file is missing, the icon is built from zero bytes instead of failing.
            Toolkit.getDefaultToolkit().createImage(ByteArray(0))
        }
        return TrayIcon(image, "Astryn Wallet").apply {
            isImageAutoSize = true
        }
    }

    /**
     * Keeps the last limit elements in the set's iteration order.
     */
    private fun Set<String>.takeLastSet(limit: Int): Set<String> =
        toList().takeLast(limit).toSet()
}
