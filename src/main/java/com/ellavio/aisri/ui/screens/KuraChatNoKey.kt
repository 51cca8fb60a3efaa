package com.ellavio.aisri.ui.screens

/**
 * Key function that returns null for every item, supplying no key.
 */
internal object KuraChatNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? { return null }
}
