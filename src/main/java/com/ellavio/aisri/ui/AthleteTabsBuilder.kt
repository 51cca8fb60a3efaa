/*
 * Registers the tab destinations on a nested navigation graph, while the callbacks handed to their
 * screens navigate the outer rootNav by route string. The class is a function object, so an
 * instance can be passed wherever a NavGraphBuilder lambda is expected. Routes are plain string
 * literals, so each must match a destination declared on the root graph or navigate will throw at
 * click time.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.ui.screens.PlanScreen
import com.ellavio.aisri.ui.screens.ProfileScreen
import com.ellavio.aisri.ui.screens.SquadScreen

/** Builds the four bottom-tab destinations and forwards clicks into [rootNav]. */
internal class AthleteTabsBuilder(
    private val rootNav: NavHostController,
    private val tabNav: NavHostController,
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navHost: NavGraphBuilder) {
        // Only this destination receives tabNav as well as rootNav; the other three screens are
        // given rootNav-based actions alone.
        navHost.composable(Tab.Today.route) {
            HomeDestinationContent(rootNav, tabNav)
        }
        // Most actions here are inline lambdas, but day, calendar and preview handling come from
        // helpers that are each given rootNav.
        navHost.composable(Tab.Plan.route) {
            PlanScreen(
                openPlanArchive = { rootNav.navigate("archive") },
                openPlanCompare = { rootNav.navigate("plan_compare") },
                onStartActivity = { rootNav.navigate("run_start") },
                onOpenActivity = { id -> rootNav.navigate("activity_detail/$id") },
                onEditGoal = { rootNav.navigate("goal_setup") },
                onEditSchedule = { rootNav.navigate("training_days") },
                onEditTrainingPrefs = { rootNav.navigate("training_prefs") },
                onOpenDay = rememberPlanRowNavigator(rootNav),
                onOpenToday = { rootNav.navigate("workout_detail") },
                onOpenCalendar = rememberCalendarNavigator(rootNav),
                onBuildPlan = { rootNav.navigate("plan_builder") },
                onPreviewPlan = PlanPreviewAction(rootNav),
            )
        }
        // The activity id is appended as a path segment, so an id containing a slash would produce
        // a different route.
        navHost.composable(Tab.Squad.route) {
            SquadScreen(
                onOpenActivity = { id -> rootNav.navigate("activity_detail/$id") },
                onOpenSquadInbox = { rootNav.navigate("squad_activity") },
                onOpenChallenges = { rootNav.navigate("challenges") },
                onOpenLeaderboard = { rootNav.navigate("leaderboard") },
            )
        }
        // Session is cleared first, so whatever the login route shows runs after that clear has
        // been called.
        navHost.composable(Tab.Profile.route) {
            ProfileScreen(
                onLogout = {
                    Session.clear()
                    rootNav.navigate("login") {
                        // Popping up to the start destination inclusively clears the whole back
                        // stack, so Back from login cannot return to signed-in screens.
                        popUpTo(rootNav.graph.findStartDestination().id) { inclusive = true }
                    }
                },
                openActivityArchive = { rootNav.navigate("activity_history") },
                openRoute = { route -> rootNav.navigate(route) },
            )
        }
    }
}
