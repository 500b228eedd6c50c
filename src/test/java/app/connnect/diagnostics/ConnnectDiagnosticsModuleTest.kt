/*
 * Tests the diagnostics module through HostExample's loader and its calls by name, and sets up
 * device state with Robolectric shadows before each call. The two top-level helpers register
 * package-manager resolutions, so that intents such as home or overlay settings resolve to a
 * chosen activity; BootReceiverTest uses them as well. Each test reads back the plain maps and
 * lists that the module returns, as JS would receive them.
 */
package app.connnect.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.media.AudioManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import app.connnect.tv.MainActivity
import expo.modules.kotlin.modules.Module
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowSettings

/** Makes [intent] resolve to the activity [activityName] of [activityPackage]. */
fun resolveActivity(context: Context, intent: Intent, activityPackage: String, activityName: String) {
  val resolved = ResolveInfo().apply {
    activityInfo = ActivityInfo().apply {
      packageName = activityPackage
      name = activityName
    }
  }
  // Only intents that match this one are made to resolve, and each call adds a resolution for that
  // intent to the shadow.
  shadowOf(context.packageManager).addResolveInfoForIntent(intent, resolved)
}

/** Makes the home intent resolve to this app, as when it is the TV's launcher. */
fun makeHomeApp(context: Context) = resolveActivity(
  context, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), context.packageName, MainActivity::class.java.name,
)

@RunWith(RobolectricTestRunner::class)
class ConnnectDiagnosticsModuleTest {
  private val application = RuntimeEnvironment.getApplication()

  // Each call builds a fresh module, and passing context = null imitates a host that has no
  // Android context.
  private fun module(context: Context? = application, activity: MainActivity? = null): Module =
    HostExample.loadModules(context, activity).single()

  private fun call(function: String, module: Module = module()) = HostExample.call(module, function)

  @Test
  fun snapshotReportsDeviceState() {
    shadowOf(application.getSystemService(ActivityManager::class.java)).setMemoryInfo(
      ActivityManager.MemoryInfo().apply {
        availMem = 3_900_000_000
        // This is 8 GiB in bytes, and dividing it by 1,048,576 gives the expected 8192 MB.
        totalMem = 8L * 1024 * 1024 * 1024
        lowMemory = true
      }
    )
    shadowOf(application.getSystemService(PowerManager::class.java)).apply {
      setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
      turnScreenOn(false)
    }
    // A sticky broadcast stays available to receivers registered later, so the module can read the
    // HDMI plug state without the broadcast being sent again.
    application.sendStickyBroadcast(
      Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1)
    )

    val snapshot = call("snapshot") as Map<*, *>

