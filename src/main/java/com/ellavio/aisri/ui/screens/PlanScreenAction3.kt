package com.ellavio.aisri.ui.screens

/**
 * Invoking this action has no effect; calling it repeatedly changes nothing.
 */
internal object PlanScreenAction3 : () -> Unit { override fun invoke() {} }
