// Stand-in for the app context of Expo's modules core, the host that loads these modules in an app;
// written from this project's callers only.
package expo.modules.kotlin

import android.content.Context

/** What the host hands each module: the Android context, and where the module's events go. */
class AppContext(
  val reactContext: Context?,
  val eventListener: (name: String, body: Map<String, Any?>) -> Unit
)
