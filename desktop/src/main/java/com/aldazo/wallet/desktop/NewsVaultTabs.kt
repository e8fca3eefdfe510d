/*
 * Provides two tabs: a news list whose cards open external links, and a file vault that encrypts
 * chosen files with a password into a vault directory and decrypts them back out. The vault has
 * one password field shared by the encrypt and decrypt actions and a status message that reports
 * the last outcome. Its file list is read from disk again after each encrypt or delete. File
 * choices go through native AWT dialogs, and each vault action runs inside a wrapper that refuses
 * an empty password and turns any exception into a fixed message.
 */
package com.aldazo.wallet.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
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
import androidx.compose.ui.window.FrameWindowScope
import java.awt.FileDialog
import java.nio.file.Files
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun NewsTab() {
    // Each card opens its URL through the platform URI handler when clicked.
    val uriHandler = LocalUriHandler.current
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(DesktopNewsLink.entries) { link ->
            Card(Modifier.fillMaxWidth().clickable { uriHandler.openUri(link.url) }, elevation = 2.dp) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(48.dp).background(link.tint), contentAlignment = Alignment.Center) {
                        Icon(link.icon, contentDescription = link.title)
                    }
                    Column(Modifier.padding(start = 12.dp)) {
                        Text(link.title, fontWeight = FontWeight.Bold)
                        Text(link.description)
                        Text(link.host, style = MaterialTheme.typography.caption)
                    }
                }
            }
        }
    }
}

@Composable
internal fun VaultTab(windowScope: FrameWindowScope) {
    // Read once at first composition and read again only after an encrypt or delete in this tab,
    // so files added elsewhere appear only after one of those.
    var files by remember { mutableStateOf(DesktopVaultCrypto.listEncryptedFiles()) }
    var password by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<Path?>(null) }
    // Remembered so the formatter is not rebuilt on every recomposition.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm") }

    // AWT FileDialog is modal, so setting isVisible blocks until the user closes it. A cancelled
    // dialog leaves file null, and this returns null.
    fun chooseFile(title: String, mode: Int, suggested: String = ""): Path? {
        val dialog = FileDialog(windowScope.window, title, mode).apply {
            file = suggested
            isVisible = true
        }
        return dialog.file?.let { Path.of(dialog.directory, it) }
    }

    // An empty password stops here before any dialog opens. Any exception from the action is
    // replaced by the given fixed message, so the underlying cause is not shown.
    fun withPassword(failure: String, action: () -> Unit) {
        if (password.isEmpty()) {
            message = "请输入密码"
            return
        }
        runCatching(action).onFailure { message = failure }
    }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        Text("保险箱", style = MaterialTheme.typography.h6)
        Text("文件以密码加密后保存在 ${DesktopVaultCrypto.vaultDir}", style = MaterialTheme.typography.caption)
        PasswordField(password, "密码") { password = it }
        message?.let { Text(it, modifier = Modifier.padding(vertical = 4.dp)) }
        Button(onClick = {
            withPassword("加密失败: 无法读取所选文件") {
                // Cancelling the chooser leaves the action quietly and keeps the previous message.
                val source = chooseFile("选择要加密的文件", FileDialog.LOAD) ?: return@withPassword
                val saved = DesktopVaultCrypto.encryptToVault(source, password)
                // Read again after the write so the new file appears in the list below.
                files = DesktopVaultCrypto.listEncryptedFiles()
                message = "已加密: ${saved.fileName}"
            }
        }) { Text("选择文件并加密") }
        if (files.isEmpty()) Text("保险箱中还没有文件")
        files.forEach { file ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), elevation = 1.dp) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(file.fileName.toString(), fontWeight = FontWeight.Bold)
                        // Size and modification time are read from disk during composition for
                        // each listed file.
                        Text(
                            "${Files.size(file)} 字节 · ${dateFormat.format(Date(Files.getLastModifiedTime(file).toMillis()))}",
                            style = MaterialTheme.typography.caption,
                        )
                    }
                    TextButton(onClick = {
                        withPassword("解密失败: 密码错误或文件已损坏") {
                            // Suggests a name for the decrypted file by stripping the vault
                            // extension from the stored name.
                            val target = chooseFile("保存解密文件", FileDialog.SAVE, file.fileName.toString().removeSuffix(".orionvault"))
                                ?: return@withPassword
                            DesktopVaultCrypto.decryptToFile(file, target, password)
                            message = "已解密到: $target"
                        }
                    }) { Text("解密") }
                    // Delete only marks the file; the actual removal waits for the confirmation
                    // dialog.
                    TextButton(onClick = { deleting = file }) { Text("删除") }
                }
            }
        }
    }
    // Confirm deletes the file, reads the list again and closes the dialog; dismissing only clears
    // the mark.
    deleting?.let { file ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text("删除文件") },
            text = { Text("确定删除 ${file.fileName} 吗？") },
            confirmButton = {
                TextButton(onClick = {
                    DesktopVaultCrypto.delete(file)
                    files = DesktopVaultCrypto.listEncryptedFiles()
                    deleting = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("取消") } },
        )
    }
}