    // 3,900,000,000 bytes divided by 1,048,576 is about 3719.3, so the test expects whole
    // megabytes with the fraction dropped.
    assertEquals(3719L, snapshot["memoryAvailableMb"])
    assertEquals(8192L, snapshot["memoryTotalMb"])
    assertEquals(true, snapshot["memoryLow"])
    assertEquals(PowerManager.THERMAL_STATUS_SEVERE, snapshot["thermalStatus"])
    assertEquals("severe", snapshot["thermalStatusName"])
    assertEquals(false, snapshot["screenOn"])
    assertEquals(true, snapshot["hdmiConnected"])
    assertEquals(35, snapshot["androidSdk"])
    val displayAndUptimeKeys = listOf(
      "outputWidth", "outputHeight", "outputRefreshRate", "uiWidth", "uiHeight", "densityDpi",
      "supportedModes", "deviceUptimeSeconds", "processUptimeSeconds",
    )
    assertTrue(snapshot.keys.containsAll(displayAndUptimeKeys))
  }

  @Test
  fun lastExitReasonsGivesFiveNamedRecords() {
    val activityManager = shadowOf(application.getSystemService(ActivityManager::class.java))
    // This adds six records in list order with timestamps from 1,000 to 6,000 ms, and the test
    // expects reason 999 to be named unknown.
    listOf(
      ApplicationExitInfo.REASON_LOW_MEMORY,
      ApplicationExitInfo.REASON_CRASH,
      999,
      ApplicationExitInfo.REASON_USER_REQUESTED,
      ApplicationExitInfo.REASON_USER_STOPPED,
      ApplicationExitInfo.REASON_ANR,
    ).forEachIndexed { i, reason ->
      activityManager.addApplicationExitInfo(
        ApplicationExitInfoBuilder.newBuilder()
          .setProcessName(application.packageName)
          .setReason(reason)
          .setTimestamp(1_000L * (i + 1))
          .setPss(20_480)
          .setRss(40_960)
          .build()
      )
    }

    val exits = call("lastExitReasons") as List<*>

    // Results come newest first and are capped at five, so the oldest record, LOW_MEMORY, is
    // dropped; USER_REQUESTED and USER_STOPPED are both named user_stopped.
    assertEquals(
      listOf("not_responding", "user_stopped", "user_stopped", "unknown", "crash"),
      exits.map { (it as Map<*, *>)["reasonName"] },
    )
    val newest = exits.first() as Map<*, *>
    // The timestamp comes back as a Double. PSS and RSS, given in kilobytes, come back as whole
    // megabytes: 20,480 / 1,024 = 20.
    assertEquals(6000.0, newest["timestamp"])
    assertEquals(20L, newest["pssMb"])
    assertEquals(40L, newest["rssMb"])
  }

  @Test
  fun bootStartFollowsOverlayPermissionAndHomeApp() {
    assertEquals(
      mapOf("status" to "needs_permission", "homeApp" to false, "overlayAllowed" to false),
      call("bootStart"),
    )

    // This shadow setting is static, so it stays in effect for the later calls in this test.
    ShadowSettings.setCanDrawOverlays(true)
    assertEquals(mapOf("status" to "allowed", "homeApp" to false, "overlayAllowed" to true), call("bootStart"))

    makeHomeApp(application)
    // Overlays are still allowed here, yet the status is home_app, so home_app takes precedence
    // over allowed.
    assertEquals(mapOf("status" to "home_app", "homeApp" to true, "overlayAllowed" to true), call("bootStart"))
  }

  @Test
  fun openBootStartSettingsStartsTheOverlayScreen() {
    val packageScreen = Uri.parse("package:${application.packageName}")

    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // When there is a current activity, the settings screen is started from that activity and
    // aimed at this package through a package: URI.
    assertEquals(true, call("openBootStartSettings", module(activity = activity)))
    val fromActivity = shadowOf(activity).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, fromActivity.action)
    assertEquals(packageScreen, fromActivity.data)

    assertEquals(true, call("openBootStartSettings"))
    val fromContext = shadowOf(application).nextStartedActivity
    assertEquals(packageScreen, fromContext.data)
    // Without an activity, the screen is started through the application context, which needs
    // FLAG_ACTIVITY_NEW_TASK.
    assertTrue(fromContext.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    // With activities checked, neither screen resolves, then only the generic one does.
    shadowOf(application).checkActivities(true)
    // A result of false means that no screen could be started.
    assertEquals(false, call("openBootStartSettings"))
    resolveActivity(
      application, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION), "com.android.settings", "OverlaySettings",
    )
    assertEquals(true, call("openBootStartSettings"))
    val generic = shadowOf(application).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, generic.action)
    // The generic fallback screen opens without the package URI.
    assertNull(generic.data)
  }

  @Test
  fun withoutAndroidContextOnlyContextFreeKeysRemain() {
    val module = module(context = null)

    // Only values from Build and the clocks remain, because the display, memory, power and HDMI
    // keys are absent when there is no context.
    assertEquals(
      setOf(
        "androidVersion", "androidSdk", "hardware", "board", "socModel", "socManufacturer",
        "deviceUptimeSeconds", "processUptimeSeconds",
      ),
      (call("snapshot", module) as Map<*, *>).keys,
    )
    assertEquals(emptyList<Any>(), call("lastExitReasons", module))
    // Both calls return empty results instead of failing when there is no context.
    assertEquals(emptyMap<String, Any>(), call("bootStart", module))
  }
}
