/*
 * Shared popUpTo setting that also removes the target destination itself.
 */
package com.ellavio.aisri.ui

import androidx.navigation.PopUpToBuilder

internal object InclusivePopUpTo : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) { popUpTo.inclusive = true }
}
