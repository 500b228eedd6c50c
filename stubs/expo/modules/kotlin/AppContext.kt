// Stand-in for Expo's module runtime (expo-modules-core), which cannot be built here: the app context
// that the host hands to each module, with only the members that the modules call.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
)
