/*
 * Handles the two reminder broadcasts and ignores any other action. It makes sure the
 * high-importance reminder channel exists, then posts a notification whose title and text depend
 * on the action. Finally it runs ReminderManager.apply again with the saved choice, so the
 * one-shot alarms are set for their next times.
 */
package co.ke.topimage.clockapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/** Posts a due clock-in or clock-out reminder and sets it again for the next day. */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val clockIn = intent.action == ACTION_CLOCK_IN
        // An intent with any other action returns here, before anything is posted or rescheduled.
        if (!clockIn && intent.action != ACTION_CLOCK_OUT) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists adds no second channel, so this call can
            // run on every broadcast.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, context.getString(R.string.reminder_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                ).apply { description = context.getString(R.string.reminder_channel_description) }
            )
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(context.getString(
                if (clockIn) R.string.reminder_notif_clock_in_title else R.string.reminder_notif_clock_out_title
            ))
            .setContentText(context.getString(
                if (clockIn) R.string.reminder_notif_clock_in_text else R.string.reminder_notif_clock_out_text
            ))
            .setAutoCancel(true)
            .build()
        // Fixed IDs keep one notification of each kind, so a new clock-in reminder replaces an
        // unread earlier one rather than stacking with it.
        manager.notify(if (clockIn) 1 else 2, notification)
        // The reminder that is due now comes next at the same time tomorrow; the other one stays.
        ReminderManager.apply(context, ReminderManager.isEnabled(context), ReminderManager.getShift(context))
    }

    companion object {
        const val ACTION_CLOCK_IN = "co.ke.topimage.clockapp.CLOCK_IN"
        const val ACTION_CLOCK_OUT = "co.ke.topimage.clockapp.CLOCK_OUT"
        private const val CHANNEL_ID = "reminders"
    }
}
