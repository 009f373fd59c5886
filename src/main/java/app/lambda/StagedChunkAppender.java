/*
 * Appends one base64 chunk to a job's source.bin at exactly its current size, as the upload step
 * between MediaCache.openJob and the completion action. Checks run in order: job id, offset,
 * encoded length, job existence, not yet complete, metadata, offset matching size, decoding, chunk
 * size and declared total. Only after all of them pass are the bytes appended and the new size
 * returned.
 */
package app.lambda;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class StagedChunkAppender implements Function0<Object> {
   public final ImagesModule module;
   public final String jobId;
   public final int offset;
   public final String dataBase64;

   public StagedChunkAppender(ImagesModule module, String jobId, int offset, String dataBase64) {
      this.module = module;
      this.jobId = jobId;
      this.offset = offset;
      this.dataBase64 = dataBase64;
   }

   @Override
   public final Object invoke() {
      try {
         MediaCache cache = this.module.getMediaCache();
         String id = this.jobId;
         String data = this.dataBase64;
         MediaCache.requireValidJobId(id);
         int offset = this.offset;
         if (offset < 0) {
            throw new ImageException("E_CHUNK_OFFSET", "Chunk offset must not be negative.", null);
         }

         // Rejects oversized payloads before decoding them.
         if (data.length() > 66000) {
            // 49152 bytes encode to 65536 base64 characters, so 66000 leaves room for padding and
            // line breaks while still bounding the decode.
            throw new ImageException("E_CHUNK_SIZE", "The decoded chunk exceeds 49152 bytes.", null);
         }

         File jobDir = cache.jobDir(id);
         // Once .complete exists, the input can no longer grow.
         if ((new File(jobDir, ".complete")).exists()) {
            throw new ImageException("E_JOB_COMPLETE", "This image input is already complete.", null);
         }

         long expectedBytes = MediaCache.readExpectedBytes(jobDir);
         File sourceFile = new File(jobDir, "source.bin");
         // The offset must equal the current size, so a resent chunk with an old offset is refused
         // rather than appended twice; after one 49152-byte chunk, the next offset must be 49152.
         if (sourceFile.length() != (long) offset) {
            throw new ImageException("E_CHUNK_OFFSET", "Chunks must be appended in order at the current input size.", null);
         }

         byte[] bytes;
         try {
            // Flag 0 is Base64.DEFAULT, which tolerates line breaks in the input.
            bytes = Base64.decode(data, 0);
         } catch (IllegalArgumentException e) {
            throw new ImageException("E_CHUNK_BASE64", "Chunk data is not valid base64.", e);
         }

         if (bytes.length == 0 || bytes.length > 49152) {
            throw new ImageException("E_CHUNK_SIZE", "Decoded chunks must contain 1 to 49152 bytes.", null);
         }

         long newSize = sourceFile.length() + bytes.length;
         // With 100000 bytes expected and 98304 already staged, another 49152 bytes would make
         // 147456, so the chunk is refused.
         if (newSize > expectedBytes || newSize > 20000000L) {
            throw new ImageException("E_INPUT_SIZE", "The staged input exceeds its declared size.", null);
         }

         // The stream is opened in append mode so existing bytes stay in place.
         try (FileOutputStream stream = new FileOutputStream(sourceFile, true)) {
            stream.write(bytes);
         } catch (Throwable e) {
            throw new ImageException("E_STAGE_WRITE", "Could not append the staged image chunk.", e);
         }

         sourceFile.setLastModified(System.currentTimeMillis());
         // The size fits in an int because it is at most 20000000.
         return MapsKt.mapOf(new Pair<>("size", (int) newSize));
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows checked exceptions unchanged from a method that cannot declare them.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
