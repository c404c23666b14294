// Stand-in for Expo's module API (Expo, the host that loads a module into a React Native app, can't
// run here). The definition keeps what the module declares, so the host's side can call its
// functions by name and hand it activity results.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinition
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name: String? = null
    private set
  // The host calls these by name.
  val asyncFunctions = mutableMapOf<String, (Promise) -> Unit>()
  val functions = mutableMapOf<String, () -> Any?>()
  private val activityResultHandlers = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  init { block() }

  fun Name(name: String) { this.name = name }

  @Suppress("UNCHECKED_CAST")
  fun <P : Promise> AsyncFunction(name: String, body: (P) -> Any?) { asyncFunctions[name] = { body(it as P) } }

  // Without a Promise parameter, the call resolves with what the body returns (null for Unit).
  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = { promise -> promise.resolve(body().takeUnless { it == Unit }) }
  }

  /**
   * Only argument-free bodies are accepted here, whereas Expo's Function and AsyncFunction also
   * take bodies with JavaScript arguments.
   */
  fun Function(name: String, body: () -> Any?) { functions[name] = body }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { activityResultHandlers += body }

  // The host hands each activity result to every OnActivityResult handler.
  fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) =
    activityResultHandlers.forEach { it(activity, payload) }
}
