package com.ellavio.aisri.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.util.Log
import com.ellavio.aisri.data.Session
import com.ellavio.aisri.data.api.ApiClient
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Registers the FCM device token with the backend.
 *
 *   - Firebase is "ready" iff it actually initialized (FirebaseApp registered).
 *     We probe via FirebaseApp.getApps() so a missing config never throws.
 *   - Failures are logged, never thrown — push must never break the app.
 */
object PushRegistrar {
    private const val TAG = "PushRegistrar"
    const val CHANNEL_ID = "ellavio_coach"
    /**
     * SupervisorJob keeps one failed registration from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** True iff Firebase completed auto-init. */
    fun firebaseReady(context: Context): Boolean = runCatching {
        // getApps can throw on an unconfigured build; any failure counts as not ready.
        FirebaseApp.getApps(context).isNotEmpty()
    }.getOrDefault(false)

    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java) ?: return
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Coach Kura", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Workouts and messages from Coach Kura" },
        )
    }

    /** Fetch the current FCM token and register it with the backend;
     *  no-ops when Firebase isn't configured. */
    fun registerCurrentToken(context: Context) {
        val app = context.applicationContext
        // The channel is created even when Firebase is absent.
        ensureChannel(app)
        if (!firebaseReady(app)) {
            Log.i(TAG, "Firebase not configured (no google-services.json in this build) — push registration skipped")
            return
        }
        // getInstance may throw when Firebase is unavailable, so this is caught and logged instead
        // of crashing.
        runCatching {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w(TAG, "FCM token fetch failed", task.exception)
                    return@addOnCompleteListener
                }
                // A successful task with a null token is ignored.
                task.result?.let { sendToBackend(it) }
            }
        }.onFailure { Log.w(TAG, "FCM unavailable", it) }
    }

    /** Called by the messaging service when FCM rotates the token. */
    fun onNewToken(context: Context, fcmToken: String) {
        // The service can start before the app has loaded Session, so it is initialized here
        // before the JWT is read.
        if (Session.token == null) Session.init(context.applicationContext)
        sendToBackend(fcmToken)
    }

    private fun sendToBackend(fcmToken: String) {
        // Without a logged-in JWT the token is not sent now; the next registerCurrentToken call
        // fetches and sends it.
        val jwt = Session.token ?: return // nothing to authenticate with
        scope.launch {
            val ok = ApiClient.registerDeviceToken(jwt, fcmToken, "android")
            Log.i(TAG, "device-token registration ${if (ok) "ok" else "FAILED (will retry next start)"}")
        }
    }
}
