@file:JvmName("ConnnectDiagnosticsModuleKt")

package app.connnect.diagnostics

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings

fun isHomeApp(context: Context): Boolean {
  val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
  // With several home apps and no default, the resolved package is not ours, so this yields false.
  val resolved = context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
  return resolved?.activityInfo?.packageName == context.packageName
}

fun bootStart(context: Context): Map<String, Any> {
  // A failed lookup counts as not being the home app.
  val homeApp = runCatching { isHomeApp(context) }.getOrDefault(false)
  val overlayAllowed = Settings.canDrawOverlays(context)
  val status = when {
    homeApp -> "home_app"
    // Below API 29, the overlay permission is never required.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !overlayAllowed -> "needs_permission"
    else -> "allowed"
  }
  return mapOf(
    "status" to status,
    "homeApp" to homeApp,
    "overlayAllowed" to overlayAllowed,
  )
}
