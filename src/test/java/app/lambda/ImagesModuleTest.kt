/*
 * Each test builds a fresh module whose context points at a temporary folder. The module is driven
 * only through call, which runs functions by name just as the host does. stage repeats the host's
 * chunked upload, so the tests for inspect, compress and readChunk begin from a completed source
 * uri. failure returns just the ImageException code, so the assertions compare codes and never
 * messages. The last two tests call MediaCache and ImageFormatDetector directly.
 */
package app.lambda

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.util.Base64
import expo.modules.kotlin.modules.ModuleContext
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import java.util.UUID

/**
 * Each of the seven functions, run by name through the module's definition as the host runs it,
 * then the rules that compress and the owned files rest on.
 */
@RunWith(RobolectricTestRunner::class)
class ImagesModuleTest {
    /**
     * TemporaryFolder gives each test its own directory and deletes it afterwards, so jobs never
     * carry over between tests.
     */
    @get:Rule val temp = TemporaryFolder()
    private lateinit var module: ImagesModule
    /**
     * A getter rather than an initializer, because temp.root throws until the rule has created the
     * folder.
     */
    private val root get() = File(temp.root, "acme-media")

    @Before
    fun setUp() {
        module = ImagesModule()
        // The cache directory is the temp root, so job folders land under root.
        module.context = ModuleContext(temp.root)
    }

    /**
     * Rebuilds the definition on each call and blocks on the suspend function.
     */
    private fun call(name: String, vararg args: Any?): Any? = runBlocking { module.definition().callAsync(name, *args) }

    private fun failure(name: String, vararg args: Any?): String =
        assertThrows(ImageException::class.java) { call(name, *args) }.code

