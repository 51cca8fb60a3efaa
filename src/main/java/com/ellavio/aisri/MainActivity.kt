/*
 * Single-activity entry point: onCreate runs the session, cache, theme, update, forum, health-sync
 * and push initialisers against the application context, then sets the Compose content to the
 * themed EllavioApp graph.
 */
package com.ellavio.aisri

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.ellavio.aisri.data.AppUpdate
import com.ellavio.aisri.data.ForumStore
import com.ellavio.aisri.data.HealthSync
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiCache
import com.ellavio.aisri.push.PushRegistrar
import com.ellavio.aisri.ui.EllavioApp
import com.ellavio.aisri.ui.theme.EllavioTheme
import com.ellavio.aisri.ui.theme.EllavioThemeState

/** The app's one activity: runs the initialisers, then shows the navigation graph. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These calls all run before setContent, so EllavioApp's first composition, which reads
        // Session.isLoggedIn and Session.token, finds the session already initialised.
        Session.init(applicationContext)
        ApiCache.init(applicationContext)
        EllavioThemeState.init(applicationContext)
        AppUpdate.init(applicationContext)
        ForumStore.init(applicationContext)
        HealthSync.schedule(applicationContext)
        PushRegistrar.registerCurrentToken(applicationContext)
        setContent { EllavioTheme { EllavioApp() } }
    }
}
