/*
 * Drives the whole wallet tab as a single-screen navigator: one remembered WalletScreen value
 * decides what renders, and every screen receives navigate to replace it. Loaded asset snapshots
 * live in a map remembered at tab level and keyed by profile id, so they outlive screen switches
 * and each panel reads its own entry. chainWallet turns a mnemonic wallet into one watch-style
 * profile per chain, so the same asset panel and transaction list serve both wallet kinds.
 * Mnemonic export, private key export and the final signing step all require the transfer password
 * to verify first.
 */
package com.aldazo.wallet.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun WalletTab(windowScope: FrameWindowScope) {
    // Typed as the base WalletScreen so any subtype, including those that carry ids, can be
    // assigned.
    var screen by remember { mutableStateOf<WalletScreen>(WalletScreen.Home) }
    // Kept at tab level so snapshots survive navigation. Chain profiles use ids of the form
    // walletId:CHAIN, so each chain of a wallet has its own entry.
    val assetStates = remember { mutableStateMapOf<String, AssetLoadState>() }
    val navigate: (WalletScreen) -> Unit = { screen = it }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        // Bound to a local so the data-class branches can smart-cast and read walletId, chain and
        // the other fields.
        when (val current = screen) {
            WalletScreen.Home -> WalletHome(windowScope, assetStates, navigate)
            WalletScreen.Manager -> WalletManager(navigate)
            WalletScreen.CreateLocalWallet -> CreateLocalWallet(navigate)
            WalletScreen.ImportLocalWallet -> ImportLocalWallet(navigate)
            WalletScreen.ImportWatchWallet -> ImportWatchWallet(navigate)
            is WalletScreen.Detail -> withWallet(current.walletId, navigate) { wallet ->
                ScreenHeader(wallet.name) { navigate(WalletScreen.Home) }
                // A constant refresh key of 0 means this panel reloads only when the wallet id
                // changes or its refresh button is pressed.
                AccountPanel(windowScope, assetStates, wallet, 0L, onAsset = null)
            }
            is WalletScreen.LocalChainDetail -> withWallet(current.walletId, navigate) { wallet ->
                ScreenHeader("${wallet.name} · ${current.chain.displayName}") { navigate(WalletScreen.Home) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { navigate(WalletScreen.LocalChainReceive(wallet.id, current.chain)) }) { Text("收款") }
                    Button(onClick = { navigate(WalletScreen.LocalChainSend(wallet.id, current.chain)) }) { Text("转账") }
                    // Copying with a fresh timestamp changes refreshKey, which keys the effects in
                    // AccountPanel and TransactionList, so both reload.
                    OutlinedButton(onClick = { navigate(current.copy(refreshKey = System.currentTimeMillis())) }) { Text("刷新") }
                }
                // The derived profile is remembered per wallet and chain, so the mnemonic is not
                // derived again on each recomposition. Clicking an asset opens the send screen
                // with that asset preselected.
                AccountPanel(windowScope, assetStates, remember(wallet.id, current.chain) { chainWallet(wallet, current.chain) }, current.refreshKey, onAsset = { asset ->
                    navigate(WalletScreen.LocalChainSend(wallet.id, current.chain, asset))
                })
            }
            is WalletScreen.LocalChainReceive -> withWallet(current.walletId, navigate) { wallet ->
                ScreenHeader("收款 · ${current.chain.displayName}") { navigate(WalletScreen.LocalChainDetail(wallet.id, current.chain)) }
                val clipboard = LocalClipboardManager.current
                // A missing address becomes an empty string, which is then shown and copied as it
                // is.
                val address = remember(wallet.id, current.chain) { chainWallet(wallet, current.chain).watchAddress.orEmpty() }
                // Set after the copy so the confirmation line appears; it stays while this screen
                // is shown.
                var copied by remember { mutableStateOf(false) }
                Text("地址", fontWeight = FontWeight.Bold)
                Text(address)
                Text("派生路径: ${current.chain.derivationPath}", style = MaterialTheme.typography.caption)
                Button(onClick = { clipboard.setText(AnnotatedString(address)); copied = true }) { Text("复制地址") }
                if (copied) Text("已复制到剪贴板")
            }
            is WalletScreen.LocalChainSend -> withWallet(current.walletId, navigate) { wallet ->
                LocalChainSend(wallet, current.chain, current.asset) {
                    // Going back with a new timestamp as refresh key makes the detail screen
                    // reload balances and transactions after a send.
                    navigate(WalletScreen.LocalChainDetail(wallet.id, current.chain, System.currentTimeMillis()))
                }
            }
            is WalletScreen.SecretPassword -> withWallet(current.walletId, navigate) { wallet ->
                SecretPassword(wallet, current.target, navigate)
            }
            is WalletScreen.ExportMnemonic -> withWallet(current.walletId, navigate) { wallet ->
                ScreenHeader("导出助记词") { navigate(WalletScreen.Home) }
                Text("请勿泄露助记词，任何人获得助记词即可控制您的资产。", color = MaterialTheme.colors.error)
                // The words come straight from the stored profile.
                NumberedWords(wallet.mnemonicWords)
            }
            is WalletScreen.ExportPrivateKeys -> withWallet(current.walletId, navigate) { wallet ->
                ScreenHeader("导出私钥") { navigate(WalletScreen.Home) }
                Text("请勿泄露私钥，任何人获得私钥即可控制对应链上的资产。", color = MaterialTheme.colors.error)
                // One card per derived key, labelled with its chain and key format.
                DesktopMultiChainWalletService.derivePrivateKeys(wallet.mnemonicWords).forEach { key ->
                    Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), elevation = 2.dp) {
                        Column(Modifier.padding(12.dp)) {
                            Text("${key.chain.displayName} (${key.formatLabel})", fontWeight = FontWeight.Bold)
                            Text(key.value)
                        }
                    }
                }
            }
        }
    }
}

