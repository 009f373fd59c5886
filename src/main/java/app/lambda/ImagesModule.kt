/*
 * Exposes async functions to JavaScript that stage input by id in chunks, inspect or compress a
 * uri, read output in chunks and release an id. Every function runs its work through withLock, so
 * all calls share one mutex and run one at a time on the IO dispatcher.
 */
package app.lambda

import app.imaging.ImageOptimizeTask
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ImagesModule : Module() {
    /**
     * There is one mutex for the whole module, not one per id, so a long compress delays calls on
     * every other id too.
     */
    private val mutex = Mutex()
    private val lazyMediaCache = lazy(ModuleFactory(this, 0))
    @JvmField val imageProcessor = lazy(ModuleFactory(this, 1))

    companion object {
        // Runs the block on the IO dispatcher, one call at a time.
        @JvmStatic suspend fun <T> ImagesModule.withLock(m: () -> T): T =
            mutex.withLock {
                // The lock is taken before switching dispatchers, so waiting callers suspend
                // without holding an IO thread.
                withContext(Dispatchers.IO) { m() }
            }
    }

    override fun definition() = ModuleDefinition {
        Name("BeikeImagesNative")

        AsyncFunction("beginInput") Coroutine { id: String, size: Int ->
            withLock { mediaCache.openJob(id, size) }
        }

        AsyncFunction("appendInput") Coroutine { id: String, index: Int, data: String ->
            withLock(StagedChunkAppender(this@ImagesModule, id, index, data))
        }

        AsyncFunction("completeInput") Coroutine { id: String ->
            withLock(ImageJobAction(this@ImagesModule, id, 0))
        }

        AsyncFunction("inspect") Coroutine { uri: String ->
            withLock(ImageJobAction(this@ImagesModule, uri, 1))
        }

        AsyncFunction("compress") Coroutine { uri: String, options: Map<String, Any?> ->
            withLock(ImageOptimizeTask(this@ImagesModule, uri, options, 3))
        }

        AsyncFunction("readChunk") Coroutine { id: String, offset: Int, length: Int ->
            withLock(OutputChunkReader(this@ImagesModule, id, offset, length))
        }

        AsyncFunction("release") Coroutine { id: String ->
            withLock(ImageJobAction(this@ImagesModule, id, 2))
        }
    }

    /**
     * The first read builds the value through the factory, and the cast throws ClassCastException
     * if it yields another type.
     */
    val mediaCache: MediaCache
        get() = lazyMediaCache.value as MediaCache
}
