package com.ellavio.aisri.ui.screens

/**
 * Maps a list index to a key by applying key to items[index].
 */
internal class KuraChatItemKey(private val key: (Any?) -> Any, private val items: List<ChatMsg>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return this.key(items[index])
    }
}
