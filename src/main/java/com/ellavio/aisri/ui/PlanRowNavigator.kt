/*
 * Gives a remembered callback that navigates rootNav to WorkoutDayLogic.planRowRoute for a given
 * date, rebuilt only when rootNav changes.
 */
package com.ellavio.aisri.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.ellavio.aisri.data.WorkoutDayLogic

@Composable
internal fun rememberPlanRowNavigator(
    rootNav: NavHostController,
): (String) -> Unit =
    remember(rootNav) {
        { date -> rootNav.navigate(WorkoutDayLogic.planRowRoute(date)) }
    }
