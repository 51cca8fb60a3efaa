/*
 * Text-change callback for one field that strips raw input to allowed characters and stores the
 * result in the shared map under that field's key.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class NumericInputFilter(
    private val values: SnapshotStateMap<String, String>,
    private val field: AField,
) : (String) -> Unit {
    override fun invoke(raw: String) {
        // Keeps digits, '.' for decimal fields and a leading '-' where negatives are allowed.
        val cleaned = buildString {
            // Index i counts raw characters, so 'a-5' keeps only '5'.
            raw.forEachIndexed { i, c ->
                if (c.isDigit() ||
                    (field.decimal && c == '.') ||
                    (field.allowNeg && c == '-' && i == 0)
                ) append(c)
            }
        }
        values[field.key] = cleaned
    }
}
