// Stand-in for Expo's module runtime (expo-modules-core), which cannot be built here: the module base
// class and its definition, with only the members that the modules call. The host creates the module,
// hands it its AppContext, and calls the definition's functions by name, as JS does.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val functions: Map<String, () -> Any?>)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, () -> Any?>()

  fun Name(name: String) {
    this.name = name
  }

  /**
   * This stub takes only bodies with no arguments, unlike Expo's Function, which also accepts
   * bodies that receive arguments from JS.
   */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = body
  }

  fun build() = ModuleDefinitionData(name, functions)
}

@Suppress("FunctionName")
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
