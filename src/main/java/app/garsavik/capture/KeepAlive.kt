package app.garsavik.capture

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Keep-alive / restriction diagnostics and repairs for capture reliability.
 *
 * These helpers check each signal and deep-link to the matching system page
 * so the user can change what remains.
 */
object KeepAlive {

    private const val TAG = "KeepAlive"

    /**
     * Uses the same granted-packages check as the watchdog, so both report access the same way.
     */
    fun listenerEnabled(context: Context): Boolean = ListenerWatchdog.isEnabled(context)

    fun batteryExempt(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun openNotificationAccess(context: Context) {
        launch(context, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }

    fun openBatteryExemption(context: Context) {
        val direct = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${context.packageName}"),
        )
        // The direct request dialog may have no handler, so the details page is the fallback and
        // the button always leads somewhere.
        if (!launch(context, direct)) openAppDetails(context)
    }

    /**
     * MIUI/HyperOS-specific autostart page. Falls back to the app details
     * page when it can't be launched.
     */
    fun openAutostart(context: Context) {
        val miui = Intent("miui.intent.action.OP_AUTO_START").setComponent(
            ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity",
            ),
        )
        // This component exists only on that vendor's builds. Elsewhere it fails to resolve and
        // the details page opens.
        if (!launch(context, miui)) openAppDetails(context)
    }

    fun openAppDetails(context: Context) {
        // The result is ignored because there is no further fallback past this page.
        launch(
            context,
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
        )
    }

    // Returns true only if a resolvable activity was found and started, so callers
    // can fall back to app settings instead of stranding the user on a dead button.
    private fun launch(context: Context, intent: Intent): Boolean {
        // Resolving first skips vendor or missing pages without throwing. The catches still cover
        // a handler that vanishes or refuses the caller before it starts.
        if (intent.resolveActivity(context.packageManager) == null) {
            Log.w(TAG, "no handler for ${intent.action} — falling back")
            return false
        }
        return try {
            // The caller may pass an application or receiver context, and starting an activity
            // from a non-Activity context without this flag throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (t: ActivityNotFoundException) {
            Log.w(TAG, "launch failed: ${t.message}")
            false
        } catch (t: SecurityException) {
            Log.w(TAG, "launch denied: ${t.message}")
            false
        }
    }
}
