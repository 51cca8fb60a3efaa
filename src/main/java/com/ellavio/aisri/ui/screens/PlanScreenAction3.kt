package com.ellavio.aisri.ui.screens

/**
 * Invoking this action has no effect; calling it repeatedly changes nothing.
 */
private object PlanScreenAction3 : () -> Unit { override fun invoke() {} }
