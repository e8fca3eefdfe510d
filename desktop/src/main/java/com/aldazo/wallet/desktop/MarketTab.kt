/*
 * Shows a market list of top coins and, once a row is clicked, a price chart beside it. The list
 * is fetched once when the tab appears, and the chart panel fetches again whenever the coin or the
 * chosen time range changes. Both keep their fetch outcome as a nullable Result, so loading,
 * failure and data are three separate states. The chart scales the price series between its own
 * minimum and maximum and draws consecutive points as line segments.
 */
package com.aldazo.wallet.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val GainColor = Color(0xFF1B7F3B)
private val LossColor = Color(0xFFC62828)

@Composable
internal fun MarketTab() {
    // Null means the fetch has not finished. A failed fetch is kept as a failure Result rather
    // than thrown, so an error shows as text instead of ending the composable.
    var coins by remember { mutableStateOf<Result<List<DesktopMarketCoin>>?>(null) }
    var selected by remember { mutableStateOf<DesktopMarketCoin?>(null) }
    // Keyed on Unit, this effect runs once when the tab enters composition, so a failure stays
    // shown until the tab is composed again.
    LaunchedEffect(Unit) { coins = runCatching { DesktopMarketService.loadTopCoins() } }
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f)) {
            // Copied into a local so the compiler can smart-cast the delegated state through the
            // when branches.
            val loaded = coins
            when {
                loaded == null -> Text("行情加载中…")
                loaded.isFailure -> ErrorText("行情加载失败: ${loaded.exceptionOrNull()?.message}")
                else -> LazyColumn {
                    // Keying rows by coin id ties each row's identity to the coin rather than to
                    // its list position.
                    items(loaded.getOrThrow(), key = { it.id }) { coin ->
                        Row(
                            Modifier.fillMaxWidth().clickable { selected = coin }.padding(vertical = 6.dp),
                        ) {
                            Text("#${coin.rank}", modifier = Modifier.width(48.dp))
                            Text("${coin.name} ${coin.symbol}", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            Text(coin.priceDisplay, modifier = Modifier.width(120.dp))
                            // A change of exactly 0.0 counts as a gain and gets the gain colour.
                            Text(
                                coin.changeDisplay,
                                color = if (coin.change24hPercent >= 0.0) GainColor else LossColor,
                                modifier = Modifier.width(80.dp),
                            )
                            Text(coin.marketCapDisplay, modifier = Modifier.width(90.dp))
                        }
                    }
                }
            }
        }
        // The chart splits the row evenly with the list, but only after a selection; nothing here
        // resets selected to null.
        selected?.let { coin -> CoinChart(coin, Modifier.weight(1f).padding(start = 16.dp)) }
    }
}

@Composable
private fun CoinChart(coin: DesktopMarketCoin, modifier: Modifier) {
    var range by remember { mutableStateOf(MarketChartRange.OneHour) }
    // Keyed on coin id and range, so switching either one discards the old series and shows the
    // loading text until the new fetch lands.
    var points by remember(coin.id, range) { mutableStateOf<Result<List<DesktopMarketChartPoint>>?>(null) }
    // Changing a key cancels the running effect, so a slow response for an older coin or range
    // cannot overwrite the newer one.
    LaunchedEffect(coin.id, range) { points = runCatching { DesktopMarketService.loadChart(coin.id, range) } }
    Column(modifier) {
        Text("${coin.name} ${coin.priceDisplay}", style = MaterialTheme.typography.h6)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            MarketChartRange.entries.forEach { option ->
                if (option == range) {
                    Button(onClick = { range = option }) { Text(option.label) }
                } else {
                    OutlinedButton(onClick = { range = option }) { Text(option.label) }
                }
            }
        }
        val loaded = points
        when {
            loaded == null -> Text("图表加载中…")
            loaded.isFailure -> ErrorText("图表加载失败: ${loaded.exceptionOrNull()?.message}")
            // A line needs at least two points, so zero or one point shows the no-data text.
            loaded.getOrThrow().size < 2 -> Text("暂无图表数据")
            else -> {
                val series = loaded.getOrThrow()
                val low = series.minOf { it.priceUsd }
                val high = series.maxOf { it.priceUsd }
                Text("最高 ${usdDisplay(high)}", style = MaterialTheme.typography.caption)
                Canvas(Modifier.fillMaxWidth().height(260.dp).padding(vertical = 8.dp)) {
                    // A flat series (high == low) would divide by zero, and with a span of 1.0
                    // every point lands on the top edge instead.
                    val span = (high - low).takeIf { it > 0.0 } ?: 1.0
                    val first = series.first().timestamp
                    // The time span in the series' own units, at least 1, so identical timestamps
                    // do not divide by zero.
                    val width = (series.last().timestamp - first).coerceAtLeast(1L).toFloat()
                    // x is the point's fraction of the time span, and y is inverted because canvas
                    // y grows downward. With low 100, high 200 and a canvas 200 px tall, a price
                    // of 150 maps to y = (200 − 150) / 100 × 200 = 100 px.
                    val offsets = series.map { point ->
                        Offset(
                            (point.timestamp - first) / width * size.width,
                            ((high - point.priceUsd) / span * size.height).toFloat(),
                        )
                    }
                    // n points give n − 1 segments.
                    offsets.zipWithNext { a, b -> drawLine(Color(0xFF1E6FD9), a, b, strokeWidth = 2f) }
                }
                Text("最低 ${usdDisplay(low)}", style = MaterialTheme.typography.caption)
            }
        }
    }
}
