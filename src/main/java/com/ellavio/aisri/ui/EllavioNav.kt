package com.ellavio.aisri.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.AuthEvents

/** The root navigation graph: "main" (the tabs) once logged in, else "login". */
@Composable
fun EllavioApp() {
    val nav = rememberNavController()
    AuthEvents.onExpired = LogoutAndNavigateToLogin(nav)
    Box(Modifier.fillMaxSize()) {
        NavHost(nav, startDestination = if (Session.isLoggedIn) "main" else "login") {
            // Routes join as their screens build (README, "Still out of the build").
            composable("login") { }
            composable("main") { }
            composable("activity_detail/{id}") { ActivityDetailRoute(nav)(this, it) }
            composable("activity_detail") { ActivityDetailNoIdRoute(nav)(this, it) }
            composable("activity_history") { ActivityHistoryRoute(nav)(this, it) }
            composable("records") { RecordsComposable(nav)(this, it) }
            composable("form_zones") { MetricsRoute(nav)(this, it) }
            composable("coach_activity_detail/{aid}") { with(EllavioNavActivityDetail(nav)) { invoke(it) } }
        }
    }
}
