/*
 * Builds the coach tab destinations on a NavGraphBuilder, giving each tab route one screen. Any
 * navigation a screen starts goes through the rootNav passed in at construction. The class is a
 * function type, so it can be passed wherever a graph-building lambda is expected.
 */
package com.ellavio.aisri.ui

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.ellavio.aisri.ui.screens.ClubsScreen
import com.ellavio.aisri.ui.screens.HomeScreen
import com.ellavio.aisri.ui.screens.InboxScreen
import com.ellavio.aisri.ui.screens.SquadScreen

internal class CoachNavGraph(
    private val rootNav: NavHostController,
) : (NavGraphBuilder) -> Unit {
    override fun invoke(navHost: NavGraphBuilder): Unit {
        navHost.composable(CoachTab.Athletes.route) { athletesContent(rootNav) }
        navHost.composable(CoachTab.Groups.route) {
            SquadScreen(
                openSquadLink = openSquadLink(rootNav),
                onOpenActivity = { rootNav.navigate("squad_activity") },
                onOpenChallenges = { rootNav.navigate("challenges") },
                onOpenLeaderboard = { rootNav.navigate("leaderboard") },
            )
        }
        navHost.composable(CoachTab.Rankings.route) { ClubsScreen() }
        navHost.composable(CoachTab.Inbox.route) {
            // Tapping squad chat does nothing on this tab, while inbox links are routed through
            // inboxNavigate with rootNav.
            InboxScreen(onSquadChat = {}, openSquadLink = { link -> inboxNavigate(rootNav, link) })
        }
        navHost.composable(CoachTab.Coach.route) { HomeScreen() }
    }
}
