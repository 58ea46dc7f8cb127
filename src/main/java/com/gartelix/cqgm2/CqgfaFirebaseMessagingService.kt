/*
 * Relays push events to the app's own receivers as local broadcasts. A new token goes out under
 * one action, with the token as an extra. Each message is reshaped into a map, serialized by Gson,
 * and sent under another action as a JSON string.
 */
package com.gartelix.cqgm2

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

/** Hands push tokens and messages to MainActivity.MessageReceiver as local broadcasts. */
class CqgfaFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("CqgfaFirebaseMessagingService.NewToken").putExtra("token", token)
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Gives JSON like {"notification":{"title":…,"body":…},"data":{…}}, and the notification
        // key is left out when the message carries none.
        val json = buildMap {
            message.notification?.let {
                put("notification", mapOf("title" to it.title, "body" to it.body))
            }
            put("data", message.data)
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent("CqgfaFirebaseMessagingService.MessageReceived")
                .putExtra("notificationMessageJsonString", Gson().toJson(json))
        )
    }
}
