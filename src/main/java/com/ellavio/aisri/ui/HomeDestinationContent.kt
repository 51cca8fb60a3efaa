/*
 * Wires each HomeScreen action to a navigation call. Most actions push a destination onto the root
 * controller. History, Plan and Squad instead switch routes on the tab controller. Routes are
 * fixed strings, except activity detail, which appends the given id, and the Plan and Squad
 * routes, which come from Tab.
 */
package com.ellavio.aisri.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.ellavio.aisri.ui.screens.HomeScreen

@Composable
internal fun HomeDestinationContent(rootNav: NavHostController, tabNav: NavHostController) {
    // onOpenRecords and onOpenStreak both open "records". The History and Plan tab calls are plain
    // navigate calls, without the back-stack options that Squad uses below.
    HomeScreen(
        onSyncGarmin = { rootNav.openSettingsDevices() },
        onSyncHealth = { rootNav.navigate("health_import") },
        onOpenAiCoach = { rootNav.navigate("coach") },
        onOpenPlan = { rootNav.navigate("workout_detail") },
        onOpenGym = { rootNav.navigate("gym") },
        onOpenMuscleWeek = { rootNav.navigate("muscle_week") },
        onOpenLogHrv = { rootNav.navigate("log_hrv") },
        onOpenActivity = { id -> rootNav.navigate("activity_detail/$id") },
        onOpenNotifications = { rootNav.navigate("inbox") },
        onOpenHistory = { tabNav.navigate("history") },
        onOpenPlanTab = { tabNav.navigate(Tab.Plan.route) },
        onOpenRecords = { rootNav.navigate("records") },
        onOpenSquad = {
            tabNav.navigate(Tab.Squad.route) {
                // Popping back to the tab graph's start destination, and saving the popped
                // entries' state, keeps the tab back stack from growing on every switch.
                popUpTo(tabNav.graph.findStartDestination().id) { saveState = true }
                // Avoids pushing a second Squad entry when Squad is already on top.
                launchSingleTop = true
                // Brings back any state saved earlier for Squad instead of starting it fresh.
                restoreState = true
            }
        },
        onOpenRaces = { rootNav.navigate("races") },
        onOpenSquadBadge = {
            // Switch to the Squad tab, keeping the state of the tab being left
            tabNav.navigate(Tab.Squad.route) {
                // Uses the same options as onOpenSquad, so both actions reach Squad the same way.
                popUpTo(tabNav.graph.findStartDestination().id) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        },
        onOpenStreak = { rootNav.navigate("records") },
        onOpenChallenges = { rootNav.navigate("challenges") },
        onOpenLeaderboard = { rootNav.navigate("leaderboard") },
        onOpenRaceGoal = { rootNav.navigate("race_goal") },
        onOpenProgress = { rootNav.navigate("progress") },
        onOpenCoach = { rootNav.navigate("kura_chat") },
        onOpenIntegrations = { rootNav.navigate("integrations") },
        onOpenAisri = AthleteNavigateAisri(rootNav),
    )
}
