/*
 * Exercises the push path under Robolectric. The messaging service is called directly, its local
 * broadcasts reach the activity once the main looper idles, and the page is played by answering
 * the workspace check that the activity evaluates. The tests cover token delivery, a prepared
 * page, an unprepared page that gets a system notification, and a missing notification permission.
 */
package com.gartelix.cqgm2

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** The push server is played by calling the service; the page by answering evaluateJavascript. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val application = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val webView = shadowOf(controller.get().binding.webView)
    /**
     * The service is created once, and its callbacks are called directly in place of the push
     * server.
     */
    private val service = Robolectric.setupService(CqgfaFirebaseMessagingService::class.java)
    private val notificationManager = application.getSystemService(NotificationManager::class.java)!!

    @After
    fun close() = controller.close()

    private fun push(eventId: String) {
        // The gcm.n. keys are expected to become the message's notification title and body, and
        // the other keys become its data.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Order filled")
            putString("gcm.n.body", "ESZ6 bought")
            putString("event_id", eventId)
            putString("account", "A1")
        }))
        // Local broadcasts are posted to the main looper, so idling delivers the message to the
        // activity before the test reads the scripts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Plays the page's answer to the workspace check. */
    private fun answerPrepared(webView: ShadowWebView, prepared: Boolean) {
        assertTrue(webView.lastEvaluatedJavascript.contains("window.cfaWorkspace.isPrepared()"))
        // The callback receives the script's result as JSON text, so either true or false.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue(prepared.toString())
    }

    /** The argument of the page call [function] that the last script makes, parsed as JSON. */
    private fun argument(webView: ShadowWebView, function: String): JsonElement {
        val script = webView.lastEvaluatedJavascript
        assertTrue(script.startsWith("window.cfaWorkspace.$function("))
        // For example, window.cfaWorkspace.f("x"); gives "x", because the first ( follows the
        // function name and the last ) closes the call.
        return JsonParser.parseString(script.substringAfter("(").substringBeforeLast(")"))
    }

    @Test
    fun newTokenReachesThePage() {
        // An empty token must produce no page call at all.
        service.onNewToken("")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(webView.lastEvaluatedJavascript)

        service.onNewToken("token-1")
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("token-1", CqgfaApplication.tokenHolder!!.token)
        // The token arrives JSON-quoted, so it parses back as a string.
        assertEquals("token-1", argument(webView, "onFirebaseInstanceIdTokenRefresh").asString)
    }

    @Test
    fun preparedPageReceivesTheMessage() {
        // The permission gates the whole path, as the last test shows.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("7")
        answerPrepared(webView, true)

        // onPushNotificationReceived gets a JS string whose text is itself the message JSON, so
        // the argument is parsed twice.
        val text = argument(webView, "onPushNotificationReceived").asString
        assertEquals(
            JsonParser.parseString("""{"notification": {"title": "Order filled", "body": "ESZ6 bought"},
                "data": {"event_id": "7", "account": "A1"}}"""),
            JsonParser.parseString(text)
        )
        // A prepared page takes the message, so no system notification is posted.
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }

    @Test
    fun unpreparedPageGetsANotificationWhoseTapHandsTheDataOn() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("1")
        answerPrepared(webView, false)
        push("2")
        answerPrepared(webView, false)

        // The lookup uses tag 1 and id 0 after the second push, so each event_id keeps its own
        // notification instead of replacing the first.
        val notification = shadowOf(notificationManager).getNotification("1", 0)
        assertEquals("Order filled", shadowOf(notification).contentTitle)
        assertEquals("ESZ6 bought", shadowOf(notification).contentText)

        // The intent saved inside the tap's PendingIntent, which starts a fresh activity as a tap
        // would.
        val tap = shadowOf(notification.contentIntent).savedIntent
        Robolectric.buildActivity(MainActivity::class.java, tap).setup().use { started ->
            val startedWebView = shadowOf(started.get().binding.webView)
            answerPrepared(startedWebView, true)
            // Only the data part reaches the page, as an object, and the notification part is
            // dropped.
            assertEquals(
                JsonParser.parseString("""{"data": {"event_id": "1", "account": "A1"}}"""),
                argument(startedWebView, "onPushNotificationActionRequested")
            )
        }
    }

    @Test
    fun withoutThePermissionAMessageChangesNothing() {
        push("7")

        // Without the permission, neither a page check nor a notification happens.
        assertNull(webView.lastEvaluatedJavascript)
        assertTrue(shadowOf(notificationManager).allNotifications.isEmpty())
    }
}
