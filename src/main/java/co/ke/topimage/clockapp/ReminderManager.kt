/*
 * Stores whether shift reminders are on and which shift is chosen in private shared preferences,
 * and turns that choice into two one-shot broadcast alarms aimed at ReminderReceiver. apply writes
 * the preferences first, then either sets both alarms for the shift's next start and end hours or
 * cancels them. Each alarm fires once, so ReminderReceiver calls apply again after it fires to set
 * the next day's alarm. Both PendingIntents use request code 0 and differ only by their intent
 * action, which keeps them as two separate alarms.
 */
package co.ke.topimage.clockapp

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar

/**
 * Keeps the reminder choice and sets the daily clock-in reminder at the shift's start and the
 * clock-out reminder at its end, or cancels both when reminders are off.
 */
object ReminderManager {
    private const val PREFS = "reminders"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_SHIFT = "shift"

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, false)

    /**
     * With nothing saved, the shift reads as "8 AM - 5 PM" and reminders read as off.
     */
    fun getShift(context: Context): String = prefs(context).getString(KEY_SHIFT, null) ?: "8 AM - 5 PM"

    /** Saves the choice and replaces both reminders; each is set at its next coming time. */
    fun apply(context: Context, enable: Boolean, shift: String) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enable).putString(KEY_SHIFT, shift).apply()
        // Any shift other than 9 AM - 6 PM is taken as 8 AM - 5 PM, as the dialog does.
        val (start, end) = if (shift == "9 AM - 6 PM") 9 to 18 else 8 to 17
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val clockIn = pendingIntent(context, ReminderReceiver.ACTION_CLOCK_IN)
        val clockOut = pendingIntent(context, ReminderReceiver.ACTION_CLOCK_OUT)
        if (enable) {
            schedule(alarmManager, clockIn, start)
            schedule(alarmManager, clockOut, end)
        } else {
            // The PendingIntent is built the same way as when it was set, so this cancel matches
            // and removes the alarm that an earlier apply set.
            alarmManager.cancel(clockIn)
            alarmManager.cancel(clockOut)
        }
    }

    private fun schedule(alarmManager: AlarmManager, operation: PendingIntent, hour: Int) {
        val at = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // For example, at 10:30 with hour 9, today's 09:00 has passed, so the alarm moves to
            // 09:00 tomorrow. At exactly 09:00 it also moves because the test is <=, so
            // rescheduling from inside the firing alarm never sets the same instant again.
            if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
        }.timeInMillis
        // Without the exact-alarm permission on Android 12+ the reminder may come a little late.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            // RTC_WAKEUP together with AllowWhileIdle wakes the device and fires even while it is
            // idle.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, operation)
        }
    }

    /** The same action always gives the same PendingIntent, so a new alarm replaces the old one. */
    private fun pendingIntent(context: Context, action: String): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0, Intent(context, ReminderReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
