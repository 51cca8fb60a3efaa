/*
 * Holds a private lambda that takes no arguments and does nothing.
 */
package com.ellavio.aisri.ui.screens

private val EmptyAction8 = {}
