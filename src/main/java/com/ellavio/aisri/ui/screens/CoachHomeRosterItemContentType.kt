/*
 * Turns a per-item content-type function into a lookup by index over items.
 */
package com.ellavio.aisri.ui.screens

private class CoachHomeRosterItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
