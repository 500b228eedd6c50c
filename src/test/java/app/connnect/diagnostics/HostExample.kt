/*
 * Drives the diagnostics modules as the host and JS would. The companion object is shared with the
 * module test, which builds modules through loadModules and invokes them through call. Module
 * class names are read from the config file, resolved against the working directory, and each
 * class is created by reflection and given an AppContext before any function runs.
 */
package app.connnect.diagnostics

import android.content.Context
import android.content.Intent
import android.os.Looper
import app.connnect.tv.MainActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start: does the host's part on Robolectric's Android. It loads the modules that
 * expo-module.config.json registers, calls their functions by name as JS does, then sends the boot
 * broadcast as the system does. Run it with `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val application = RuntimeEnvironment.getApplication()
    // setup() takes the activity through create, start and resume, so it can be handed to the
    // modules as the current activity.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    for (module in loadModules(application, activity)) {
      for (function in listOf("snapshot", "lastExitReasons", "bootStart", "openBootStartSettings")) {
        println("${module.definition().name}.$function() = ${call(module, function)}")
      }
    }
    // nextStartedActivity removes the intent it returns and gives null when no intent is queued.
    println("started: ${shadowOf(application).nextStartedActivity}")

    application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    // Five virtual seconds is longer than the four-second delay that BootReceiverTest checks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    println("after boot, started: ${shadowOf(application).nextStartedActivity}")
  }

  companion object {
    /** Creates each Android module that expo-module.config.json lists and hands it its app context. */
    fun loadModules(context: Context?, activity: MainActivity?): List<Module> {
      val names = JSONObject(File("expo-module.config.json").readText())
        .getJSONObject("android").getJSONArray("modules")
      // Modules keep the order of the config. A class that cannot be found, has no no-argument
      // constructor or is not a Module makes this call throw.
      return (0 until names.length()).map { i ->
        (Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module)
          .also { it.appContext = AppContext(context, activity) }
      }
    }

    /**
     * getValue throws NoSuchElementException for a function name that the definition does not
     * register.
     */
    fun call(module: Module, function: String): Any? = module.definition().functions.getValue(function)()
  }
}
