/*
 * Collects device health readings and exposes them to JavaScript through an Expo module
 * definition. The "snapshot" function merges the thermal, memory, display, power and device probe
 * maps into one map, each wrapped in safe so an exception empties only that probe's part, then
 * appends two unguarded uptime values. "lastExitReasons" turns up to five recorded process exits
 * into maps with readable names. The top-level isHomeApp and bootStart functions report whether
 * the app is the default home activity or holds the overlay permission, and openOverlaySettings
 * tries to open the matching system screen.
 */
package app.connnect.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Debug
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Display

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File

import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Native device probe exposed to JS as synchronous calls.
 *
 * Reports thermal state (PowerManager thermal status on API 29+ and the
 * hottest /sys/class/thermal zone), memory, display mode, screen/HDMI state,
 * basic device info, recent process exit reasons and the boot-start
 * (overlay permission) status. Each probe is isolated so one failing source
 * only drops its own keys.
 */
class ConnnectDiagnosticsModule : Module() {
  /**
   * Resolved on every access; inside the safe wrappers a missing React context turns that probe's
   * result into an empty map or list.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalStateException("No Android context")

  override fun definition() = ModuleDefinition {
    Name("ConnnectDiagnostics")

    // The probes use distinct keys, so putAll order does not matter; uptimes use integer division,
    // e.g. 12,345,678 ms becomes 12345 seconds.
    Function("snapshot") {
      buildMap<String, Any> {
        putAll(safe { thermal() })
        putAll(safe { memory() })
        putAll(safe { displayMode() })
        putAll(safe { power() })
        putAll(safe { device() })
        put("deviceUptimeSeconds", SystemClock.elapsedRealtime() / 1000)
        // Milliseconds since boot minus the boot-relative time this process started, e.g. (90,000
        // - 30,500) / 1000 = 59.
        put("processUptimeSeconds", (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()) / 1000)
      }
    }

    Function("lastExitReasons") {
      safeList { exitReasons() }
    }

    Function("bootStart") { safe { bootStart(context) } }
    Function("openBootStartSettings") { openOverlaySettings() }
  }

  /**
   * any stops at the first intent that launches without throwing, so the package-specific screen
   * is tried before the generic list; false only when both throw.
   */
  private fun openOverlaySettings(): Boolean {
    val activity = appContext.currentActivity
    return listOf(
      Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")),
      Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
    ).any { intent ->
      try {
        if (activity != null) {
          activity.startActivity(intent)
        } else {
          // An application context cannot start an activity without FLAG_ACTIVITY_NEW_TASK.
          context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        true
      } catch (_: Throwable) {
        false
      }
    }
  }

  /**
   * Catches Throwable, so Errors as well as exceptions yield an empty map.
   */
  private fun safe(block: () -> Map<String, Any>): Map<String, Any> = try {
    block()
  } catch (_: Throwable) {
    emptyMap()
  }

  private fun safeList(block: () -> List<Map<String, Any?>>): List<Map<String, Any?>> = try {
    block()
  } catch (_: Throwable) {
    emptyList()
  }

  private fun thermal(): Map<String, Any> {
    val result = mutableMapOf<String, Any>()

    // PowerManager.currentThermalStatus exists only from API 29, so older devices report just the
    // zone temperature.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
      val status = powerManager.currentThermalStatus
      result["thermalStatus"] = status
      result["thermalStatusName"] = when (status) {
        PowerManager.THERMAL_STATUS_NONE -> "normal"
        PowerManager.THERMAL_STATUS_LIGHT -> "light"
        PowerManager.THERMAL_STATUS_MODERATE -> "moderate"
        PowerManager.THERMAL_STATUS_SEVERE -> "severe"
        PowerManager.THERMAL_STATUS_CRITICAL -> "critical"
        PowerManager.THERMAL_STATUS_EMERGENCY -> "emergency"
        PowerManager.THERMAL_STATUS_SHUTDOWN -> "shutdown"
        else -> "unknown"
      }
    }

    // Take the highest plausible temperature across all thermal zones
    // rather than relying on a specific zone name.
    val hottest = File("/sys/class/thermal")
      .listFiles()
      ?.filter { it.name.startsWith("thermal_zone") }
      ?.mapNotNull { zone ->
        try {
          // Example: 45200 becomes 45.2; 200 stays 200 and fails the 150 upper bound; 0 or a
          // negative reading is dropped; unreadable or non-numeric files become null.
          val raw = File(zone, "temp").readText().trim().toDouble()
          // Values above 1000 are taken as millidegrees.
          val celsius = if (raw > 1000) raw / 1000.0 else raw
          celsius.takeIf { it in 1.0..150.0 }
        } catch (_: Throwable) {
          null
        }
      }
      ?.maxOrNull()

    // Rounds to one decimal: 45.26 × 10 = 452.6, rounded to 453, gives 45.3; the key is absent
    // when no zone passed the filter.
    hottest?.let { result["temperatureC"] = (it * 10).roundToLong() / 10.0 }

    return result
  }

  private fun memory(): Map<String, Any> {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memInfo = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memInfo)

