package w0

import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ImagesModule : Module() {
    /**
     * Shared by all functions, so calls never interleave on the cache. It is not reentrant: a
     * block that calls withLock again suspends forever.
     */
    private val mutex = Mutex()
    private val lazyFirst = lazy(ModuleFactory(this, 0))
    private val lazySecond = lazy(ModuleFactory(this, 1))

    // Runs the block on the IO dispatcher, one call at a time.
    private suspend fun <T> withLock(m: () -> T): T =
        mutex.withLock {
            // The lock is held across the IO switch, so one slow compress delays every other call,
            // readChunk included.
            withContext(Dispatchers.IO) { m() }
        }

    override fun definition() = ModuleDefinition {
        Name("BeikeImagesNative")

        AsyncFunction("beginInput") Coroutine { id: String, size: Int ->
            withLock { first.beginInput(id, size) }
        }

        AsyncFunction("appendInput") Coroutine { id: String, index: Int, data: String ->
            withLock { first.appendInput(id, index, data) }
        }

        AsyncFunction("completeInput") Coroutine { id: String ->
            withLock { first.completeInput(id) }
        }

        AsyncFunction("inspect") Coroutine { uri: String ->
            withLock { first.inspect(uri) }
        }

        AsyncFunction("compress") Coroutine { uri: String, options: Map<String, Any?> ->
            withLock { first.compress(uri, options) }
        }

        AsyncFunction("readChunk") Coroutine { id: String, offset: Int, length: Int ->
            withLock { first.readChunk(id, offset, length) }
        }

        AsyncFunction("release") Coroutine { id: String ->
            withLock { first.release(id) }
        }
    }

    /**
     * Built on first access; the cast throws if the factory yields another type.
     */
    val first: ImageCache
        get() = lazyFirst.value as ImageCache
}