/**
 * A local wallet's account on one chain, in the watch form that the asset service reads.
 */
internal fun chainWallet(wallet: DesktopWalletProfile, chain: DesktopChain): DesktopWalletProfile {
    // first throws NoSuchElementException if no derived account matches, so the chain must be one
    // the derivation produces.
    val account = DesktopMultiChainWalletService.deriveAccounts(wallet.mnemonicWords).first { it.chain == chain }
    // The id gains the chain name so asset states for different chains of one wallet do not
    // overwrite each other; a wallet with id w1 on Ethereum is keyed w1:Ethereum.
    return wallet.copy(id = "${wallet.id}:${chain.name}", watchChain = chain, watchAddress = account.address)
}

@Composable
private fun withWallet(walletId: String, navigate: (WalletScreen) -> Unit, content: @Composable (DesktopWalletProfile) -> Unit) {
    // Looked up once per walletId and not read again while the id stays the same. An unknown id
    // shows only a header whose back button returns home.
    val wallet = remember(walletId) { DesktopWalletStore.loadWallets().firstOrNull { it.id == walletId } }
    if (wallet == null) {
        ScreenHeader("钱包不存在") { navigate(WalletScreen.Home) }
    } else {
        content(wallet)
    }
}

@Composable
internal fun ScreenHeader(title: String, onBack: (() -> Unit)?) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 8.dp)) {
        if (onBack != null) TextButton(onClick = onBack) { Text("返回") }
        Text(title, style = MaterialTheme.typography.h6)
    }
}

@Composable
private fun NumberedWords(words: List<String>) {
    // Four words per row, and a word's number is row × 4 + column + 1, so row 2, column 1 shows
    // number 10.
    words.chunked(4).forEachIndexed { row, chunk ->
        Row {
            chunk.forEachIndexed { column, word ->
                Text("${row * 4 + column + 1}. $word", modifier = Modifier.width(160.dp).padding(4.dp))
            }
        }
    }
}

