/*
 * Renders the settings tab as two local screens, a home list of sections and an address book
 * editor, switched by one remembered enum. Each home section reads its current value from
 * DesktopSettingsStore on first composition and writes through on button clicks. It then mirrors
 * the change in local state, so the UI updates without reading the store again. Lock password
 * changes are also reported to the caller through a callback, while the version section only
 * displays the update status the caller passes in.
 */
package com.aldazo.wallet.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsTab(
    updateInfo: DesktopVersionUpdateInfo?,
    updateChecked: Boolean,
    onLockPasswordChange: () -> Unit,
) {
    var screen by remember { mutableStateOf(SettingsScreen.Home) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        when (screen) {
            // The home screen gets a callback that switches to the address book, and the address
            // book's back action switches back to home.
            SettingsScreen.Home -> SettingsHome(updateInfo, updateChecked, onLockPasswordChange) { screen = SettingsScreen.AddressBook }
            SettingsScreen.AddressBook -> AddressBook { screen = SettingsScreen.Home }
        }
    }
}

@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    // Shared card wrapper that puts each section's bold title above its content.
    Card(Modifier.fillMaxWidth().padding(vertical = 6.dp), elevation = 2.dp) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun SettingsHome(
    updateInfo: DesktopVersionUpdateInfo?,
    updateChecked: Boolean,
    onLockPasswordChange: () -> Unit,
    openAddressBook: () -> Unit,
) {
    val uriHandler = LocalUriHandler.current
    // Read once. The radio click saves first and then updates local state so the selection mark
    // follows.
    var language by remember { mutableStateOf(DesktopSettingsStore.loadLanguage()) }
    SettingsSection("语言") {
        DesktopLanguage.entries.forEach { option ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(selected = option == language, onClick = {
                    DesktopSettingsStore.saveLanguage(option)
                    language = option
                })
                Text(option.label)
            }
        }
    }

    var hasLock by remember { mutableStateOf(DesktopSettingsStore.hasLockPassword()) }
    var lockPassword by remember { mutableStateOf("") }
    var lockMessage by remember { mutableStateOf<String?>(null) }
    SettingsSection("锁屏密码") {
        Text(if (hasLock) "已设置，窗口失去焦点时自动锁定" else "未设置")
        // The field label depends on whether a lock password is already stored.
        PasswordField(lockPassword, if (hasLock) "新锁屏密码" else "锁屏密码") { lockPassword = it }
        lockMessage?.let { Text(it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // isBlank rejects input made only of whitespace, but a non-blank password is saved
            // exactly as typed, surrounding spaces included.
            Button(onClick = {
                if (lockPassword.isBlank()) {
                    lockMessage = "密码不能为空"
                } else {
                    DesktopSettingsStore.saveLockPassword(lockPassword)
                    lockPassword = ""
                    hasLock = true
                    lockMessage = "锁屏密码已保存"
                    // Called after both save and clear so the caller can react to the lock setting
                    // changing.
                    onLockPasswordChange()
                }
            }) { Text(if (hasLock) "修改" else "设置") }
            if (hasLock) {
                OutlinedButton(onClick = {
                    DesktopSettingsStore.clearLockPassword()
                    hasLock = false
                    lockMessage = "锁屏密码已清除"
                    onLockPasswordChange()
                }) { Text("清除") }
            }
        }
    }

    var hasTransfer by remember { mutableStateOf(DesktopSettingsStore.hasTransferPassword()) }
    var currentTransfer by remember { mutableStateOf("") }
    var newTransfer by remember { mutableStateOf("") }
    var transferMessage by remember { mutableStateOf<String?>(null) }
    SettingsSection("转账密码") {
        Text(if (hasTransfer) "已设置，转账和导出密钥时需要验证" else "未设置")
        // The current-password field appears only when a transfer password is already stored.
        if (hasTransfer) PasswordField(currentTransfer, "当前转账密码") { currentTransfer = it }
        PasswordField(newTransfer, if (hasTransfer) "新转账密码" else "转账密码") { newTransfer = it }
        transferMessage?.let { Text(it) }
        // The when picks the message. A blank new password is rejected first, and the current
        // password is checked only if one exists, so a first-time set needs no current password.
        // On success both fields are cleared and the success text becomes the message.
        Button(onClick = {
            transferMessage = when {
                newTransfer.isBlank() -> "密码不能为空"
                hasTransfer && !DesktopSettingsStore.verifyTransferPassword(currentTransfer) -> "当前转账密码错误"
                else -> {
                    DesktopSettingsStore.saveTransferPassword(newTransfer)
                    hasTransfer = true
                    currentTransfer = ""
                    newTransfer = ""
                    "转账密码已保存"
                }
            }
        }) { Text(if (hasTransfer) "修改" else "设置") }
    }

    SettingsSection("地址簿") {
        OutlinedButton(onClick = openAddressBook) { Text("管理地址簿") }
    }

    SettingsSection("版本") {
        Text("当前版本 ${DesktopVersionCheckService.CURRENT_VERSION}")
        // Order matters. An available update wins, any other non-null info means up to date, null
        // info with updateChecked true means the check failed, and otherwise the check is still
        // running. For example, updateInfo null with updateChecked true shows the cannot-check
        // text.
        when {
            updateInfo?.hasUpdate == true -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text("发现新版本 ${updateInfo.latestVersion}")
                // The download button appears only when the update carries a non-blank URL.
                if (updateInfo.downloadUrl.isNotBlank()) {
                    TextButton(onClick = { uriHandler.openUri(updateInfo.downloadUrl) }) { Text("前往下载") }
                }
            }
            updateInfo != null -> Text("已是最新版本")
            updateChecked -> Text("暂时无法检查更新")
            else -> Text("正在检查更新…")
        }
    }
}

@Composable
private fun AddressBook(onBack: () -> Unit) {
    // Loaded once and read from the store again after each delete or add, so the list always shows
    // stored data.
    var entries by remember { mutableStateOf(DesktopAddressBookStore.loadEntries()) }
    // New entries default to Ethereum until another chain is picked.
    var chain by remember { mutableStateOf(DesktopChain.Ethereum) }
    var name by remember { mutableStateOf("") }
    var address by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    ScreenHeader("地址簿", onBack)
    entries.forEach { entry ->
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), elevation = 1.dp) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${entry.name} · ${entry.chain.displayName}", fontWeight = FontWeight.Bold)
                    Text(entry.address, style = MaterialTheme.typography.caption)
                }
                // Deletes by entry id, then reloads the list.
                TextButton(onClick = {
                    DesktopAddressBookStore.deleteEntry(entry.id)
                    entries = DesktopAddressBookStore.loadEntries()
                }) { Text("删除") }
            }
        }
    }
    Text("添加地址", style = MaterialTheme.typography.h6, modifier = Modifier.padding(top = 12.dp))
    ChainPicker(chain) { chain = it }
    OutlinedTextField(name, { name = it }, label = { Text("名称") }, singleLine = true)
    OutlinedTextField(address, { address = it }, label = { Text("地址") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    error?.let { ErrorText(it) }
    // Any exception from addEntry is shown through errorMessage and the inputs are kept for
    // correction. On success name and address are cleared, but the chosen chain stays.
    Button(onClick = {
        runCatching { DesktopAddressBookStore.addEntry(name, chain, address) }
            .onSuccess {
                entries = DesktopAddressBookStore.loadEntries()
                name = ""
                address = ""
                error = null
            }
            .onFailure { error = errorMessage(it) }
    }) { Text("添加") }
}
