/*
 * Defines a fixed set of external crypto news sites and block explorers for the desktop UI. Each
 * entry carries a display title, a Chinese-language description, a short host label, the full URL,
 * a background tint and an icon. Declaration order is the order returned by entries and values().
 */
package com.aldazo.wallet.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * host is a display label and not always a bare hostname; CoinGeckoNews includes "/news". Tints
 * are ARGB values with alpha 0xFF, so all are opaque.
 */
enum class DesktopNewsLink(
    val title: String,
    val description: String,
    val host: String,
    val url: String,
    val tint: Color,
    val icon: ImageVector,
) {
    CoinGeckoNews(
        title = "CoinGecko 资讯",
        description = "查看加密市场新闻、热点和项目动态。",
        host = "coingecko.com/news",
        url = "https://www.coingecko.com/en/news",
        tint = Color(0xFFEAF8F1),
        icon = Icons.Filled.Article,
    ),
    CoinDesk(
        title = "CoinDesk",
        description = "行业新闻、政策监管和市场分析。",
        host = "coindesk.com",
        url = "https://www.coindesk.com",
        tint = Color(0xFFEAF3FF),
        icon = Icons.Filled.Article,
    ),
    Cointelegraph(
        title = "Cointelegraph",
        description = "全球加密新闻和区块链趋势。",
        host = "cointelegraph.com",
        url = "https://cointelegraph.com",
        tint = Color(0xFFFFF3E3),
        icon = Icons.Filled.Article,
    ),
    /**
     * The two explorers, Tronscan and Etherscan, use the ShowChart icon; the three news sites use
     * Article.
     */
    Tronscan(
        title = "TRON 浏览器",
        description = "查询 TRON 地址资产、交易和 TRC20 记录。",
        host = "tronscan.org",
        url = "https://tronscan.org",
        tint = Color(0xFFFFEEF0),
        icon = Icons.Filled.ShowChart,
    ),
    Etherscan(
        title = "Ethereum 浏览器",
        description = "查询 ETH 地址、代币和链上交易。",
        host = "etherscan.io",
        url = "https://etherscan.io",
        tint = Color(0xFFF3EEFF),
        icon = Icons.Filled.ShowChart,
    ),
}