@Composable
private fun WalletHome(
    windowScope: FrameWindowScope,
    assetStates: SnapshotStateMap<String, AssetLoadState>,
    navigate: (WalletScreen) -> Unit,
) {
    // The remember has no key, but WalletHome leaves composition whenever another screen is shown,
    // so returning home reads again the current wallet chosen in the manager.
    val currentId = remember { DesktopWalletStore.loadCurrentWalletId() }
    val wallet = remember(currentId) { DesktopWalletStore.loadWallets().firstOrNull { it.id == currentId } }
    // With no current wallet, only the add buttons render and the rest is skipped.
    if (wallet == null) {
        Text("还没有钱包", style = MaterialTheme.typography.h6)
        AddWalletButtons(navigate)
        return
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(wallet.name, style = MaterialTheme.typography.h5, modifier = Modifier.weight(1f))
        OutlinedButton(onClick = { navigate(WalletScreen.Manager) }) { Text("管理钱包") }
    }
    if (wallet.isWatchOnly) {
        Text("观察钱包 · ${wallet.watchChain?.displayName.orEmpty()} · ${wallet.watchAddress.orEmpty()}")
        // The home view of a watch wallet skips transactions; the details button opens the full
        // panel.
        AccountPanel(windowScope, assetStates, wallet, 0L, onAsset = null, withTransactions = false)
        Button(onClick = { navigate(WalletScreen.Detail(wallet.id)) }) { Text("查看详情") }
    } else {
        // Remembered per wallet id, with a failure kept as a Result, so a mnemonic that cannot be
        // derived shows an error and an empty account list instead of throwing.
        val accounts = remember(wallet.id) { runCatching { DesktopMultiChainWalletService.deriveAccounts(wallet.mnemonicWords) } }
        accounts.onFailure { ErrorText(errorMessage(it)) }
        accounts.getOrDefault(emptyList()).forEach { account ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { navigate(WalletScreen.LocalChainDetail(wallet.id, account.chain)) },
                elevation = 2.dp,
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text("${account.chain.displayName} (${account.chain.symbol})", fontWeight = FontWeight.Bold)
                    Text(account.address, style = MaterialTheme.typography.caption)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both export buttons go through the password screen first rather than straight to the
            // export screens.
            OutlinedButton(onClick = { navigate(WalletScreen.SecretPassword(wallet.id, SecretAccessTarget.Mnemonic)) }) { Text("导出助记词") }
            OutlinedButton(onClick = { navigate(WalletScreen.SecretPassword(wallet.id, SecretAccessTarget.PrivateKeys)) }) { Text("导出私钥") }
        }
    }
}

@Composable
private fun AddWalletButtons(navigate: (WalletScreen) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
        Button(onClick = { navigate(WalletScreen.CreateLocalWallet) }) { Text("创建钱包") }
        Button(onClick = { navigate(WalletScreen.ImportLocalWallet) }) { Text("导入助记词") }
        Button(onClick = { navigate(WalletScreen.ImportWatchWallet) }) { Text("导入观察钱包") }
    }
}

/**
 * The snapshot of one chain address and, below it, its recent transactions; a failed load shows
 * its message in place of the data.
 */
