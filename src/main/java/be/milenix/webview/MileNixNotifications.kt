package be.milenix.webview

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.edit
import java.util.UUID

/** Converts background payloads into stable tray entries. */
object MileNixNotifications {
    const val CHANNEL_ID = "milenix_alerts"
    private const val NOTIFICATION_ID = 1
    private const val HISTORY_WINDOW_MS = 7L * 24L * 60L * 60L * 1_000L
    private const val HISTORY_LIMIT = 128

    private val charcoal = Color.rgb(0x10, 0x15, 0x1b)

    internal fun largeIcon(context: Context): Bitmap? {
        val mark = BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification_brand_source)
            ?: return null
        val size =
            (64 * context.resources.displayMetrics.density)
                .toInt()
                .coerceIn(64, 256)
        val composited = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(composited)
        val centre = size / 2f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            color = Color.WHITE
        }
        canvas.drawCircle(centre, centre, centre, paint)
        val scale = size * 0.76f / maxOf(mark.width, mark.height)
        val width = mark.width * scale
        val height = mark.height * scale
        canvas.drawBitmap(
            mark,
            null,
            RectF(centre - width / 2f, centre - height / 2f, centre + width / 2f, centre + height / 2f),
            paint,
        )
        return composited
    }

    private fun channel(context: Context, manager: NotificationManager) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.db_alerts_channel),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = context.getString(R.string.db_alerts_channel_description)
            enableLights(true)
            lightColor = Color.rgb(0xff, 0xd2, 0x00)
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }

    @Synchronized
    fun post(context: Context, message: NotificationPayload): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        if (!manager.areNotificationsEnabled()) return false
        channel(context, manager)
        val channel = manager.getNotificationChannel(CHANNEL_ID)
        if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
            return false
        }
        val now = System.currentTimeMillis()
        val deliveries = context.getSharedPreferences("milenix_push_ids", Context.MODE_PRIVATE)
        val deliveryId = message.deliveryKey
        if (deliveryId != null && now - deliveries.getLong(deliveryId, 0) in 0..<HISTORY_WINDOW_MS) return false
        val token = deliveryId ?: UUID.randomUUID().toString()
        val tag = "milenix:$token"

        val intent = Intent(context, MainActivity::class.java).apply {
            action = "${context.packageName}.$tag"
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            message.targetUrl?.let { putExtra("target_url", it) }
        }
        val open = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(largeIcon(context))
            .setContentTitle(message.title)
            .setContentText(message.body.takeIf(String::isNotEmpty))
            .setColor(charcoal)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setContentIntent(open)
        if (message.body.isNotEmpty()) {
            notification.setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
        }
        try {
            manager.notify(tag, NOTIFICATION_ID, notification.build())
        } catch (e: SecurityException) {
            return false
        }
        if (deliveryId != null) {
            // Keep only the most recent delivery ids seen within the history window.
            val retained =
                deliveries.all.entries
                    .filter { (id, timestamp) ->
                        id != deliveryId &&
                            (timestamp as? Long)?.let { now - it in 0..<HISTORY_WINDOW_MS } == true
                    }
                    .sortedByDescending { (_, timestamp) -> timestamp as Long }
                    .take(HISTORY_LIMIT - 1)
                    .map { (id, _) -> id }
                    .toSet()
            deliveries.edit {
                deliveries.all.keys.filterNot { it in retained }.forEach { remove(it) }
                putLong(deliveryId, now)
            }
        }
        return true
    }
}
