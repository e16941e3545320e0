/*
 * Robolectric tests for the reminder settings dialog, ReminderManager and ReminderReceiver. They
 * check results through the shadow AlarmManager's scheduled alarms, the saved preferences and the
 * posted notifications. Each test gets its own activity from the field initialiser. It opens the
 * dialog with the settings button, finds the switch and the two radio buttons by walking the
 * dialog's view tree, and presses a dialog button, idling the main looper so that posted work
 * runs.
 */
package co.ke.topimage.clockapp

import android.Manifest
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Switch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    /**
     * JUnit creates a new test-class instance for each test, so every test starts with a freshly
     * set-up activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val alarms = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    private fun openDialog(): AlertDialog {
        activity.findViewById<View>(R.id.reminderSettingsButton)!!.performClick()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /**
     * The walk is depth-first with each parent before its children, so views come out in layout
     * order; the radio-button indexing below relies on this.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> find(dialog: AlertDialog): List<T> =
        views(dialog.window!!.decorView).filterIsInstance<T>()

    private fun press(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The hours of the alarms set, each checked to be its next coming time. */
    private fun alarmHours(): List<Int> = alarms.scheduledAlarms.map {
        val now = System.currentTimeMillis()
        // Each alarm must lie after now and within one day, as schedule's next-coming-time rule
        // gives.
        assertTrue(it.triggerAtTime > now && it.triggerAtTime <= now + AlarmManager.INTERVAL_DAY)
        val at = Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }
        // The three fields are never negative, so their sum is 0 only when the alarm sits exactly
        // on the hour.
        assertEquals(0, at.get(Calendar.MINUTE) + at.get(Calendar.SECOND) + at.get(Calendar.MILLISECOND))
        at.get(Calendar.HOUR_OF_DAY)
    }.sorted()

    @Test
    fun dialogShowsWhatIsSavedAndDimsTheShiftsWhileOff() {
        ReminderManager.apply(activity, true, "9 AM - 6 PM")
        val dialog = openDialog()
        val switch = find<Switch>(dialog).single()
        // In layout order, the first radio button is 8 AM - 5 PM and the second is 9 AM - 6 PM.
        val (shift85, shift96) = find<RadioButton>(dialog)
        assertTrue(switch.isChecked)
        assertEquals("9 AM - 6 PM", shift96.text)
        assertTrue(shift96.isChecked && !shift85.isChecked)
        assertTrue(shift96.isEnabled)

        switch.isChecked = false
        assertFalse(shift85.isEnabled || shift96.isEnabled)
        // Turning reminders off dims the shifts' container to 0.4 alpha as well as disabling the
        // buttons.
        assertEquals(0.4f, (shift96.parent as View).alpha)
    }

    @Test
    fun saveOnSetsTheShiftsTwoRemindersAndAsksForThePermissions() {
        val dialog = openDialog()
        find<Switch>(dialog).single().isChecked = true
        // Index 1 is the 9 AM - 6 PM shift.
        find<RadioButton>(dialog)[1].isChecked = true
        press(dialog, DialogInterface.BUTTON_POSITIVE)

        assertTrue(ReminderManager.isEnabled(activity))
        assertEquals("9 AM - 6 PM", ReminderManager.getShift(activity))
        assertEquals(listOf(9, 18), alarmHours())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Saving with reminders on also asks for the notification permission and opens the
        // exact-alarm settings screen.
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)

        // Applying again replaces the two reminders.
        ReminderManager.apply(activity, true, "8 AM - 5 PM")
        // Only two alarms remain, because apply reuses the same two PendingIntents and each new
        // alarm replaces the old one.
        assertEquals(listOf(8, 17), alarmHours())
    }

    @Test
    fun saveOffCancelsTheRemindersAndKeepsTheShift() {
        ReminderManager.apply(activity, true, "9 AM - 6 PM")
        val dialog = openDialog()
        find<Switch>(dialog).single().isChecked = false
        press(dialog, DialogInterface.BUTTON_POSITIVE)
        assertFalse(ReminderManager.isEnabled(activity))
        assertEquals("9 AM - 6 PM", ReminderManager.getShift(activity))
        // Turning reminders off cancels both alarms but keeps the saved shift.
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun cancelChangesNothing() {
        ReminderManager.apply(activity, true, "9 AM - 6 PM")
        val dialog = openDialog()
        find<Switch>(dialog).single().isChecked = false
        find<RadioButton>(dialog)[0].isChecked = true
        press(dialog, DialogInterface.BUTTON_NEGATIVE)
        // The negative button discards the changed switch and radio choice, so the saved state and
        // the alarms stay as they were.
        assertTrue(ReminderManager.isEnabled(activity))
        assertEquals("9 AM - 6 PM", ReminderManager.getShift(activity))
        assertEquals(listOf(9, 18), alarmHours())
    }

    @Test
    fun dueReminderPostsItsNotificationAndIsSetAgain() {
        ReminderManager.apply(activity, true, "8 AM - 5 PM")
        // Picks the alarm with the later hour, 17, which is the clock-out reminder.
        val clockOut = alarms.scheduledAlarms.maxBy { Calendar.getInstance().apply { timeInMillis = it.triggerAtTime }.get(Calendar.HOUR_OF_DAY) }
        // Sending the PendingIntent delivers the broadcast to ReminderReceiver as the firing alarm
        // would.
        clockOut.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        val notifications = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val posted = shadowOf(notifications.allNotifications.single())
        assertEquals("Time to clock out", posted.contentTitle)
        assertEquals(activity.getString(R.string.reminder_notif_clock_out_text), posted.contentText)
        assertEquals("Clock reminders", notifications.notificationChannels.single().name)
        // The hours are still 8 and 17, each within the next day, because the receiver's apply set
        // both alarms again.
        assertEquals(listOf(8, 17), alarmHours())
    }
}
