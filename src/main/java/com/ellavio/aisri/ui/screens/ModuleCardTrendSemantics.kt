package com.ellavio.aisri.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/**
 * Provide content description for the recent trend of a ModuleCard.
 */
internal class ModuleCardTrendSemantics(
    private val title: String,
    private val trend: String,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Example: title "Load" and trend "up 5%" read as "Load recent trend, up 5%".
        semantics.contentDescription = "$title recent trend, $trend"
    }
}
