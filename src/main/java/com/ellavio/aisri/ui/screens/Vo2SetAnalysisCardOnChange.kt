package com.ellavio.aisri.ui.screens

/**
 * Accepts an expanded flag and ignores it; invoking it changes nothing.
 */
private object Vo2SetAnalysisCardOnChange : Function1<Boolean, Unit> {
    override fun invoke(expanded: Boolean) {}
}
