package com.ellavio.aisri.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.AuthEvents
import com.ellavio.aisri.ui.screens.SegmentsScreen
import kotlinx.coroutines.launch

/** The root navigation graph: "main" (the tabs) once logged in, else "login". */
@Composable
fun EllavioApp() {
    val nav = rememberNavController()
    AuthEvents.onExpired = LogoutAndNavigateToLogin(nav)
    val owner = LocalLifecycleOwner.current
    val appCtx = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    DisposableEffect(owner) {
        // On every resume while signed in: the health sync (when due) and the Strava sync.
        val obs = LifecycleEventObserver { _, event ->
            val token = Session.token
            if (event == Lifecycle.Event.ON_RESUME && Session.isLoggedIn && token != null) {
                scope.launch { HealthSyncTask(appCtx).run() }
                scope.launch { StravaSync(token).sync() }
            }
        }
        owner.lifecycle.addObserver(obs)
        LifecycleObserverDisposable(owner, obs)
    }
    Box(Modifier.fillMaxSize()) {
        NavHost(nav, startDestination = if (Session.isLoggedIn) "main" else "login") {
            // Routes join as their screens build (README, "Still out of the build").
            composable("login") { }
            composable("main") { }
            composable("plan_preview") { PlanPreviewRoute(nav).Content(this, it) }
            composable("running_form") { RunningFormRoute(nav)(this, it) }
            composable("segments") {
                SegmentsScreen(onBack = { nav.popBackStack() }, onOpenSegment = { id -> nav.navigate("segment/$id") })
            }
            composable("segment/{id}", listOf(navArgument("id") { type = NavType.LongType })) {
                SegmentDetailComposable(nav)(this, it)
            }
        }
    }
}
