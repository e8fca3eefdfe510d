/*
 * The two settings pages: the home page and the address book.
 */
package com.aldazo.wallet.desktop

internal enum class SettingsScreen {
    Home,
    AddressBook
}
