package com.ellavio.aisri.ui.screens

/**
 * Capitalizes the first character of a label for display; empty strings are
 * returned unchanged.
 */
object CapitalizeFirst : (String) -> CharSequence {
    /**
     * Only the first character changes; for example, "marathon" becomes "Marathon".
     */
    override fun invoke(text: String): CharSequence =
        text.replaceFirstChar { it.uppercase() }
}
