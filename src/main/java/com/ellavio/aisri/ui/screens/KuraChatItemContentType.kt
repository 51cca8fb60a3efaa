package com.ellavio.aisri.ui.screens

/**
 * Adapts a per-item content-type function to index lookup, applying it to items[index].
 */
internal class KuraChatItemContentType(private val contentType: (Any?) -> Any?, private val items: List<ChatMsg>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
