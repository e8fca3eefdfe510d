/*
 * Starts the desktop window and composes the app shell. While locked it shows a lock screen;
 * otherwise it shows a top bar with a message badge, a tab row, an optional update notice and the
 * selected tab's content. DesktopWalletApp keeps the shell's state in remembered values and starts
 * its effects before deciding what to show, so the update check and the minute-by-minute account
 * polling keep running behind the lock screen. Messages flow one way: the notification store
 * returns updated lists, which come back through onMessagesChange to replace the shell's copy.
 * Small shared pieces live here too: tab labels, error text, a password field and the mapping of
 * store error codes to text.
 */
package com.aldazo.wallet.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.BadgedBox
import androidx.compose.material.Badge
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Surface
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The label serves both as the tab's text and as its icon's description.
 */
internal val DesktopTab.label: String
    get() = when (this) {
        DesktopTab.Wallet -> "钱包"
        DesktopTab.Market -> "行情"
        DesktopTab.News -> "资讯"
        DesktopTab.Vault -> "保险箱"
        DesktopTab.Settings -> "设置"
    }

/**
 * The launch report goes out before the window opens. The Compose application then runs until the
 * window is closed.
 */
fun main() {
    // The language is read once at start and sent with the launch report.
    val language = DesktopSettingsStore.loadLanguage()
    DesktopDevInfoReporter.reportAppLaunch(language)
    application {
        // Opens at 1100 by 760 dp; closing the window ends the whole application.
        Window(
            onCloseRequest = ::exitApplication,
            title = "Astryn Wallet",
            state = rememberWindowState(width = 1100.dp, height = 760.dp),
        ) {
            MaterialTheme {
                DesktopWalletApp(this)
            }
        }
    }
}

@Composable
private fun DesktopWalletApp(windowScope: FrameWindowScope) {
    var selectedTab by remember { mutableStateOf(DesktopTab.Wallet) }
    // Read at first composition, and reread only through Settings' onLockPasswordChange.
    var hasLockPassword by remember { mutableStateOf(DesktopSettingsStore.hasLockPassword()) }
    // Starts locked only when a lock password exists.
    var locked by remember { mutableStateOf(hasLockPassword) }
    var updateInfo by remember { mutableStateOf<DesktopVersionUpdateInfo?>(null) }
    // Separates a finished check from a pending one, since updateInfo is null both before the
    // check and after a failed one.
    var updateChecked by remember { mutableStateOf(false) }
    // Starts from the stored messages, so the badge has a count before the first poll.
    var messages by remember { mutableStateOf(DesktopWalletNotificationStore.loadMessages()) }
    var showMessages by remember { mutableStateOf(false) }

    // Keyed on hasLockPassword, so setting or removing the password restarts the effect and
    // disposes its previous result. Whenever DesktopLockListener calls back, the shell locks
    // again.
    DisposableEffect(hasLockPassword) {
        if (hasLockPassword) {
            val listener = DesktopLockListener { locked = true }
            windowScope.window.addWindowFocusListener(listener)
            WindowFocusDisposable(windowScope, listener)
        } else {
            // With no password there is nothing to listen for.
            EmptyDisposableEffectResult()
        }
    }
    LaunchedEffect(Unit) {
        // A failed check shows nothing.
        updateInfo = runCatching { fetchDesktopVersionUpdate() }.getOrNull()
        updateChecked = true
    }
    LaunchedEffect(Unit) {
        // Loops until the composition leaves, when cancellation stops it at delay or withContext.
        while (true) {
            messages = withContext(Dispatchers.IO) {
                // A failed poll falls back to the stored list rather than ending the loop.
                runCatching { monitorWalletAccounts(monitoredAccounts()) }.getOrElse { DesktopWalletNotificationStore.loadMessages() }
            }
            delay(60_000)
        }
    }

    // Returning here skips the shell, but the effects above were already started and keep running.
    if (locked) {
        LockScreen(onUnlock = { locked = false })
        return
    }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("Astryn Wallet") },
            actions = {
                IconButton(onClick = { showMessages = !showMessages }) {
                    // The badge counts unread messages and disappears at zero.
                    BadgedBox(badge = {
                        val unread = messages.count { !it.isRead }
                        if (unread > 0) Badge { Text(unread.toString()) }
                    }) {
                        Icon(Icons.Filled.Notifications, contentDescription = "消息")
                    }
                }
            },
        )
        // The selected index is the ordinal, so tabs must be emitted in DesktopTab.entries order,
        // as the loop below does.
        TabRow(selectedTabIndex = selectedTab.ordinal) {
            // Choosing any tab also closes the message panel.
            DesktopTab.entries.forEach { tab ->
                Tab(
                    selected = tab == selectedTab,
                    onClick = { selectedTab = tab; showMessages = false },
                    text = { Text(tab.label) },
                    icon = { Icon(tab.icon, contentDescription = tab.label) },
                )
            }
        }
        // Shown only for a newer version; a failed check leaves updateInfo null and hides it.
        updateInfo?.takeIf { it.hasUpdate }?.let { UpdateNotice(it) }
        Box(Modifier.fillMaxSize().padding(16.dp)) {
            // The message panel replaces the tab content rather than overlaying it.
            if (showMessages) {
                MessagesPanel(messages, onMessagesChange = { messages = it })
            } else {
                when (selectedTab) {
                    DesktopTab.Wallet -> WalletTab(windowScope)
                    DesktopTab.Market -> MarketTab()
                    DesktopTab.News -> NewsTab()
                    DesktopTab.Vault -> VaultTab(windowScope)
                    // Settings receives the check result and rereads the password flag after a
                    // change, which can restart the focus effect above.
                    DesktopTab.Settings -> SettingsTab(
                        updateInfo = updateInfo,
                        updateChecked = updateChecked,
                        onLockPasswordChange = { hasLockPassword = DesktopSettingsStore.hasLockPassword() },
                    )
                }
            }
        }
    }
}