@Composable
private fun AccountPanel(
    windowScope: FrameWindowScope,
    assetStates: SnapshotStateMap<String, AssetLoadState>,
    wallet: DesktopWalletProfile,
    refreshKey: Long,
    onAsset: ((DesktopAssetItem) -> Unit)?,
    withTransactions: Boolean = true,
) {
    val scope = rememberCoroutineScope()
    // The effect starts again on a new wallet id or refresh key. The panel only reads the shared
    // map under wallet.id, so whatever reloadWalletAsset stores there decides what shows.
    LaunchedEffect(wallet.id, refreshKey) { reloadWalletAsset(assetStates, windowScope, wallet) }
    // A missing entry, and any state other than Loaded or Failed, shows the loading text.
    when (val state = assetStates[wallet.id]) {
        is AssetLoadState.Loaded -> Column(Modifier.padding(vertical = 8.dp)) {
            Text(state.snapshot.totalUsdDisplay, style = MaterialTheme.typography.h4)
            Text("主币余额: ${state.snapshot.nativeBalanceDisplay ?: "-"}")
            // Asset rows are clickable only when an onAsset callback is given.
            state.snapshot.assets.forEach { asset ->
                Card(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .let { if (onAsset != null) it.clickable { onAsset(asset) } else it },
                    elevation = 1.dp,
                ) {
                    Row(Modifier.padding(12.dp)) {
                        Text("${asset.name} (${asset.symbol})", modifier = Modifier.weight(1f))
                        Text(asset.balanceDisplay, modifier = Modifier.padding(end = 16.dp))
                        Text(asset.fiatValueDisplay ?: "-")
                    }
                }
            }
            Text("数据来源: ${state.snapshot.sourceLabel}", style = MaterialTheme.typography.caption)
        }
        is AssetLoadState.Failed -> ErrorText("资产加载失败: ${state.message}")
        else -> Text("加载中…")
    }
    // Runs in the composition's coroutine scope, so a reload still in progress is cancelled when
    // the panel leaves composition.
    OutlinedButton(onClick = { scope.launch { reloadWalletAsset(assetStates, windowScope, wallet) } }) { Text("刷新资产") }
    if (withTransactions) TransactionList(wallet.watchChain, wallet.watchAddress.orEmpty(), refreshKey)
}

@Composable
private fun TransactionList(chain: DesktopChain?, address: String, refreshKey: Long) {
    // Without a chain there is nothing to query, so the whole transaction section is left out.
    if (chain == null) return
    // Keyed like the effect below, so a new chain, address or refresh key drops the old list and
    // shows the loading text.
    var result by remember(chain, address, refreshKey) { mutableStateOf<Result<List<DesktopTransactionRecord>>?>(null) }
    LaunchedEffect(chain, address, refreshKey) {
        // The fetch runs on the IO dispatcher, and any exception is captured as a failure Result.
        result = withContext(Dispatchers.IO) { runCatching { DesktopTransactionService.loadTransactions(chain, address) } }
    }
    Text("最近交易", style = MaterialTheme.typography.h6, modifier = Modifier.padding(top = 12.dp))
    val loaded = result
    when {
        loaded == null -> Text("加载中…")
        loaded.isFailure -> ErrorText("交易加载失败: ${loaded.exceptionOrNull()?.message}")
        // An empty successful list shows the no-transactions text rather than a blank section.
        loaded.getOrThrow().isEmpty() -> Text("暂无交易")
        else -> loaded.getOrThrow().forEach { tx ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), elevation = 1.dp) {
                Column(Modifier.padding(12.dp)) {
                    Row {
                        Text(tx.directionLabel, fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp))
                        Text(tx.amountDisplay, modifier = Modifier.weight(1f))
                        Text("${tx.timestampLabel} · ${tx.statusLabel}")
                    }
                    Text("${tx.counterpartyLabel}: ${tx.counterpartyAddress}", style = MaterialTheme.typography.caption)
                }
            }
        }
    }
}

