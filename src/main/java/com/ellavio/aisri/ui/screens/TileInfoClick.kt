/*
 * A click handler that passes the tile's info key to the callback.
 */
package com.ellavio.aisri.ui.screens

internal class TileInfoClick(
    private val onInfo: (String) -> Unit,
    private val tile: InfoTile,
) : () -> Unit {
    override fun invoke() {
        onInfo(tile.infoKey)
    }
}
