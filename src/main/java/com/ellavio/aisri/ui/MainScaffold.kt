/*
 * Builds the signed-in shell: a Scaffold whose bottom bar and nested NavHost both follow the coach
 * flag read from Session.mode. Tab items navigate the inner tabNav, and its current entry decides
 * which item shows as selected. Screens outside the tabs, such as the run button's target and
 * history's activity links, go through rootNav so they cover the whole shell. In coach mode both
 * the coach graph and the athlete tabs are registered, which gives the Profile item a destination;
 * in athlete mode the athlete tabs, Metrics and history are registered.
 */
package com.ellavio.aisri.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.ellavio.aisri.R
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.ui.components.EllavioIcon
import com.ellavio.aisri.ui.screens.ActivityHistoryScreen
import com.ellavio.aisri.ui.theme.ellavioBg
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioCyan
import com.ellavio.aisri.ui.theme.ellavioNavy
import com.ellavio.aisri.ui.theme.ellavioSurface
import com.ellavio.aisri.ui.theme.ellavioTextDim

/**
 * The signed-in shell: a bottom bar of the athlete tabs, or of the coach tabs in coach mode, over
 * a nested tab host. Full-screen destinations are pushed on [rootNav]; only tab switches use the
 * inner controller.
 */
@Composable
fun MainScaffold(rootNav: NavHostController) {
    // Remembered inside this composable, so the tab back stack lasts only as long as this
    // composition and stays separate from rootNav's.
    val tabNav = rememberNavController()
    // The mode is read when the scaffold is built; "main" is rebuilt after a switch.
    val coach = Session.mode == "coach"
    // Collected as state, so each tab switch recomposes the bar with the new selection.
    val current by tabNav.currentBackStackEntryAsState()
    // Null until the tab host has a current destination, and no item is selected until then.
    val route = current?.destination?.route
    val tabColors = NavigationBarItemDefaults.colors(
        selectedIconColor = ellavioBlue, selectedTextColor = ellavioBlue, indicatorColor = ellavioNavy,
        unselectedIconColor = ellavioTextDim, unselectedTextColor = ellavioTextDim,
    )
    Scaffold(
        containerColor = ellavioBg,
        bottomBar = {
            NavigationBar(containerColor = ellavioSurface) {
                // Coach items pop back to the start tab before navigating. The Profile item after
                // them only sets launchSingleTop, so it is pushed over whichever coach tab is
                // showing, and back returns to that tab.
                if (coach) { CoachTab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = route == t.route,
                        onClick = {
                            tabNav.navigate(t.route) {
                                // Popping to the start destination keeps at most one tab entry
                                // above the start tab, instead of stacking a new entry on every
                                // tap; CoachPopUpToSaveState supplies the popUpTo options.
                                popUpTo(tabNav.graph.findStartDestination().id, CoachPopUpToSaveState)
                                // Tapping the tab that is already on top does not push a second
                                // copy of it.
                                launchSingleTop = true
                                // Brings back a tab's state if that state was saved when the tab
                                // was popped earlier.
                                restoreState = true
                            }
                        },
                        icon = { if (t.ellavio != null) EllavioIcon(t.ellavio) else Icon(t.icon, contentDescription = null) },
                        label = { Text(t.label) },
                        colors = tabColors,
                    )
                }
                    // The athlete Profile (mode switch, log out) stays reachable in coach mode.
                    NavigationBarItem(
                        selected = route == Tab.Profile.route,
                        onClick = { tabNav.navigate(Tab.Profile.route) { launchSingleTop = true } },
                        icon = { Icon(Tab.Profile.icon, contentDescription = null) },
                        label = { Text(Tab.Profile.label) },
                        colors = tabColors,
                    )
                } else Tab.entries.forEach { t ->
                    NavigationBarItem(
                        selected = route == t.route,
                        onClick = { AthleteTabSelected(tabNav)(t) },
                        icon = {
                            when {
                                // The logo tab shows the app's launcher foreground drawable at
                                // 24dp, the default Material icon size used by the other items.
                                t.logo -> Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.size(24.dp))
                                t.ellavio != null -> EllavioIcon(t.ellavio)
                                else -> Icon(t.icon, contentDescription = null)
                            }
                        },
                        label = { Text(t.label) },
                        colors = tabColors,
                    )
                }
            }
        },
        floatingActionButton = {
            if (!coach) FloatingActionButton(onClick = AthleteScaffoldRunStart(rootNav), containerColor = ellavioCyan) {
                // Only athlete mode has the run button; its handler is built on rootNav, not
                // tabNav, so what it opens sits above the shell.
                EllavioIcon("run")
            }
        },
    ) { p ->
        NavHost(
            tabNav,
            startDestination = if (coach) CoachTab.Athletes.route else Tab.Today.route,
            modifier = Modifier.padding(p),
            enterTransition = AthleteNavEnterNone,
            exitTransition = AthleteNavExitNone,
            popEnterTransition = AthleteNavEnterNoneSecond,
            popExitTransition = AthleteNavExitNoneSecond,
        ) {
            // In coach mode the athlete tabs are built too, for the Profile item above.
            if (coach) { CoachNavGraph(rootNav)(this); AthleteTabsBuilder(rootNav, tabNav)(this) }
            else {
                AthleteTabsBuilder(rootNav, tabNav)(this)
                // Registered with tabNav, unlike the root form_zones route, which gives
                // MetricsRoute the root controller, so navigation from this tab stays inside the
                // tab host.
                composable(Tab.Metrics.route) { MetricsRoute(tabNav)(this, it) }
                // Opened from Home inside the tab host; back returns to the tab below.
                composable("history") {
                    ActivityHistoryScreen(
                        onBack = { tabNav.popBackStack() },
                        onOpen = { id -> rootNav.navigate("activity_detail/$id") },
                        onUpload = { rootNav.navigate("upload") },
                    )
                }
            }
        }
    }
}
