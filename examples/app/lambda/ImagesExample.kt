/*
 * Stages one local image into the module and reads the compressed result back into a local file.
 * The raw bytes go up as base64 chunks through beginInput, appendInput and completeInput, all
 * under one job id, and the completed source uri is then passed to inspect and compress. The
 * output uri is read back with readChunk until an empty chunk arrives, and release runs in the
 * finally block whether or not an earlier call failed. Any module error is printed by call and
 * stops the remaining steps.
 */
package app.lambda

import android.util.Base64
import expo.modules.kotlin.modules.ModuleContext
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.UUID

/**
 * The host's part, and no more: creates the module, gives it the app's cache directory and runs
 * its seven functions by name on the image named by -Dimage. Run it as the README says.
 */
@RunWith(RobolectricTestRunner::class)
class ImagesExample {
    @Test
    fun run() {
        // A missing -Dimage fails here, before the try, so no job is begun and release is not
        // called.
        val image = File(System.getProperty("image") ?: error("Name an image file with -Dimage=PATH."))
        // With no -Dout, the default path is resolved against the working directory.
        val out = File(System.getProperty("out", "optimized-image"))
        // The ladder is split on commas, with blank parts dropped and the rest trimmed, so "0.9,
        // ,0.7" gives [0.9, 0.7]; a part that is not a number throws NumberFormatException, which
        // call does not catch.
        val options = mapOf(
            "maxEdge" to System.getProperty("maxEdge", "2048").toDouble(),
            "targetBytes" to System.getProperty("targetBytes", "65000").toDouble(),
            "qualityLadder" to System.getProperty("qualityLadder", "0.9,0.8,0.7").split(",")
                .filter { it.isNotBlank() }.map { it.trim().toDouble() },
            "keepPng" to System.getProperty("keepPng", "false").toBoolean(),
        )
        val module = ImagesModule()
        module.context = ModuleContext(RuntimeEnvironment.getApplication().cacheDir)
        val definition = module.definition()
        // Runs a module function by name, prints its result or its error code, and rethrows errors
        // so that the outer try skips the remaining steps.
        fun call(name: String, vararg args: Any?): Any? =
            try {
                // callAsync is a suspend function, so the synchronous test blocks on it here.
                runBlocking { definition.callAsync(name, *args) }
            } catch (e: ImageException) {
                println("$name: ${e.code}: ${e.message}")
                throw e
            }.also { result ->
                // A chunk's base64 text is shown by its length.
                val shown = (result as? Map<*, *>)?.mapValues { (key, value) ->
                    if (key == "base64") "(${(value as String).length} characters)" else value
                } ?: result
                println("$name: $shown")
            }

        // A fresh random UUID per run; the module tests show that an id which is not a UUID fails
        // with E_INVALID_JOB_ID.
        val id = UUID.randomUUID().toString()
        try {
            val bytes = image.readBytes()
            call("beginInput", id, bytes.size)
            // For 100000 bytes the offsets are 0, 49152 and 98304, and the last chunk is 100000 -
            // 98304 = 1696 bytes; each offset must equal the bytes already appended.
            for (offset in bytes.indices step 49152) {
                val chunk = Base64.encodeToString(bytes, offset, minOf(49152, bytes.size - offset), Base64.NO_WRAP)
                call("appendInput", id, offset, chunk)
            }
            val source = (call("completeInput", id) as Map<*, *>)["uri"] as String
            call("inspect", source)
            val output = (call("compress", source, options) as Map<*, *>)["uri"] as String
            // Empties any earlier file at this path, because the file's length doubles as the next
            // read offset below.
            out.writeBytes(byteArrayOf())
            while (true) {
                val chunk = call("readChunk", output, out.length().toInt(), 49152) as Map<*, *>
                // A read at exactly the file's length returns size 0, which ends the loop.
                if (chunk["size"] == 0) break
                out.appendBytes(Base64.decode(chunk["base64"] as String, Base64.DEFAULT))
            }
            println("wrote ${out.length()} bytes to ${out.absolutePath}")
        } catch (e: ImageException) {
            // Printed by call; the calls after it are skipped.
        } finally {
            // Runs even after a failed call; releasing a job a second time does not fail.
            call("release", id)
        }
    }
}