@Composable
private fun WalletManager(navigate: (WalletScreen) -> Unit) {
    var wallets by remember { mutableStateOf(DesktopWalletStore.loadWallets()) }
    var currentId by remember { mutableStateOf(DesktopWalletStore.loadCurrentWalletId()) }
    var editingId by remember { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf<DesktopWalletProfile?>(null) }
    // Reads both the list and the current id from the store again after any switch, edit or
    // delete, so the store stays the source of what is shown.
    fun reload() {
        wallets = DesktopWalletStore.loadWallets()
        currentId = DesktopWalletStore.loadCurrentWalletId()
    }
    ScreenHeader("管理钱包") { navigate(WalletScreen.Home) }
    AddWalletButtons(navigate)
    wallets.forEach { wallet ->
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), elevation = 2.dp) {
            Column(Modifier.padding(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // The current wallet is marked with a suffix and gets no switch button.
                        Text(wallet.name + if (wallet.id == currentId) "（当前）" else "", fontWeight = FontWeight.Bold)
                        Text(
                            when {
                                wallet.isWatchOnly -> "观察钱包 · ${wallet.watchChain?.displayName.orEmpty()} · ${wallet.watchAddress.orEmpty()}"
                                wallet.isImported -> "导入的助记词钱包"
                                else -> "创建的助记词钱包"
                            },
                            style = MaterialTheme.typography.caption,
                        )
                    }
                    if (wallet.id != currentId) {
                        TextButton(onClick = { DesktopWalletStore.setCurrentWallet(wallet.id); reload() }) { Text("切换") }
                    }
                    // Only watch wallets can be edited; mnemonic wallets can only be switched to
                    // or removed.
                    if (wallet.isWatchOnly) TextButton(onClick = { editingId = wallet.id }) { Text("编辑") }
                    TextButton(onClick = { removing = wallet }) { Text("删除") }
                }
                // Only the wallet matching editingId shows its inline edit form, so at most one
                // form is open at a time.
                if (editingId == wallet.id) {
                    WatchWalletForm(
                        initialName = wallet.name,
                        initialChain = wallet.watchChain ?: DesktopChain.Ethereum,
                        initialAddress = wallet.watchAddress.orEmpty(),
                        submitLabel = "保存",
                        nameLabel = "钱包名称",
                    ) { chain, address, name ->
                        DesktopWalletStore.updateWatchWallet(wallet.id, chain, address, name)
                        // Reached only if the update did not throw; on a failure WatchWalletForm
                        // shows the error and the form stays open.
                        editingId = null
                        reload()
                    }
                }
            }
        }
    }
    // Confirm removes the wallet, closes the dialog and reloads; dismiss only closes.
    removing?.let { wallet ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("删除钱包") },
            text = { Text("确定删除「${wallet.name}」吗？删除后需重新导入才能恢复。") },
            confirmButton = {
                TextButton(onClick = { DesktopWalletStore.removeWallet(wallet.id); removing = null; reload() }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("取消") } },
        )
    }
}

@Composable
internal fun ChainPicker(selected: DesktopChain, onSelect: (DesktopChain) -> Unit) {
    // The selected chain renders as a filled button and the others as outlined ones.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DesktopChain.entries.forEach { chain ->
            if (chain == selected) {
                Button(onClick = { onSelect(chain) }) { Text(chain.displayName) }
            } else {
                OutlinedButton(onClick = { onSelect(chain) }) { Text(chain.displayName) }
            }
        }
    }
}

/**
 * Name, chain and address of a watch wallet; onSubmit's error codes are shown as messages.
 */
