/*
 * Runs a foreground workout recorder that keeps the shared RunTrackingState up to date from two
 * sources: a coroutine loop that adds elapsed seconds, and a fused-location callback that adds
 * distance and route points. Intents that reach onStartCommand change the state flags. START has
 * to come first, because it resets the state, promotes the service to foreground and launches both
 * sources. Pause and resume only flip running, so the loop and GPS updates keep going but stop
 * counting. The notification is rebuilt from the state, and its buttons send the same action
 * intents back to this service.
 */
package com.ellavio.aisri.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.R
import com.ellavio.aisri.data.RunTrackingState
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Foreground service that runs the workout timer and GPS tracking, writing into
 * [RunTrackingState]. Start / pause / resume / stop arrive as Intent actions;
 * the notification shows live distance + elapsed with Pause / Resume and Stop
 * buttons.
 */
class RunTrackingService : Service() {

    companion object {
        const val ACTION_START = "com.ellavio.aisri.action.START_RECORDING"
        const val ACTION_PAUSE = "com.ellavio.aisri.action.PAUSE_RECORDING"
        const val ACTION_RESUME = "com.ellavio.aisri.action.RESUME_RECORDING"
        const val ACTION_STOP = "com.ellavio.aisri.action.STOP_RECORDING"
        const val EXTRA_TYPE = "type"
        private const val CHANNEL_ID = "workout_recording"
        /**
         * One id is used by both startForeground and notify, so each update replaces the same
         * notification.
         */
        private const val NOTIF_ID = 4201
    }

    /**
     * Owning the Job lets onDestroy cancel the timer loop.
     */
    private val scope = CoroutineScope(Dispatchers.Default + Job())
    private lateinit var fused: FusedLocationProviderClient
    private var locCallback: LocationCallback? = null
    /**
     * Previous fix, used as the start of the next distance segment. It is updated on every fix
     * even while paused, so movement during a pause is never counted after resume.
     */
    private var lastLoc: Location? = null

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
    }

    /**
     * A null intent or an unknown action matches no branch and changes nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> start(intent.getStringExtra(EXTRA_TYPE) ?: "run")
            ACTION_PAUSE -> {
                // The timer loop and GPS keep running here. Only the counting stops, and the
                // rebuilt notification swaps its button to Resume.
                RunTrackingState.running = false
                updateNotification()
            }
            ACTION_RESUME -> {
                RunTrackingState.running = true
                updateNotification()
            }
            ACTION_STOP -> stopRecording()
        }
        return START_STICKY
    }

    /**
     * tickTimer's loop exits at once unless RunTrackingState.active is already true when it
     * starts.
     */
    private fun start(type: String) {
        RunTrackingState.reset(type)
        startForeground(NOTIF_ID, buildNotification())
        tickTimer()
        requestLocation()
    }

    /** Ticks [RunTrackingState.elapsed] once per second while running. */
    private fun tickTimer() {
        scope.launch {
            // The loop ends within a second of stopRecording clearing active. Because the delay
            // comes first, elapsed first reaches 1 one second after start.
            while (RunTrackingState.active) {
                delay(1000)
                if (RunTrackingState.running) {
                    RunTrackingState.elapsed += 1
                    // The notification refreshes only at multiples of five seconds. At elapsed 7,
                    // for example, it still shows 0:05.
                    if (RunTrackingState.elapsed % 5 == 0) updateNotification()
                }
            }
        }
    }

    private fun requestLocation() {
        // Asks for high-accuracy fixes about every 2 s, but accepts them as often as every 1 s.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000L)
            .setMinUpdateIntervalMillis(1000L)
            .build()
        locCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                // gpsFix is set by any fix, before the accuracy filter and even while paused.
                RunTrackingState.gpsFix = true
                if (RunTrackingState.running) {
                    val prev = lastLoc
                    // Only count fixes accurate to within 30 m towards distance.
                    if (prev != null && loc.accuracy <= 30f) {
                        // Only the new fix's accuracy is checked, not the previous one's.
                        RunTrackingState.distanceM += prev.distanceTo(loc)
                    }
                }
                // Points are stored even while paused or inaccurate. recPoints tags each with the
                // current elapsed value, so fixes taken during a pause share one timestamp.
                RunTrackingState.points.add(loc.latitude to loc.longitude)
                RunTrackingState.recPoints.add(Triple(loc.latitude, loc.longitude, RunTrackingState.elapsed))
                RunTrackingState.lastLat = loc.latitude
                RunTrackingState.lastLng = loc.longitude
                lastLoc = loc
            }
        }
        try {
            // Callbacks are delivered on the main thread. locCallback was assigned just above.
            fused.requestLocationUpdates(req, locCallback!!, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Permission missing — workout runs without distance tracking.
        }
    }

    private fun stopRecording() {
        RunTrackingState.running = false
        RunTrackingState.active = false
        // The coroutine scope is left alone here. The timer loop ends on its own once active is
        // false.
        locCallback?.let { fused.removeLocationUpdates(it) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Removing updates here as well covers the case where the service is destroyed without a
        // STOP action.
        locCallback?.let { fused.removeLocationUpdates(it) }
        scope.coroutineContext[Job]?.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ── Notification ────────────────────────────────────────────────────

    private fun buildNotification(): Notification {
        ensureChannel()
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The button is chosen from running at build time, so each rebuild after pause or resume
        // flips it.
        val pauseAction = if (RunTrackingState.running)
            NotificationCompat.Action(0, "Pause", actionPendingIntent(ACTION_PAUSE))
        else
            NotificationCompat.Action(0, "Resume", actionPendingIntent(ACTION_RESUME))
        val stopAction = NotificationCompat.Action(0, "Stop", actionPendingIntent(ACTION_STOP))

        // For example, distanceM 1234.5 gives "1.23". Elapsed 3725 gives h=1, m=2, s=5 and shows
        // "1:02:05", while elapsed 125 shows "2:05".
        val km = "%.2f".format(RunTrackingState.distanceM / 1000.0)
        val h = RunTrackingState.elapsed / 3600
        val m = (RunTrackingState.elapsed % 3600) / 60
        val s = RunTrackingState.elapsed % 60
        val clock = if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle((if (RunTrackingState.running) "Recording · " else "Paused · ") + km + " km")
            .setContentText(clock)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(openApp)
            .addAction(pauseAction)
            .addAction(stopAction)
            .build()
    }

    /**
     * The action's hash code is used as the request code, giving each button action its own
     * PendingIntent.
     */
    private fun actionPendingIntent(action: String): PendingIntent =
        PendingIntent.getService(
            this, action.hashCode(),
            Intent(this, RunTrackingService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    private fun updateNotification() {
        // If the manager is unavailable, the update is silently skipped.
        val nm = getSystemService(NotificationManager::class.java) ?: return
        nm.notify(NOTIF_ID, buildNotification())
    }

    /**
     * This runs on every build but creates the low-importance channel only when it does not exist
     * yet. It must exist before the first notification is posted.
     */
    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Workout recording", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }
}
