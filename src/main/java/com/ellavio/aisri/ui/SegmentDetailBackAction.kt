package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

/**
 * Back handler for the segment detail screen; pops the top back stack entry.
 */
internal class SegmentDetailBackAction(private val nav: NavHostController) : Function0<Unit> {
  override operator fun invoke() {
    nav.popBackStack()
  }
}
