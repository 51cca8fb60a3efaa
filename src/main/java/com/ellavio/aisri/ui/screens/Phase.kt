/*
 * Three states with no attached data, declared in the order LOADING, ERROR, READY.
 */
package com.ellavio.aisri.ui.screens

internal enum class Phase { LOADING, ERROR, READY }
