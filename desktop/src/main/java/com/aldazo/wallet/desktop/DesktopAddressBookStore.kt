/*
 * Keeps saved recipients as flat keys in one properties file in a hidden folder under the user's
 * home directory: an ids key holds the comma-joined entry ids, and each id owns a name, a chain
 * and an address key. Every call reads the whole file again, changes the Properties in memory and
 * writes the whole file back, so no state lives between calls. An entry whose chain text matches
 * no DesktopChain name, or that lacks a key, is skipped on load and dropped from the id list on
 * the next add or delete.
 */
package com.aldazo.wallet.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.UUID

data class DesktopAddressBookEntry(
    val id: String,
    val name: String,
    val chain: DesktopChain,
    val address: String,
)

/**
 * Saved recipients in one properties file beside the other stores; every call rereads it.
 */
object DesktopAddressBookStore {
    private const val KEY_IDS = "entry.ids"

    private val storeFile: Path = Path.of(System.getProperty("user.home"), ".orionwallet", "desktop-address-book.properties")

    fun loadEntries(): List<DesktopAddressBookEntry> {
        val properties = loadProperties()
        // Blank pieces are filtered out, so a missing ids key or a trailing comma adds no entry.
        return properties.getProperty(KEY_IDS).orEmpty().split(",").filter { it.isNotBlank() }.mapNotNull { id ->
            val chain = DesktopChain.entries.firstOrNull { it.name == properties.getProperty("entry.$id.chain") }
            val name = properties.getProperty("entry.$id.name")
            val address = properties.getProperty("entry.$id.address")
            if (chain == null || name == null || address == null) null else DesktopAddressBookEntry(id, name, chain, address)
        }
    }

    fun addEntry(name: String, chain: DesktopChain, address: String): DesktopAddressBookEntry {
        val normalizedName = name.trim()
        val normalizedAddress = address.trim()
        // Trimming comes first, so a name of only spaces counts as blank. The thrown messages are
        // codes that errorMessage turns into screen text.
        if (normalizedName.isBlank()) throw IllegalArgumentException("ADDRESS_BOOK_NAME_REQUIRED")
        // The trimmed address must pass the chosen chain's own check, so the stored address never
        // carries surrounding spaces.
        if (!chain.isValidAddress(normalizedAddress)) throw IllegalArgumentException("ADDRESS_BOOK_INVALID_ADDRESS")
        val entry = DesktopAddressBookEntry(UUID.randomUUID().toString(), normalizedName, chain, normalizedAddress)
        val properties = loadProperties()
        properties.setProperty("entry.${entry.id}.name", entry.name)
        properties.setProperty("entry.${entry.id}.chain", entry.chain.name)
        properties.setProperty("entry.${entry.id}.address", entry.address)
        // The id list comes from loadEntries, which rereads the file. Ids of incomplete entries
        // therefore fall out here, while their keys stay in the file.
        properties.setProperty(KEY_IDS, (loadEntries().map { it.id } + entry.id).joinToString(","))
        saveProperties(properties)
        return entry
    }

    fun deleteEntry(entryId: String) {
        val properties = loadProperties()
        listOf("name", "chain", "address").forEach { properties.remove("entry.$entryId.$it") }
        // Deleting an id that is not in the file changes nothing but the rewrite.
        properties.setProperty(KEY_IDS, loadEntries().map { it.id }.filter { it != entryId }.joinToString(","))
        saveProperties(properties)
    }

    private fun loadProperties(): Properties {
        val properties = Properties()
        if (Files.exists(storeFile)) {
            Files.newInputStream(storeFile).use(properties::load)
        }
        return properties
    }

    private fun saveProperties(properties: Properties) {
        // Creates the folder on first save. newOutputStream truncates, so the file is replaced
        // whole each time.
        Files.createDirectories(storeFile.parent)
        Files.newOutputStream(storeFile).use { output ->
            properties.store(output, "Astryn Wallet desktop address book")
        }
    }
}
