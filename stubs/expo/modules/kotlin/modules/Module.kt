// Stand-in for the host's module runtime (Expo's runtime is not served here): a module describes
// its async functions in definition(), and the host hands it a context and runs them by name.
package expo.modules.kotlin.modules

import java.io.File

/** What the host gives a module: here only the app's cache directory. */
class ModuleContext(val cacheDirectory: File)

abstract class Module {
    var context: ModuleContext? = null

    abstract fun definition(): ModuleDefinitionData

    fun requireContext(): ModuleContext = context ?: throw IllegalStateException("The module has no context yet.")
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, suspend (List<Any?>) -> Any?>) {
    /** Runs the async function of that name with the arguments in their declared order. */
    suspend fun callAsync(function: String, vararg args: Any?): Any? =
        (functions[function] ?: throw IllegalArgumentException("$name has no async function $function."))(args.asList())
}

class AsyncFunctionBuilder(val name: String, private val functions: MutableMap<String, suspend (List<Any?>) -> Any?>) {
    fun register(body: suspend (List<Any?>) -> Any?) {
        functions[name] = body
    }
}

class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = LinkedHashMap<String, suspend (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    fun AsyncFunction(name: String) = AsyncFunctionBuilder(name, functions)

    fun build() = ModuleDefinitionData(name, functions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