@Composable
private fun WatchWalletForm(
    initialName: String,
    initialChain: DesktopChain,
    initialAddress: String,
    submitLabel: String,
    nameLabel: String = "钱包名称（可选）",
    onSubmit: (DesktopChain, String, String) -> Unit,
) {
    // Seeded from the parameters once, so later changes to the initial values do not reset the
    // fields.
    var chain by remember { mutableStateOf(initialChain) }
    var address by remember { mutableStateOf(initialAddress) }
    var name by remember { mutableStateOf(initialName) }
    var error by remember { mutableStateOf<String?>(null) }
    ChainPicker(chain) { chain = it }
    OutlinedTextField(address, { address = it }, label = { Text("地址") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(name, { name = it }, label = { Text(nameLabel) }, singleLine = true)
    error?.let { ErrorText(it) }
    // Any exception from onSubmit becomes a message. On success this form changes nothing and
    // leaves closing or navigating to the caller.
    Button(onClick = { runCatching { onSubmit(chain, address, name) }.onFailure { error = errorMessage(it) } }) { Text(submitLabel) }
}

@Composable
private fun CreateLocalWallet(navigate: (WalletScreen) -> Unit) {
    // Generated once while this screen stays composed, so leaving and returning produces a new
    // phrase.
    val words = remember { DesktopWalletUtils.generateMnemonic() }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    ScreenHeader("创建钱包") { navigate(WalletScreen.Home) }
    Text("请按顺序抄写并妥善保管以下助记词：")
    NumberedWords(words)
    OutlinedTextField(name, { name = it }, label = { Text("钱包名称（可选）") }, singleLine = true)
    error?.let { ErrorText(it) }
    // Navigates home only if the wallet was stored; otherwise the error shows and the words stay
    // for another try.
    Button(onClick = {
        runCatching { DesktopWalletStore.createMnemonicWallet(words, name, isImported = false) }
            .onSuccess { navigate(WalletScreen.Home) }
            .onFailure { error = errorMessage(it) }
    }) { Text("我已备份，创建钱包") }
}

@Composable
private fun ImportLocalWallet(navigate: (WalletScreen) -> Unit) {
    var phrase by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    ScreenHeader("导入助记词") { navigate(WalletScreen.Home) }
    OutlinedTextField(phrase, { phrase = it }, label = { Text("助记词，以空格分隔") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
    OutlinedTextField(name, { name = it }, label = { Text("钱包名称（可选）") }, singleLine = true)
    error?.let { ErrorText(it) }
    // The pasted phrase is split by mnemonicWords before it is stored, and the wallet is flagged
    // as imported.
    Button(onClick = {
        runCatching { DesktopWalletStore.createMnemonicWallet(DesktopWalletUtils.mnemonicWords(phrase), name, isImported = true) }
            .onSuccess { navigate(WalletScreen.Home) }
            .onFailure { error = errorMessage(it) }
    }) { Text("导入") }
}

@Composable
private fun ImportWatchWallet(navigate: (WalletScreen) -> Unit) {
    ScreenHeader("导入观察钱包") { navigate(WalletScreen.Home) }
    // navigate runs only if createWatchWallet returns normally; a thrown error is caught by the
    // form and shown there.
    WatchWalletForm("", DesktopChain.Ethereum, "", "导入") { chain, address, name ->
        DesktopWalletStore.createWatchWallet(chain, address, name)
        navigate(WalletScreen.Home)
    }
}

@Composable
private fun SecretPassword(wallet: DesktopWalletProfile, target: SecretAccessTarget, navigate: (WalletScreen) -> Unit) {
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    ScreenHeader(if (target == SecretAccessTarget.Mnemonic) "导出助记词" else "导出私钥") { navigate(WalletScreen.Home) }
    // Without a stored transfer password this notice is all the screen shows.
    if (!DesktopSettingsStore.hasTransferPassword()) {
        Text("尚未设置转账密码，请先在设置中设置转账密码。")
        return
    }
    PasswordField(password, "转账密码") { password = it }
    error?.let { ErrorText(it) }
    // In this file the two export screens are reached only from here, after the password verifies.
    Button(onClick = {
        if (!DesktopSettingsStore.verifyTransferPassword(password)) {
            error = "转账密码错误"
        } else {
            navigate(
                when (target) {
                    SecretAccessTarget.Mnemonic -> WalletScreen.ExportMnemonic(wallet.id)
                    SecretAccessTarget.PrivateKeys -> WalletScreen.ExportPrivateKeys(wallet.id)
                }
            )
        }
    }) { Text("确认") }
}

@Composable
private fun LocalChainSend(wallet: DesktopWalletProfile, chain: DesktopChain, asset: DesktopAssetItem?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var recipient by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var preparation by remember { mutableStateOf<DesktopSendPreparation?>(null) }
    var confirming by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<DesktopSignedTransferResult?>(null) }
    // Address book entries for this chain only, loaded once per chain; clicking one fills the
    // recipient field.
    val contacts = remember(chain) { DesktopAddressBookStore.loadEntries().filter { it.chain == chain } }

    ScreenHeader("转账 · ${chain.displayName}", onBack)
    // Once a result exists, only the outcome is shown and the form is skipped.
    result?.let { sent ->
        Text(sent.title, style = MaterialTheme.typography.h6, color = if (sent.isSuccess) Color(0xFF1B7F3B) else MaterialTheme.colors.error)
        Text(sent.summary)
        sent.transactionHash?.let { Text("交易哈希: $it") }
        sent.rawTransactionHex?.let { Text("原始交易: $it", style = MaterialTheme.typography.caption) }
        Button(onClick = onBack) { Text("返回") }
        return
    }
    Text("资产: ${asset?.let { "${it.name} (${it.symbol})" } ?: "${chain.displayName} (${chain.symbol})"}")
    if (contacts.isNotEmpty()) {
        Text("地址簿", style = MaterialTheme.typography.caption)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            contacts.forEach { entry -> OutlinedButton(onClick = { recipient = entry.address }) { Text(entry.name) } }
        }
    }
    // Editing the recipient or the amount drops the preview, so an earlier preview cannot be
    // confirmed for changed input.
    OutlinedTextField(recipient, { recipient = it; preparation = null }, label = { Text("收款地址") }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(amount, { amount = it; preparation = null }, label = { Text("金额") }, singleLine = true)
    error?.let { ErrorText(it) }
    // Checks run in order: recipient format first, then whether the trimmed amount parses as a
    // decimal, so "1,5" fails while " 0.5 " passes. Only then does preparation start. The button
    // reads "preparing" only while busy with no preview yet.
    Button(enabled = !busy, onClick = {
        error = null
        when {
            !chain.isValidAddress(recipient) -> error = "收款地址格式无效"
            amount.trim().toBigDecimalOrNull() == null -> error = "发送金额格式无效"
            else -> scope.launch {
                // busy disables the preview, confirm and sign buttons while the call runs.
                busy = true
                runCatching { DesktopSendPreparationService.prepareSend(chain, wallet, recipient.trim(), amount.trim(), asset) }
                    .onSuccess { preparation = it }
                    .onFailure { error = errorMessage(it) }
                busy = false
            }
        }
    }) { Text(if (busy && preparation == null) "准备中…" else "预览") }

    preparation?.let { prepared ->
        Card(Modifier.fillMaxWidth().padding(vertical = 8.dp), elevation = 2.dp) {
            Column(Modifier.padding(12.dp)) {
                Text("发送地址: ${prepared.senderAddress}")
                Text("收款地址: ${prepared.recipientAddress}")
                Text("资产: ${prepared.assetName} (${prepared.assetSymbol})${if (prepared.isTokenTransfer) " · 代币转账" else ""}")
                Text("金额: ${prepared.amountDisplay}")
                Text("可用余额: ${prepared.availableBalanceDisplay}")
                prepared.networkFeeBalanceDisplay?.let { Text("网络费余额: $it") }
                Text("预估网络费: ${prepared.estimatedFeeDisplay}")
                Text("合计扣除: ${prepared.totalDebitDisplay}")
                Text("数据来源: ${prepared.sourceLabel}", style = MaterialTheme.typography.caption)
                prepared.unsignedPayload?.let { Text("未签名交易: $it", style = MaterialTheme.typography.caption) }
                prepared.warningMessage?.let { Text(it, color = Color.Red) }
            }
        }
        // A preview that carries a warning cannot be confirmed.
        Button(enabled = prepared.warningMessage == null && !busy, onClick = { confirming = true }) { Text("确认转账") }
        if (confirming) {
            // The password step again requires a stored transfer password.
            if (!DesktopSettingsStore.hasTransferPassword()) {
                Text("尚未设置转账密码，请先在设置中设置转账密码。")
            } else {
                PasswordField(password, "转账密码") { password = it }
                // The password is verified on the click itself, and only a match launches signing.
                // The returned result then switches the screen to the outcome view.
                Button(enabled = !busy, onClick = {
                    if (!DesktopSettingsStore.verifyTransferPassword(password)) {
                        error = "转账密码错误"
                    } else {
                        error = null
                        scope.launch {
                            busy = true
                            result = DesktopTransferSigningService.signAndBroadcast(wallet, chain, prepared)
                            busy = false
                        }
                    }
                }) { Text(if (busy) "广播中…" else "签名并广播") }
            }
        }
    }
}
