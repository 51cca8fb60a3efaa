/*
 * Turns incoming push messages into notifications and hands token rotations to PushRegistrar. For
 * each message the title and body come from the notification block first, then from the data keys.
 * A message with no body in either place is dropped. Otherwise it checks the Android 13+
 * permission, ensures PushRegistrar's channel exists, and posts a notification whose tap reopens
 * MainActivity.
 */
package com.ellavio.aisri.push

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ellavio.aisri.MainActivity
import com.ellavio.aisri.R
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives Coach Kura push notifications and shows them.
 */
class EllavioMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // FCM hands us a fresh token — re-register.
        PushRegistrar.onNewToken(applicationContext, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Prefer the notification block; fall back to data payload.
        val title = message.notification?.title ?: message.data["title"] ?: "Coach Kura"
        // Unlike the title, the body has no default, so a body-less message shows nothing.
        val body = message.notification?.body ?: message.data["body"] ?: return
        // From API 33 posting requires POST_NOTIFICATIONS, so without it the method stops here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        PushRegistrar.ensureChannel(this)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share and refresh one
        // PendingIntent.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = NotificationCompat.Builder(this, PushRegistrar.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // A repeated messageId yields the same id, replacing the earlier notification; notify
        // failures are swallowed.
        runCatching { NotificationManagerCompat.from(this).notify(message.messageId?.hashCode() ?: body.hashCode(), note) }
    }
}
