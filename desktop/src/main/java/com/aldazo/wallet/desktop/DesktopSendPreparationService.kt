/*
 * Prepares a send preview for one chain from a wallet's mnemonic. It derives the sender account
 * for that chain, loads a balance snapshot scoped to that address, resolves which asset is being
 * sent, and fetches a fee estimate. It then packs the display amounts, an optional balance warning
 * and an unsigned payload into a DesktopSendPreparation. Balances come back from the snapshot as
 * display strings, so they are parsed again before any comparison.
 */
package com.aldazo.wallet.desktop

import java.math.BigDecimal
import java.math.RoundingMode

internal object DesktopSendPreparationService {
    suspend fun prepareSend(
        chain: DesktopChain,
        wallet: DesktopWalletProfile,
        recipientAddress: String,
        amountText: String,
        selectedAsset: DesktopAssetItem? = null,
    ): DesktopSendPreparation {
        require(wallet.mnemonicWords.isNotEmpty()) { "钱包助记词缺失" }
        // first throws NoSuchElementException if no derived account matches the requested chain.
        val senderAccount = DesktopMultiChainWalletService.deriveAccounts(wallet.mnemonicWords)
            .first { it.chain == chain }
        // Points the snapshot at the derived sender address rather than whatever watch address the
        // profile already held.
        val scopedWallet = wallet.copy(
            watchChain = chain,
            watchAddress = senderAccount.address,
        )
        val snapshot = DesktopAssetService.loadSnapshot(scopedWallet)
        val nativeBalance = parseAmount(snapshot.nativeBalanceDisplay.orEmpty())
        // Fallback when the snapshot lists no native entry: its balance comes from
        // nativeBalanceDisplay and its decimals from nativeDecimals.
        val nativeAsset = snapshot.assets.firstOrNull { it.isNative } ?: DesktopAssetItem(
            name = chain.displayName,
            symbol = chain.symbol,
            balanceDisplay = snapshot.nativeBalanceDisplay.orEmpty(),
            fiatValueDisplay = null,
            decimals = nativeDecimals(chain),
            isNative = true,
        )
        // A selection with a contract address matches on that address, ignoring case; otherwise it
        // matches on symbol plus nativeness. A null or unmatched selection falls back to the
        // native asset.
        val targetAsset = selectedAsset?.let { asset ->
            snapshot.assets.firstOrNull { candidate ->
                if (asset.contractAddress.isNotBlank()) {
                    candidate.contractAddress.equals(asset.contractAddress, ignoreCase = true)
                } else {
                    candidate.symbol.equals(asset.symbol, ignoreCase = true) && candidate.isNative == asset.isNative
                }
            } ?: nativeAsset
        } ?: nativeAsset
        // The original text, not the formatted value, is what goes into the unsigned payload.
        val amount = amountText.toBigDecimalOrNull() ?: throw IllegalArgumentException("发送金额格式无效")
        val availableBalance = parseAmount(targetAsset.balanceDisplay)
        val estimatedFee = DesktopSendFeeService.loadEstimatedFee(
            chain = chain,
            senderAddress = senderAccount.address,
            recipientAddress = recipientAddress,
            contractAddress = targetAsset.contractAddress,
        )
        // Only the first matching case is reported, and a warning does not stop preparation.
        // Example: native balance 1.0, amount 0.99 and fee 0.02 pass the first check but hit the
        // third, since 1.01 > 1.0.
        val warning = when {
            amount > availableBalance -> "${targetAsset.symbol} 余额不足，无法完成这笔转账。"
            targetAsset.contractAddress.isNotBlank() && estimatedFee > nativeBalance -> "${chain.symbol} 余额不足，无法支付网络费。"
            targetAsset.isNative && (amount + estimatedFee) > availableBalance -> "余额不足，无法完成这笔转账。"
            else -> null
        }
        return DesktopSendPreparation(
            senderAddress = senderAccount.address,
            recipientAddress = recipientAddress,
            assetName = targetAsset.name,
            assetSymbol = targetAsset.symbol,
            isTokenTransfer = targetAsset.contractAddress.isNotBlank(),
            amountDisplay = "${formatAmount(amount)} ${targetAsset.symbol}",
            availableBalanceDisplay = targetAsset.balanceDisplay,
            networkFeeBalanceDisplay = if (targetAsset.contractAddress.isNotBlank()) snapshot.nativeBalanceDisplay else null,
            estimatedFeeDisplay = formatDisplay(estimatedFee, chain.symbol),
            totalDebitDisplay = if (targetAsset.contractAddress.isNotBlank()) {
                "${formatAmount(amount)} ${targetAsset.symbol} + ${formatAmount(estimatedFee)} ${chain.symbol}"
            } else {
                "${formatAmount(amount + estimatedFee)} ${targetAsset.symbol}"
            },
            warningMessage = warning,
            sourceLabel = snapshot.sourceLabel,
            unsignedPayload = DesktopUnsignedTransferService.buildPayload(
                chain = chain,
                senderAddress = senderAccount.address,
                recipientAddress = recipientAddress,
                amountText = amountText,
                contractAddress = targetAsset.contractAddress,
                decimals = targetAsset.decimals,
            ),
        )
    }

    /**
     * "1.5 ETH" gives 1.5; empty or unparsable text gives zero, so any positive amount then
     * triggers the insufficient-balance warning.
     */
    private fun parseAmount(displayValue: String): BigDecimal {
        val numericPart = displayValue.substringBefore(" ").trim()
        return numericPart.toBigDecimalOrNull() ?: BigDecimal.ZERO
    }

    private fun formatDisplay(value: BigDecimal, symbol: String): String = "${formatAmount(value)} $symbol"

    /**
     * Truncates toward zero at 8 places, so 0.123456789 becomes "0.12345678"; toPlainString keeps
     * 100 as "100" instead of "1E+2".
     */
    private fun formatAmount(value: BigDecimal): String = value
        .setScale(8, RoundingMode.DOWN)
        .stripTrailingZeros()
        .toPlainString()

    /**
     * The when is exhaustive, so adding a DesktopChain value fails compilation until it gets a
     * decimals entry here.
     */
    private fun nativeDecimals(chain: DesktopChain): Int = when (chain) {
        DesktopChain.Ethereum -> 18
        DesktopChain.Bitcoin -> 8
        DesktopChain.Tron -> 6
        DesktopChain.Solana -> 9
    }
}
