/*
 * Registers the default push channel, with its id and name taken from string resources, as a side
 * effect of construction, and keeps no state.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.gartelix.cqgm2.prodchina.R

/** Creates the channel that push notifications are posted to. */
class NotificationHelper(context: Context) {
    init {
        // Channels exist only from Android O, so on older versions construction does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                context.getString(R.string.default_notification_channel_id),
                context.getString(R.string.default_notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            context.getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(channel)
        }
    }
}