    /**
     * Android ignores the quality of 90 when the format is PNG, which is lossless.
     */
    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(format, 90, it) }.toByteArray()

    private fun image(width: Int, height: Int, color: Int = Color.rgb(200, 80, 40)): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * The fixed seed makes the pixels, and so the encoded sizes, the same on every run; the alpha
     * byte is forced to FF, so the image is opaque. Noise compresses poorly, so its output size
     * depends strongly on quality.
     */
    private fun noise(width: Int, height: Int): Bitmap {
        val random = Random(7)
        return Bitmap.createBitmap(IntArray(width * height) { random.nextInt() or (0xFF shl 24) }, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun options(maxEdge: Double, targetBytes: Double, ladder: List<Double> = listOf(0.9, 0.7), keepPng: Boolean = false) =
        mapOf("maxEdge" to maxEdge, "targetBytes" to targetBytes, "qualityLadder" to ladder, "keepPng" to keepPng)

    /**
     * Stages the bytes again for each compress, so every compress gets its own job.
     */
    private fun compress(bytes: ByteArray, options: Map<String, Any?>) = call("compress", stage(bytes).second, options) as Map<*, *>

    private fun decode(result: Map<*, *>): Bitmap = BitmapFactory.decodeFile(java.net.URI(result["uri"] as String).path)

    /** Stages bytes as the host does and returns the job id and the completed source uri. */
    private fun stage(bytes: ByteArray): Pair<String, String> {
        val id = UUID.randomUUID().toString()
        call("beginInput", id, bytes.size)
        // For 60000 bytes this sends two chunks, at offsets 0 and 49152, of 49152 and 10848 bytes.
        for (offset in bytes.indices step 49152) {
            call("appendInput", id, offset, Base64.encodeToString(bytes, offset, minOf(49152, bytes.size - offset), Base64.NO_WRAP))
        }
        return id to (call("completeInput", id) as Map<*, *>)["uri"] as String
    }

    @Test
    fun beginInputCreatesTheJobWithItsExpectedSize() {
        val id = UUID.randomUUID().toString()
        call("beginInput", id, 1234)
        assertEquals("1234", File(root, "$id/.expected").readText())
        // Both 99 and 20000001 fail, so the accepted size range lies strictly between them.
        assertEquals("E_INPUT_SIZE", failure("beginInput", UUID.randomUUID().toString(), 99))
        assertEquals("E_INPUT_SIZE", failure("beginInput", UUID.randomUUID().toString(), 20000001))
        // An id that is a path reaching outside the cache folder is refused.
        assertEquals("E_INVALID_JOB_ID", failure("beginInput", "../escape", 1234))
    }

    @Test
    fun appendInputAppendsChunksInOrder() {
        val id = UUID.randomUUID().toString()
        call("beginInput", id, 300)
        val chunk = Base64.encodeToString(ByteArray(200) { it.toByte() }, Base64.NO_WRAP)
        assertEquals(mapOf("size" to 200), call("appendInput", id, 0, chunk))
        // After 200 bytes, the next offset must be 200, so repeating offset 0 fails.
        assertEquals("E_CHUNK_OFFSET", failure("appendInput", id, 0, chunk))
        // Offset 200 is right, but 200 more bytes would reach 400, past the declared 300.
        assertEquals("E_INPUT_SIZE", failure("appendInput", id, 200, chunk))
        assertEquals("E_JOB_NOT_FOUND", failure("appendInput", UUID.randomUUID().toString(), 0, chunk))
    }

    @Test
    fun completeInputNeedsTheDeclaredSize() {
        val id = UUID.randomUUID().toString()
        call("beginInput", id, 300)
        call("appendInput", id, 0, Base64.encodeToString(ByteArray(200), Base64.NO_WRAP))
        // Only 200 of the declared 300 bytes have arrived.
        assertEquals("E_INPUT_INCOMPLETE", failure("completeInput", id))
        call("appendInput", id, 200, Base64.encodeToString(ByteArray(100), Base64.NO_WRAP))
        val uri = (call("completeInput", id) as Map<*, *>)["uri"]
        assertEquals("file://" + File(root, "$id/source.bin").canonicalPath, uri)
        // Once a job is complete, even an append at the correct offset is refused.
        assertEquals("E_JOB_COMPLETE", failure("appendInput", id, 300, Base64.encodeToString(ByteArray(1), Base64.NO_WRAP)))
    }

    @Test
    fun inspectReportsJpegPngAndWebp() {
        for ((format, mimeType) in listOf(
            Bitmap.CompressFormat.JPEG to "image/jpeg",
            Bitmap.CompressFormat.PNG to "image/png",
            Bitmap.CompressFormat.WEBP_LOSSY to "image/webp",
        )) {
            val bytes = encode(image(320, 240), format)
            val info = call("inspect", stage(bytes).second) as Map<*, *>
            // The reported size is the staged byte count, not a decoded size.
            assertEquals(listOf(320, 240, bytes.size, mimeType), listOf(info["width"], info["height"], info["size"], info["mimeType"]))
        }
        // 500 bytes of 'x' match no known format.
        assertEquals("E_IMAGE_FORMAT", failure("inspect", stage(ByteArray(500) { 'x'.code.toByte() }).second))
    }

    @Test
    fun compressFitsALandscapeJpegWithinMaxEdgeAndTargetBytes() {
        val (_, uri) = stage(encode(image(4000, 3000)))
        val options = mapOf("maxEdge" to 2048.0, "targetBytes" to 500000.0, "qualityLadder" to listOf(0.9, 0.7), "keepPng" to false)
        val result = call("compress", uri, options) as Map<*, *>
        // The longer edge is capped at 2048, so 3000 * 2048 / 4000 gives a height of 1536.
        assertEquals(listOf(2048, 1536, "image/jpeg"), listOf(result["width"], result["height"], result["mimeType"]))
        val output = File(java.net.URI(result["uri"] as String))
        assertTrue(output.length() <= 500000 && output.length().toInt() == result["size"])
        // inJustDecodeBounds reads only the dimensions of the written file, which must match the
        // reported ones.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(output.path, bounds)
        assertEquals(2048 to 1536, bounds.outWidth to bounds.outHeight)
    }

    @Test
    fun readChunkReadsTheWholeFileInSlices() {
        val bytes = ByteArray(60000) { (it * 7).toByte() }
        val (_, uri) = stage(bytes)
        val first = call("readChunk", uri, 0, 49152) as Map<*, *>
        val rest = call("readChunk", uri, 49152, 49152) as Map<*, *>
        assertEquals(49152 to 10848, first["size"] to rest["size"])
        assertTrue(bytes.contentEquals(Base64.decode(first["base64"] as String, 0) + Base64.decode(rest["base64"] as String, 0)))
        // An offset equal to the length gives an empty chunk, one past it fails, and 49153 fails
        // as a size, so 49152 is the largest size shown to pass.
        assertEquals(mapOf("base64" to "", "size" to 0), call("readChunk", uri, 60000, 10))
        assertEquals("E_CHUNK_OFFSET", failure("readChunk", uri, 60001, 10))
        assertEquals("E_CHUNK_SIZE", failure("readChunk", uri, 0, 49153))
    }

    @Test
    fun releaseDeletesTheJobAndRepeatsQuietly() {
        val (id, _) = stage(ByteArray(150))
        call("release", id)
        assertFalse(File(root, id).exists())
        // A second release of an already deleted job returns without error.
        call("release", id)
        assertEquals("E_INVALID_JOB_ID", failure("release", "not-a-uuid"))
    }

    @Test
    fun compressRejectsOptionsThatFailTheirChecks() {
        val valid = options(2048.0, 65000.0)
        // Each map differs from the valid one by a single entry: a missing or oversized maxEdge, a
        // fractional or tiny targetBytes, an empty ladder, a step above 1, a step that is not a
        // number, or a missing keepPng.
        for (bad in listOf(
            valid - "maxEdge", valid + ("maxEdge" to 5000.0), valid + ("targetBytes" to 65000.5),
            valid + ("targetBytes" to 99.0), valid + ("qualityLadder" to emptyList<Double>()),
            valid + ("qualityLadder" to listOf(0.9, 1.5)), valid + ("qualityLadder" to listOf("high")), valid - "keepPng",
        )) {
            assertEquals(bad.toString(), "E_INVALID_OPTIONS", failure("compress", "file:///none", bad))
        }
    }

    @Test
    fun compressTakesTheFirstLadderStepThatFits() {
        val bytes = encode(noise(600, 400))
        val best = compress(bytes, options(300.0, 5000000.0, listOf(0.95)))["size"] as Int
        val worst = compress(bytes, options(300.0, 5000000.0, listOf(0.2)))["size"] as Int
        // With, say, best 40000 and worst 10000, the target is 25000: 0.95 is too big, so the next
        // step, 0.2, is used.
        assertEquals(worst, compress(bytes, options(300.0, ((best + worst) / 2).toDouble(), listOf(0.95, 0.2)))["size"])
        // With room for both steps, the first step, 0.2, is taken even though 0.95 would also fit.
        assertEquals(worst, compress(bytes, options(300.0, 5000000.0, listOf(0.2, 0.95)))["size"])
    }

    @Test
    fun compactModeFitsIn65000BytesAndKeepsSmallFilesAsTheyAre() {
        val result = compress(encode(noise(1000, 700)), options(2048.0, 65000.0))
        // The noise image fits only after its long edge drops to 896 or less.
        assertTrue(result.toString(), result["size"] as Int <= 65000 && maxOf(result["width"] as Int, result["height"] as Int) <= 896)
        assertEquals(result["width"], decode(result).width)
        val (_, small) = stage(encode(image(800, 600)))
        // A small solid image that already fits comes back as the same source uri, unchanged.
        assertEquals(small, (call("compress", small, options(2048.0, 65000.0)) as Map<*, *>)["uri"])
        val capped = call("compress", small, options(500.0, 65000.0)) as Map<*, *>
        // maxEdge 500 still forces a resize: 600 * 500 / 800 = 375.
        assertEquals(listOf(500, 375), listOf(capped["width"], capped["height"]))
    }

    @Test
    fun compressTurnsAnExifRotatedJpegUpright() {
        val file = temp.newFile("rotated.jpg")
        file.writeBytes(encode(image(400, 300)))
        // Orientation 6 makes the 400x300 image stand upright as 300x400, and maxEdge 200 then
        // scales it to 150x200.
        ExifInterface(file).apply { setAttribute("Orientation", "6") }.saveAttributes()
        val result = compress(file.readBytes(), options(200.0, 500000.0))
        assertEquals(listOf(150, 200), listOf(result["width"], result["height"]))
        assertEquals(150 to 200, decode(result).let { it.width to it.height })
    }

    @Test
    fun compressKeepsAPngWithTransparency() {
        val bitmap = image(300, 200)
        // Color 0 has alpha 0, so the left half, 150 by 200, becomes fully transparent.
        bitmap.setPixels(IntArray(150 * 200), 0, 150, 0, 0, 150, 200)
        // With keepPng the output stays a PNG, and maxEdge 150 gives 150x100.
        val result = compress(encode(bitmap, Bitmap.CompressFormat.PNG), options(150.0, 65001.0, keepPng = true))
        assertEquals(listOf(150, 100, "image/png"), listOf(result["width"], result["height"], result["mimeType"]))
        assertEquals(0, Color.alpha(decode(result).getPixel(0, 0)))
    }

    @Test
    fun onlyFilesInACompletedOrOutputSlotOfAJobAreOwned() {
        val cache = MediaCache(temp.root)
        // A job folder named by a UUID; plain below is a folder whose name is not a UUID.
        val job = File(cache.canonicalRoot(), UUID.randomUUID().toString()).apply { mkdirs() }
        File(job, "source.bin").writeBytes(ByteArray(200))
        File(job, "notes.txt").writeBytes(ByteArray(200))
        val plain = File(cache.canonicalRoot(), "job").apply { mkdirs() }
        File(plain, "output-1.jpg").writeBytes(ByteArray(200))
        fun code(uri: String) = assertThrows(ImageException::class.java) { MediaCache.resolveOwnedFile(cache, uri) }.code
        assertEquals("E_URI_NOT_OWNED", code("content://media/external/1"))
        assertEquals("E_URI_NOT_OWNED", code("file://" + temp.newFile("outside.jpg").path))
        assertEquals("E_URI_NOT_OWNED", code("file://$job/notes.txt"))
        assertEquals("E_URI_NOT_OWNED", code("file://$plain/output-1.jpg"))
        // The path passes through the job folder but resolves into plain, which is not owned.
        assertEquals("E_URI_NOT_OWNED", code("file://$job/../job/output-1.jpg"))
        // output-2.png fails only because it is absent, so an output slot name is accepted.
        assertEquals("E_FILE_NOT_FOUND", code("file://$job/output-2.png"))
        // source.bin is refused until the job holds a .complete marker.
        assertEquals("E_INPUT_INCOMPLETE", code("file://$job/source.bin"))
        File(job, ".complete").writeText("complete")
        assertEquals(File(job, "source.bin"), MediaCache.resolveOwnedFile(cache, "file://$job/source.bin"))
    }

    @Test
    fun formatsAreSniffedFromTheFirstBytes() {
        // Joins strings and byte arrays into one temporary file and sniffs it.
        fun sniff(vararg parts: Any) = ImageFormatDetector.detect(temp.newFile().apply {
            writeBytes(parts.map { if (it is String) it.toByteArray() else it as ByteArray }.fold(ByteArray(0)) { a, b -> a + b })
        })
        val jpeg = byteArrayOf(-1, -40, -1)
        assertEquals(ImageFormat.JPEG, sniff(jpeg))
        assertEquals(ImageFormat.PNG, sniff(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)))
        assertEquals(ImageFormat.WEBP, sniff("RIFF", ByteArray(4), "WEBPVP8 "))
        assertEquals(ImageFormat.HEIC, sniff(ByteArray(4), "ftypisom", ByteArray(4), "mif1"))
        // The same layout with mp42 in place of mif1 is not taken as HEIC.
        assertEquals(null, sniff(ByteArray(4), "ftypisom", ByteArray(4), "mp42"))
        // Only the first two bytes of the JPEG start, and the empty file below, both give null.
        assertEquals(null, sniff(jpeg.copyOf(2)))
        assertEquals(null, sniff())
    }
}
