/*
 * Selector mapping a ReadingPoint to its hrv field as a nullable Double.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.ReadingPoint

private val HrvValue: (ReadingPoint) -> Double? = { it.hrv }
