/*
 * Holds display data for one info tile; value and band may be null.
 */
package com.ellavio.aisri.ui.screens

internal data class InfoTile(
    val infoKey: String, val name: String,
    val value: String?, val unit: String,
    val garminOnly: Boolean, val band: TileBand?,
)
