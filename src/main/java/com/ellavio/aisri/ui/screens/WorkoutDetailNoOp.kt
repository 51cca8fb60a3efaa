/*
 * Accepts a String argument and discards it; invoking it does nothing.
 */
package com.ellavio.aisri.ui.screens

private object WorkoutDetailNoOp : Function1<String, Unit> {
    override fun invoke(it: String) {}
}
