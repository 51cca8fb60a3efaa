/*
 * Builds an accessibility description from a trend text so that screen readers say words instead
 * of arrow symbols.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * Provide "up"/"down" descriptions for trend arrows inside ModuleCard.
 */
internal class ModuleCardArrowDescription(
    private val text: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // For example, "▲ 5%" becomes "up 5%"; all other characters are kept.
        val desc =
            text
                .replace("▲", "up")
                .replace("▼", "down")

        semantics.contentDescription = desc
    }
}
