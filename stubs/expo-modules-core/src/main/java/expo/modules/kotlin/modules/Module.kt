// Stand-in for the module base class of Expo's modules core, the host that loads these modules in
// an app; written from this project's callers only.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by the host before it calls any of the module's functions. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition

  /** Hands the event to the listener that the host set in [appContext]. */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.eventListener(name, body)
}
