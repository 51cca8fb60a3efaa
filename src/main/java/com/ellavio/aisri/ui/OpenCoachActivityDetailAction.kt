/*
 * Pushes an activity's detail route by id; for example, 42 becomes coach_activity_detail/42.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavHostController

internal class OpenCoachActivityDetailAction(private val nav: NavHostController) : Function1<Long, Unit> {
  override operator fun invoke(activityId: Long) {
    nav.navigate("coach_activity_detail/$activityId")
  }
}
