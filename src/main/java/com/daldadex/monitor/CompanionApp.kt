/*
 * Keeps a process-wide reference to the application and reads device settings from one private
 * SharedPreferences file. onCreate stores the instance before anything else, so getInstance works
 * only after the application has been created, and calling it earlier makes the lateinit property
 * throw.
 */
package com.daldadex.monitor

import android.app.Application
import android.content.SharedPreferences
import android.util.Log

class CompanionApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this

        // Logs uncaught exceptions on any thread, then hands them on to the previous default
        // handler, when there was one.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            Log.e("NorvaCrash", "Uncaught exception on thread ${thread.name}", ex)
            previous?.uncaughtException(thread, ex)
        }
    }
    companion object {
        private lateinit var instance: CompanionApp
        fun getInstance(): CompanionApp = instance

        const val PREFS_NAME = "xenai_monitor_prefs"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_DEVICE_TOKEN = "device_auth_token"
        const val KEY_SERVER_URL = "server_url"
        const val DEFAULT_SERVER = "https://monitor.norva.example"
    }

    fun getPrefs(): SharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

    /**
     * Returns null when no token has been stored yet.
     */
    fun getAuthToken(): String? = getPrefs().getString(KEY_DEVICE_TOKEN, null)

    /**
     * getString is typed as nullable, so the elvis keeps this return non-null, falling back to
     * DEFAULT_SERVER.
     */
    fun getServerUrl(): String = getPrefs().getString(KEY_SERVER_URL, DEFAULT_SERVER) ?: DEFAULT_SERVER
}
