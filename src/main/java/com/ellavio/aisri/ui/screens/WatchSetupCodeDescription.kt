/*
 * Applied as a semantics block, it sets a fixed content description that accessibility services
 * announce for the element.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object WatchSetupCodeDescription : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "6-digit watch code"
    }
}
