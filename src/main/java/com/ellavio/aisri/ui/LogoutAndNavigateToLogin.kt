/*
 * A callable logout action that clears the session and resets navigation to the login route.
 */
package com.ellavio.aisri.ui

import android.os.Handler
import android.os.Looper
import androidx.navigation.NavHostController
import com.ellavio.aisri.data.Session

class LogoutAndNavigateToLogin(
    private val nav: NavHostController
) : () -> Unit {

    override fun invoke() {
        // Posting to the main looper makes the session clear and the navigation run on the main
        // thread, whatever thread invokes this.
        Handler(Looper.getMainLooper()).post {
            Session.clear()
            nav.navigate("login") {
                popUpTo(0) { inclusive = true }
            }
        }
    }
}
