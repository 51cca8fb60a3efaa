/*
 * Selector mapping a ReadingPoint to its sleepHours field as a nullable Double.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.ReadingPoint

private val SleepHoursValue: (ReadingPoint) -> Double? = { it.sleepHours }
