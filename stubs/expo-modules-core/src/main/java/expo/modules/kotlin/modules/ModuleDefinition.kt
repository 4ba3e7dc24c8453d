// Stand-in for the module definition of Expo's modules core, the host that loads these modules in
// an app; written from this project's callers only.
package expo.modules.kotlin.modules

/** Records a module's name, its functions by name and its event names, as [body] declares them. */
class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val functions = mutableMapOf<String, Function<Any?>>()
  val events = mutableListOf<String>()

  init {
    body()
  }

  fun Name(name: String) {
    this.name = name
  }

  /** [body] takes 0, 1 or 2 typed arguments; [call] passes them by its arity. */
  fun Function(name: String, body: Function<Any?>) {
    // Called later with the values as given; Expo's modules core converts each JavaScript argument
    // to the declared type first.
    functions[name] = body
  }

  fun Events(vararg names: String) {
    events += names
  }

  /** Calls the function named [name] as the host does; it returns its result or throws its exception. */
  @Suppress("UNCHECKED_CAST")
  fun call(name: String, vararg args: Any?): Any? = when (val body = functions.getValue(name)) {
    is Function0<*> -> body()
    is Function1<*, *> -> (body as (Any?) -> Any?)(args[0])
    is Function2<*, *, *> -> (body as (Any?, Any?) -> Any?)(args[0], args[1])
    else -> throw IllegalArgumentException("$name takes more arguments than the host passes")
  }
}
