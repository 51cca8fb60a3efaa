/*
 * A dismiss callback that takes no arguments and has an empty body.
 */
package com.ellavio.aisri.ui.screens

object CoachHomeRosterDismiss : () -> Unit {
    override fun invoke() {}
}
