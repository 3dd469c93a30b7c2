/*
 * Runs a started, unbound foreground service that shows an ongoing low-importance notification
 * while screen sharing is active and records that state in the shared isRunning flag. onCreate
 * makes the notification channel before onStartCommand posts the notification, because the builder
 * names that channel. Destroying the service clears the flag and takes the notification away.
 */
package com.daldadex.monitor.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log

class ScreenShareService : Service() {

    companion object {
        private const val TAG = "NorvaScreenService"
        private const val NOTIF_CHANNEL_ID = "xenai_screen_share"
        private const val NOTIF_ID = 4040
        const val EXTRA_RESULT_CODE = "extra_result_code"
        const val EXTRA_RESULT_DATA = "extra_result_data"

        /**
         * Other classes can read it, but only this service writes it: true after each start
         * command, false on destroy.
         */
        var isRunning: Boolean = false
            private set
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command calls this again with the same NOTIF_ID, so repeated starts update
        // one notification rather than adding more.
        startForeground(NOTIF_ID, buildForegroundNotification())
        isRunning = true
        Log.d(TAG, "Screen share foreground service active with visible indicator.")
        // If the system kills the process, the service is not recreated on its own.
        return START_NOT_STICKY
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            NOTIF_CHANNEL_ID,
            "Live Screen Cast Active",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows prominent indicator while screen is actively being shared"
        }

        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(channel)
    }

    private fun buildForegroundNotification(): Notification {
        return Notification.Builder(this, NOTIF_CHANNEL_ID)
            .setContentTitle("Norva Remote Assistance Active")
            .setContentText("Screen sharing is active with your explicit permission.")
            .setSmallIcon(android.R.drawable.ic_menu_camera)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification along with the foreground
        // state.
        stopForeground(STOP_FOREGROUND_REMOVE)
        Log.d(TAG, "Screen share session stopped.")
    }

    /**
     * Returning null means clients cannot bind, so the service runs only through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
