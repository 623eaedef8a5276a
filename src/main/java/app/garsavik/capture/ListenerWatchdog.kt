package app.garsavik.capture

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.service.notification.NotificationListenerService
import android.util.Log

import androidx.core.app.NotificationManagerCompat

import app.garsavik.SettingsKeys

/**
 * Keeps the NotificationListener bound: rebind requests, a last-resort
 * component toggle, and a repeating alarm that triggers rebinds.
 */
object ListenerWatchdog {

    private const val TAG = "ListenerWatchdog"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** True iff the user has granted Notification Access to this app. */
    fun isEnabled(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context)
            .contains(context.packageName)

    /**
     * Records the request, then asks the system to rebind our listener.
     */
    fun requestRebind(context: Context) {
        // Both counters rise before the attempt, so they count requests, not successful rebinds.
        val p = prefs(context)
        p.edit()
            .putInt(SettingsKeys.REBIND_REQUEST_COUNT, p.getInt(SettingsKeys.REBIND_REQUEST_COUNT, 0) + 1)
            .putLong(SettingsKeys.LAST_REBIND_REQUEST_AT, System.currentTimeMillis())
            .apply()
        try {
            NotificationListenerService.requestRebind(
                ComponentName(context, NotificationCaptureService::class.java)
            )
            Log.d(TAG, "rebind requested (enabled=${isEnabled(context)})")
        } catch (t: Throwable) {
            Log.w(TAG, "rebind failed: ${t.message}")
        }
    }

    /**
     * Last-resort recovery: toggle our own listener component with
     * DONT_KILL_APP, then rebind. Skipped when notification access
     * isn't granted.
     */
    fun hardResetListener(context: Context) {
        val p = prefs(context)
        p.edit()
            .putInt(SettingsKeys.HARD_RESET_COUNT, p.getInt(SettingsKeys.HARD_RESET_COUNT, 0) + 1)
            .putLong(SettingsKeys.LAST_HARD_RESET_AT, System.currentTimeMillis())
            .apply()
        // The counter is written before this check, so skipped resets still raise
        // hard_reset_count.
        if (!isEnabled(context)) {
            Log.w(TAG, "hard reset skipped: notification access not granted")
            return
        }
        try {
            val pm = context.packageManager
            val component = ComponentName(context, NotificationCaptureService::class.java)
            // Disable must come before enable; reversing them would leave the listener off.
            // DONT_KILL_APP keeps the current process alive through the toggle.
            pm.setComponentEnabledSetting(
                component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
            pm.setComponentEnabledSetting(
                component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            Log.d(TAG, "listener component toggled (disable → enable)")
        } catch (t: Throwable) {
            Log.e(TAG, "hard reset failed: ${t.message}")
        }
        // This runs even when the toggle threw, so a rebind is always requested once access is
        // granted.
        requestRebind(context)
    }

    /**
     * Schedules a repeating INEXACT 12-hour alarm that makes [RebindReceiver]
     * call [requestRebind].
     */
    fun scheduleRepeating(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 12 × 60 × 60,000 = 43,200,000 ms. The first alarm fires one interval from now, not
        // immediately.
        val interval = 12 * 60 * 60_000L
        am.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + interval,
            interval,
            alarmIntent(context)
        )
    }

    /**
     * The same request code and intent give the same PendingIntent, so rescheduling replaces the
     * earlier alarm instead of adding another. FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private fun alarmIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(context, RebindReceiver::class.java).setAction(RebindReceiver.ACTION_REBIND),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