/**
 * Each local wallet's four derived accounts and each watch wallet's own chain and address.
 */
private fun monitoredAccounts(): List<DesktopChainAccount> = DesktopWalletStore.loadWallets().flatMap { wallet ->
    if (wallet.isWatchOnly) {
        val chain = wallet.watchChain
        val address = wallet.watchAddress
        // A watch wallet missing its chain or address contributes nothing.
        if (chain != null && address != null) listOf(DesktopChainAccount(chain, address)) else emptyList()
    } else {
        // A derivation failure drops only that wallet's accounts, not the whole list.
        runCatching { DesktopMultiChainWalletService.deriveAccounts(wallet.mnemonicWords) }.getOrDefault(emptyList())
    }
}

@Composable
private fun LockScreen(onUnlock: () -> Unit) {
    // This state is lost when the screen leaves composition, so each new lock starts with an empty
    // field and no error.
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("钱包已锁定", style = MaterialTheme.typography.h5)
        Spacer(Modifier.padding(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("锁屏密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        error?.let { ErrorText(it) }
        // A wrong password sets the error and keeps the typed text; a right one calls onUnlock.
        Button(onClick = {
            if (DesktopSettingsStore.verifyLockPassword(password)) onUnlock() else error = "锁屏密码错误"
        }) { Text("解锁") }
    }
}

@Composable
private fun UpdateNotice(info: DesktopVersionUpdateInfo) {
    val uriHandler = LocalUriHandler.current
    Row(
        Modifier.fillMaxWidth().background(Color(0xFFFFF3E3)).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("发现新版本 ${info.latestVersion}", modifier = Modifier.weight(1f))
        // No download button is shown without a URL.
        if (info.downloadUrl.isNotBlank()) {
            TextButton(onClick = { uriHandler.openUri(info.downloadUrl) }) { Text("前往下载") }
        }
    }
}

@Composable
private fun MessagesPanel(
    messages: List<DesktopWalletNotificationMessage>,
    onMessagesChange: (List<DesktopWalletNotificationMessage>) -> Unit,
) {
    // Only one message is expanded at a time; opening another collapses the first.
    var openedId by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("消息", style = MaterialTheme.typography.h6, modifier = Modifier.weight(1f))
            // Each store call returns the full updated list, which replaces the shell's copy.
            TextButton(onClick = { onMessagesChange(DesktopWalletNotificationStore.markAllRead()) }) { Text("全部已读") }
            TextButton(onClick = { onMessagesChange(DesktopWalletNotificationStore.clearMessages()) }) { Text("清空") }
        }
        // The empty-state text sits above the list, which is then empty.
        if (messages.isEmpty()) Text("暂无消息")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by message id, so ids must be unique within the list.
            items(messages, key = { it.id }) { message ->
                Card(
                    Modifier.fillMaxWidth().clickable {
                        // Opening a message also marks it read in the store.
                        openedId = message.id
                        onMessagesChange(DesktopWalletNotificationStore.markRead(message.id))
                    },
                    elevation = 2.dp,
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row {
                            // Unread messages are drawn bold and tagged on the right.
                            Text(
                                "${message.chainName} ${message.directionLabel} ${message.amountDisplay}",
                                fontWeight = if (message.isRead) FontWeight.Normal else FontWeight.Bold,
                                modifier = Modifier.weight(1f),
                            )
                            if (!message.isRead) Text("未读", color = MaterialTheme.colors.primary)
                        }
                        Text(message.timestampLabel, style = MaterialTheme.typography.caption)
                        // The counterparty, wallet address and hash show only for the opened
                        // message.
                        if (openedId == message.id) {
                            Text("${message.counterpartyLabel}: ${message.counterpartyAddress}")
                            Text("钱包地址: ${message.walletAddress}")
                            Text("交易哈希: ${message.hash}")
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun ErrorText(message: String) {
    Text(message, color = MaterialTheme.colors.error, modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
internal fun PasswordField(value: String, label: String, onValueChange: (String) -> Unit) {
    // Masks the input and is fixed at 360 dp wide, unlike the lock screen's field.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        modifier = Modifier.width(360.dp),
    )
}

/**
 * The stores' error codes as the messages the screens show.
 */
internal fun errorMessage(error: Throwable): String = when (error.message) {
    "LOCAL_WALLET_MNEMONIC_REQUIRED" -> "请输入助记词"
    "LOCAL_WALLET_INVALID_MNEMONIC" -> "助记词无效，请检查后重试"
    "LOCAL_WALLET_DUPLICATE" -> "该钱包已导入"
    "WATCH_WALLET_INVALID_ADDRESS", "ADDRESS_BOOK_INVALID_ADDRESS" -> "地址格式无效"
    "WATCH_WALLET_DUPLICATE" -> "该观察钱包已存在"
    "WATCH_WALLET_NAME_REQUIRED", "ADDRESS_BOOK_NAME_REQUIRED" -> "请输入名称"
    "WATCH_WALLET_NOT_FOUND" -> "钱包不存在"
    else -> error.message ?: "操作失败"
}
