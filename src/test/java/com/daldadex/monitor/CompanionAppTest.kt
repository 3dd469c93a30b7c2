/*
 * Robolectric tests for the application object and its screen-share service. They check that the
 * app registers itself as the shared instance, and that its crash handler logs a crash under one
 * tag and then hands it to the handler that was installed before. They also check that stored
 * token and server URL settings are read back, with a default URL when none is stored. Last, the
 * service should show one ongoing low-importance notification while running and remove it when
 * destroyed.
 */
package com.daldadex.monitor

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.daldadex.monitor.service.ScreenShareService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CompanionAppTest {
    private val app = RuntimeEnvironment.getApplication() as CompanionApp

    @Test
    fun bootsAsInstance() {
        assertSame(app, CompanionApp.getInstance())
    }

    @Test
    fun crashIsLoggedThenHandedOn() {
        var handed: Throwable? = null
        // This must run before onCreate so the app's handler picks it up as the one to delegate
        // to. Set afterwards, it would replace the app's handler.
        Thread.setDefaultUncaughtExceptionHandler { _, ex -> handed = ex }
        app.onCreate()
        val ex = IllegalStateException("boom")
        // join makes the crash logging and hand-off finish before the assertions read them.
        Thread({ throw ex }, "worker").apply { start(); join() }
        // single() fails if the crash is logged zero times or more than once.
        val log = ShadowLog.getLogsForTag("NorvaCrash").single()
        assertTrue(log.msg.contains("worker"))
        assertSame(ex, log.throwable)
        assertSame(ex, handed)
    }

    @Test
    fun settingsFallBackThenReadStored() {
        // Nothing is stored yet, so the token is null and the URL falls back to the default
        // constant.
        assertNull(app.getAuthToken())
        assertEquals(CompanionApp.DEFAULT_SERVER, app.getServerUrl())
        app.getSharedPreferences("xenai_monitor_prefs", Context.MODE_PRIVATE).edit()
            .putString("device_auth_token", "t1").putString("server_url", "http://localhost:8080").commit()
        assertEquals("t1", app.getAuthToken())
        assertEquals("http://localhost:8080", app.getServerUrl())
    }

    @Test
    fun screenShareShowsOneIndicatorUntilStopped() {
        app.startForegroundService(Intent(app, ScreenShareService::class.java))
        val intent = shadowOf(app).nextStartedService
        assertEquals(ScreenShareService::class.java.name, app.packageManager.resolveService(intent, 0)!!.serviceInfo.name)
        val controller = Robolectric.buildService(ScreenShareService::class.java, intent).create().startCommand(0, 1)
        // A second start command checks that repeated starts do not post a second notification.
        controller.startCommand(0, 2)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(manager)
        val shown = nm.allNotifications.single()
        assertSame(shown, nm.getNotification(4040))
        assertEquals("xenai_screen_share", shown.channelId)
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(shown.channelId).importance)
        assertTrue(shown.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(ScreenShareService.isRunning)
        // A null binder means the service can only be started, not bound.
        assertNull(controller.get().onBind(intent))
        controller.destroy()
        assertTrue(nm.allNotifications.isEmpty())
        assertFalse(ScreenShareService.isRunning)
    }
}
