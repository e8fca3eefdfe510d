/*
 * Lists the selectable UI languages, each with a label in its own script and a two-letter locale
 * code.
 */
package com.aldazo.wallet.desktop

enum class DesktopLanguage(val label: String, val localeCode: String) {
    Chinese("简体中文", "zh"),
    English("English", "en"),
    Japanese("日本語", "ja"),
    Korean("한국어", "ko"),
    Khmer("ភាសាខ្មែរ", "km"),
    Arabic("العربية", "ar"),
    Thai("ไทย", "th"),
    Vietnamese("Tiếng Việt", "vi");

    companion object
}
