/*
 * Reads one slice of a module-owned file and returns it as base64 text with its byte count. The
 * offset and length are checked, the URI is resolved through MediaCache.resolveOwnedFile, files
 * over 5 MB are refused, and the slice is read with RandomAccessFile. Failures propagate unchanged
 * through sneakyThrow.
 */
package app.lambda;

import android.util.Base64;

import java.io.File;
import java.io.RandomAccessFile;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class OutputChunkReader implements Function0<Object> {
   public final ImagesModule module;
   public final String uri;
   public final int offset;
   public final int length;

   public OutputChunkReader(ImagesModule module, String uri, int offset, int length) {
      this.module = module;
      this.uri = uri;
      this.offset = offset;
      this.length = length;
   }

   @Override
   public final Object invoke() {
      try {
         MediaCache cache = this.module.getMediaCache();
         String uri = this.uri;
         int offset = this.offset;
         if (offset < 0) {
            throw new ImageException("E_CHUNK_OFFSET", "Read offset must not be negative.", null);
         }

         int length = this.length;
         // Accepts 1 to 49152 inclusive.
         if (1 > length || length >= 49153) {
            throw new ImageException("E_CHUNK_SIZE", "Read length must be between 1 and 49152 bytes.", null);
         }

         File file = MediaCache.resolveOwnedFile(cache, uri);
         // The 5 MB cap applies to every owned file, including source.bin.
         if (file.length() > 5000000L) {
            throw new ImageException("E_OUTPUT_TOO_LARGE", "Only completed outputs up to 5 MB can be read.", null);
         }

         long start = (long) offset;
         // An offset equal to the file length passes and yields an empty slice with size 0.
         if (start > file.length()) {
            throw new ImageException("E_CHUNK_OFFSET", "Read offset is past the file end.", null);
         }

         // The slice stops at the file end: offset 900 with length 49152 on a 1000-byte file reads
         // 100 bytes.
         int size = (int) Math.min((long) length, file.length() - start);
         byte[] bytes = new byte[size];
         try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(start);
            // readFully fails if the file shrank after its length was taken, and that failure
            // surfaces as E_STAGE_READ.
            input.readFully(bytes);
         } catch (Throwable e) {
            throw new ImageException("E_STAGE_READ", "Could not read the image output.", e);
         }

         // NO_WRAP omits line breaks from the encoded text.
         String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
         return MapsKt.mapOf(new Pair<>("base64", encoded), new Pair<>("size", size));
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
