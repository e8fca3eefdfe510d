package com.aldazo.wallet.desktop

/**
 * Settings navigation destinations; Home is the settings landing view.
 */
private enum class SettingsScreen {
    Home,
    AddressBook
}
