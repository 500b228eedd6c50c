/*
 * Checks the boot receiver on Robolectric by sending broadcasts, advancing the main looper's clock
 * and then reading the next activity the application started. The launch time is tested at its
 * edge: nothing is started at 3,999 ms, and the launch happens at 4,000 ms.
 */
package app.connnect.diagnostics

import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
  private val application = RuntimeEnvironment.getApplication()

  /**
   * Advances the main looper by virtual time and runs any posted work that falls due, so no real
   * time passes.
   */
  private fun waitMillis(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

  @Test
  fun bootOpensTheLeanbackLaunchActivityAfterFourSeconds() {
    application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

    waitMillis(3_999)
    assertNull(shadowOf(application).nextStartedActivity)

    waitMillis(1)
    val started = shadowOf(application).nextStartedActivity
    val leanback = application.packageManager.getLeanbackLaunchIntentForPackage("app.connnect.tv")!!
    assertEquals(leanback.component, started.component)
    assertEquals(setOf(Intent.CATEGORY_LEANBACK_LAUNCHER), started.categories)
    val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
    // Masking with just these two flags lets the receiver set other flags without failing the
    // test.
    assertEquals(flags, started.flags and flags)
  }

  @Test
  fun otherActionsAndTheHomeAppStartNothing() {
    application.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON).setClass(application, BootReceiver::class.java))
    waitMillis(5_000)
    assertNull(shadowOf(application).nextStartedActivity)

    // Even after this app resolves as the home app, the QUICKBOOT_POWERON broadcast must start
    // nothing.
    makeHomeApp(application)
    application.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
    waitMillis(5_000)
    assertNull(shadowOf(application).nextStartedActivity)
  }
}
