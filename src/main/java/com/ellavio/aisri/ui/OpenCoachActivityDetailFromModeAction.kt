/*
 * Builds the same detail route as OpenCoachActivityDetailAction; for example, id 7 navigates to
 * coach_activity_detail/7.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class OpenCoachActivityDetailFromModeAction(private val nav: NavHostController) : Function1<Long, Unit> {
  override operator fun invoke(activityId: Long) {
    nav.navigate("coach_activity_detail/$activityId")
  }
}
