package app.garsavik.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives three kinds of events:
 *
 *  - `app.garsavik.action.REBIND_LISTENER` — fired every 12 hours by
 *    [ListenerWatchdog]'s `setInexactRepeating` alarm.
 *  - [Intent.ACTION_BOOT_COMPLETED] — rebind and re-arm the watchdog after reboot.
 *  - [Intent.ACTION_MY_PACKAGE_REPLACED] — rebind after a self-update.
 */
class RebindReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_REBIND = "app.garsavik.action.REBIND_LISTENER"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                // Rebind the listener and re-arm the repeating alarm
                // (replaces an existing schedule).
                ListenerWatchdog.requestRebind(context)
                // This runs on every boot, and the fixed PendingIntent keeps it to one alarm.
                ListenerWatchdog.scheduleRepeating(context)
            }
            // These only rebind; the repeating alarm is not re-armed on these actions.
            ACTION_REBIND, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                ListenerWatchdog.requestRebind(context)
            }
        }
    }
}
