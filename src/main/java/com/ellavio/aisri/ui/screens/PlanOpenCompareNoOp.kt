/*
 * Single shared action with an empty invoke, so calling it has no effect.
 */
package com.ellavio.aisri.ui.screens

internal object PlanOpenCompareNoOp : () -> Unit { override fun invoke() {} }
