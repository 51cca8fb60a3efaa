/*
 * Wraps a callback in a new lambda that only forwards each call to it.
 */
package com.ellavio.aisri.ui.screens

private fun providerRowPrimaryAction(onPrimary: () -> Unit): () -> Unit = { onPrimary() }
