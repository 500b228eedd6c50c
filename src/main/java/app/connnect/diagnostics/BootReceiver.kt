package app.connnect.diagnostics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * Opens the app's launch activity after boot/quick-boot, unless the app is already
 * the home app.
 */
class BootReceiver : BroadcastReceiver() {

    /**
     * Waits START_DELAY_MS on the main looper before opening anything, and any Throwable from open
     * is swallowed.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action !in START_ACTIONS) return
        val app = context.applicationContext
        // goAsync keeps the broadcast pending past onReceive's return so the delayed post can
        // still run.
        val pending = goAsync()
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                open(app)
            } catch (_: Throwable) {
            } finally {
                // Runs even when open throws, so the pending result is always finished.
                pending.finish()
            }
        }, START_DELAY_MS)
    }

    private fun open(context: Context) {
        if (isHomeApp(context)) return

        val pm = context.packageManager
        // Prefers the leanback launch intent, falls back to the standard one, and returns if
        // neither exists.
        val launcher = pm.getLeanbackLaunchIntentForPackage(context.packageName)
            ?: pm.getLaunchIntentForPackage(context.packageName)
            ?: return

        // NEW_TASK is needed because the activity starts from an application context, not an
        // activity.
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        context.startActivity(launcher)
    }

    private companion object {
        const val START_DELAY_MS = 4_000L

        val START_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON"
        )
    }
}
