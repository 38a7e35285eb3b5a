/*
 * Keeps a foreground service running with a persistent, low-importance notification that shows the
 * current room code while the intercom is active. Callers pass a room code to start, which sends
 * it as an intent extra. onStartCommand reads that code, makes sure the notification channel
 * exists, builds a notification that reopens MainActivity, and promotes the service to the
 * foreground. stop ends the service through stopService.
 */
package com.ixdaren.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

class IxdarenForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra shows "-" as the room code in the title.
        val roomCode = intent?.getStringExtra(EXTRA_ROOM) ?: "-"
        // The channel must exist before startForeground posts a notification on CHANNEL_ID.
        // Calling it on every start is harmless because createChannel returns early when the
        // channel is already there.
        createChannel()
        // SINGLE_TOP reuses a MainActivity already at the top of the stack instead of stacking a
        // new copy.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("Ixdaren — oda $roomCode")
            .setContentText("Intercom acik. Konusmak icin uygulamayi ac.")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .build()
        // Bluetooth turu yalnizca BLUETOOTH_CONNECT verildiyse eklenir.
        var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        // The two type bits are OR-ed into one mask, so with the permission the service declares
        // both microphone and connected-device use.
        if (hasBluetoothConnect()) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        try {
            // The three-argument startForeground that takes a type mask exists only from Q onward;
            // older releases get the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, types)
            } else {
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (exception: Exception) {
            // Baslatilamazsa servisi kapat.
            Log.w("Ixdaren", "On plan servisi baslatilamadi: ${exception.message}")
            // The service stops itself and returns NOT_STICKY, so the system does not recreate it
            // after a failed promotion.
            stopSelf()
            return Service.START_NOT_STICKY
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the room code is restored.
        return START_REDELIVER_INTENT
    }

    /**
     * Before S this runtime permission does not exist, so it counts as granted.
     */
    private fun hasBluetoothConnect(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(CHANNEL_ID, "Ixdaren intercom", NotificationManager.IMPORTANCE_LOW)
        channel.description = "Ixdaren acikken gorunen kalici bildirim"
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
    }

    companion object {
        private const val CHANNEL_ID = "ixdaren_intercom"
        private const val NOTIFICATION_ID = 1
        const val EXTRA_ROOM = "room"

        /**
         * startForegroundService obliges the service to call startForeground soon after starting,
         * which onStartCommand does.
         */
        fun start(context: Context, roomCode: String) {
            val intent = Intent(context, IxdarenForegroundService::class.java).putExtra(EXTRA_ROOM, roomCode)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, IxdarenForegroundService::class.java))
        }
    }
}
