package com.aldazo.wallet.desktop

import androidx.compose.material.Text
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "Astryn Wallet") {
        Text("wallet")
    }
}
