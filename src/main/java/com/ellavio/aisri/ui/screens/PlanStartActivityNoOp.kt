/*
 * Single shared no-argument action that returns Unit and does nothing else.
 */
package com.ellavio.aisri.ui.screens

internal object PlanStartActivityNoOp : () -> Unit { override fun invoke() {} }