    // availMem and totalMem are bytes and are truncated to whole MiB; Debug.getPss reports
    // kilobytes, hence the separate division by 1024.
    val mb = 1024 * 1024
    return mapOf(
      "memoryAvailableMb" to memInfo.availMem / mb,
      "memoryTotalMb" to memInfo.totalMem / mb,
      "memoryLow" to memInfo.lowMemory,
      "appMemoryMb" to (Debug.getPss() / 1024),
    )
  }

  private fun displayMode(): Map<String, Any> {
    val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
      .getDisplay(Display.DEFAULT_DISPLAY) ?: return emptyMap()

    // The physical mode and the real metrics can differ, for example a 3840×2160 output while the
    // UI is laid out at 1920×1080.
    val mode = display.mode
    val metrics = DisplayMetrics()
    @Suppress("DEPRECATION")
    display.getRealMetrics(metrics)

    // Distinct supported modes as "width×height@hz", capped at 12 entries.
    val supportedModes = display.supportedModes
      .map { "${it.physicalWidth}×${it.physicalHeight}@${it.refreshRate.roundToInt()}" }
      .distinct()
      .take(12)

    return mapOf(
      "outputWidth" to mode.physicalWidth,
      "outputHeight" to mode.physicalHeight,
      "outputRefreshRate" to ((mode.refreshRate * 100).roundToInt() / 100.0),
      "uiWidth" to metrics.widthPixels,
      "uiHeight" to metrics.heightPixels,
      "densityDpi" to metrics.densityDpi,
      "supportedModes" to supportedModes,
    )
  }

  private fun power(): Map<String, Any> {
    val result = mutableMapOf<String, Any>()

    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    result["screenOn"] = powerManager.isInteractive

    // HDMI cable detection: registering a null receiver returns the last
    // sticky ACTION_HDMI_AUDIO_PLUG broadcast, if any.
    val hdmiIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      // The overload taking receiver flags exists only from API 33; older releases use the
      // two-argument form.
      context.registerReceiver(
        null,
        IntentFilter(android.media.AudioManager.ACTION_HDMI_AUDIO_PLUG),
        Context.RECEIVER_EXPORTED,
      )
    } else {
      @Suppress("UnspecifiedRegisterReceiverFlag")
      context.registerReceiver(null, IntentFilter(android.media.AudioManager.ACTION_HDMI_AUDIO_PLUG))
    }
    hdmiIntent?.let {
      // A missing extra defaults to -1 and reads as not connected; when no sticky broadcast exists
      // the key is omitted entirely.
      val state = it.getIntExtra(android.media.AudioManager.EXTRA_AUDIO_PLUG_STATE, -1)
      result["hdmiConnected"] = state == 1
    }

    return result
  }

  private fun device(): Map<String, Any> {
    val result = mutableMapOf<String, Any>()

    result["androidVersion"] = Build.VERSION.RELEASE
    result["androidSdk"] = Build.VERSION.SDK_INT
    result["hardware"] = Build.HARDWARE
    result["board"] = Build.BOARD

    // SOC_MODEL/SOC_MANUFACTURER are API 31+ — simply omitted on older
    // firmware rather than failing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      result["socModel"] = Build.SOC_MODEL
      result["socManufacturer"] = Build.SOC_MANUFACTURER
    }

    return result
  }

  private fun exitReasons(): List<Map<String, Any?>> {
    // getHistoricalProcessExitReasons needs API 30; pid 0 asks for every process of this package
    // and 5 caps the count.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()

    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val historical = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 5)

    return historical.map { exit ->
      mapOf(
        "reason" to exit.reason,
        "reasonName" to exitReasonName(exit.reason),
        "description" to exit.description,
        "timestamp" to exit.timestamp.toDouble(),
        "status" to exit.status,
        "importance" to exit.importance,
        "pssMb" to (exit.pss / 1024),
        "rssMb" to (exit.rss / 1024),
      )
    }
  }

  private fun exitReasonName(reason: Int): String = when (reason) {
    ApplicationExitInfo.REASON_EXIT_SELF -> "exited"
    ApplicationExitInfo.REASON_SIGNALED -> "signalled"
    ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
    ApplicationExitInfo.REASON_CRASH -> "crash"
    ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
    ApplicationExitInfo.REASON_ANR -> "not_responding"
    ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "start_failed"
    ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
    ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "too_many_resources"
    // Both user-requested and user-stopped exits share one name, so JavaScript cannot tell them
    // apart by reasonName.
    ApplicationExitInfo.REASON_USER_REQUESTED,
    ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
    ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
    ApplicationExitInfo.REASON_OTHER -> "other"
    else -> "unknown"
  }
}

/**
 * When no default home is set the resolved activity is typically the system chooser, whose package
 * differs, so this returns false; a null result also gives false.
 */
fun isHomeApp(context: Context): Boolean {
  val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
  val resolved = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
  return resolved?.activityInfo?.packageName == context.packageName
}

fun bootStart(context: Context): Map<String, Any> {
  // Only isHomeApp is guarded here; a failure in canDrawOverlays propagates to the caller's safe
  // wrapper.
  val homeApp = runCatching { isHomeApp(context) }.getOrDefault(false)
  val overlayAllowed = Settings.canDrawOverlays(context)
  val status = when {
    homeApp -> "home_app"
    // Being the home app wins over the permission check, and below API 29 the status is "allowed"
    // even when overlayAllowed is false.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !overlayAllowed -> "needs_permission"
    else -> "allowed"
  }
  return mapOf(
    "status" to status,
    "homeApp" to homeApp,
    "overlayAllowed" to overlayAllowed,
  )
}
