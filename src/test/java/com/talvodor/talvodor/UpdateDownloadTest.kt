/*
 * Drives the update-download channel methods and checks, through Robolectric shadows, the
 * foreground service and the notifications they produce. Id 4101 is the ongoing progress
 * notification posted by UpdateDownloadService, and 4102 is the auto-cancelling result notice.
 * Each channel call must answer Reply(true, null). Because the service instance is shared across
 * tests, the After hook clears any forced startForeground failure and destroys the service.
 */
package com.talvodor.talvodor

import android.app.ForegroundServiceStartNotAllowedException
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ServiceInfo
import com.talvodor.host.Host
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateDownloadTest {
    /**
     * Shadow of the system NotificationManager, read anew on each use.
     */
    private val nm get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java))
    private val service get() = shadowOf(Host.service(UpdateDownloadService::class.java))

    /**
     * Asserts that the method succeeded with a null value; nothing is returned.
     */
    private fun call(method: String, args: Any? = null) =
        assertEquals(Host.Reply(true, null), Host.call("talvodor", method, args))

    /**
     * A tap must open MainActivity: the pending intent's saved intent targets that class.
     */
    private fun opensApp(n: Notification) =
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)

    /**
     * Sends a percent update, then returns the shadow of the 4101 notification, or null when none
     * is posted.
     */
    private fun progress(percent: Int) = call("updateDownloadProgress", mapOf("percent" to percent)).let { nm.getNotification(4101)?.let(::shadowOf) }

    @Before
    fun launch() {
        Host.install()
        Host.launch(null)
    }

    // Host keeps one service instance for the JVM and does not destroy it after stopSelf: do it here.
    @After
    fun destroy() = Host.service(UpdateDownloadService::class.java).run { shadowOf(this).setThrowInStartForeground(null); onDestroy() }

    @Test
    fun startUpdateDownloadRunsTheServiceInTheForeground() {
        call("startUpdateDownload", mapOf("title" to "Talvodor 2.0"))
        val n = service.lastForegroundNotification
        assertEquals(4101, service.lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, Host.service(UpdateDownloadService::class.java).foregroundServiceType)
        assertEquals("talvodor_update_download", n.channelId)
        assertNotNull(Host.app.getSystemService(NotificationManager::class.java).getNotificationChannel("talvodor_update_download"))
        assertEquals("progress", n.category)
        assertEquals("Talvodor 2.0", shadowOf(n).contentTitle)
        // Before any progress arrives the bar is indeterminate, and the notification cannot be
        // swiped away.
        assertTrue(shadowOf(n).isOngoing && shadowOf(n).isIndeterminate)
        opensApp(n)
    }

    @Test
    fun progressBarIsClampedAndIndeterminateBelowZero() {
        call("startUpdateDownload", mapOf("title" to "v2"))
        // The text shows the raw percent, but the bar is clamped: 150 is drawn as 100 of max 100.
        progress(150)!!.run { assertEquals("150%", contentText); assertEquals(100, progress); assertEquals(100, max) }
        // A negative percent drops the text and goes back to an indeterminate bar.
        progress(-1)!!.run { assertNull(contentText); assertTrue(isIndeterminate) }
    }

    @Test
    fun stopUpdateDownloadRemovesTheNotification() {
        call("startUpdateDownload", mapOf("title" to "v2"))
        call("stopUpdateDownload")
        assertNull(nm.getNotification(4101))
        assertTrue(service.isForegroundStopped)
        // Once the download is stopped, a later progress update does not post the notification
        // again.
        assertNull(progress(30))
    }

    @Test
    fun aRefusedForegroundStartStopsTheService() {
        // Makes startForeground throw the way Android does for a background start.
        service.setThrowInStartForeground(ForegroundServiceStartNotAllowedException("background"))
        call("startUpdateDownload", mapOf("title" to "v2"))
        assertNull(nm.getNotification(4101))
        // The refusal ends in stopSelf instead of a posted notification.
        assertTrue(service.stopSelfId > 0)
        assertNull(progress(30))
    }

    @Test
    fun showUpdateNoticePostsATapToOpenNotice() {
        showNotice()
        val n = nm.getNotification(4102)
        assertEquals("talvodor_update_result", n.channelId)
        assertEquals("Tap to install", shadowOf(n).contentText)
        // FLAG_AUTO_CANCEL removes the notice when it is tapped.
        assertTrue(n.flags and Notification.FLAG_AUTO_CANCEL != 0)
        opensApp(n)
    }

    @Test
    fun cancelUpdateNoticeRemovesIt() {
        showNotice()
        call("cancelUpdateNotice")
        assertNull(nm.getNotification(4102))
    }

    private fun showNotice() = call("showUpdateNotice", mapOf("title" to "Update ready", "text" to "Tap to install"))
}
