/*
 * Identifies an image file's format from its leading bytes. detect reads at most the first 64
 * bytes, then tests the bytes actually read for JPEG, PNG, WebP and HEIC signatures in that order,
 * returning the first match or null. isPng compares against the shared pngSignature table, and
 * heifBrands holds the brand codes for the HEIC test.
 */
package app.lambda;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

public abstract class ImageFormatDetector {
   public static final byte[] pngSignature;
   // ISO-BMFF brands that mark HEIF/HEIC content.
   public static final Set heifBrands;

   static {
      pngSignature = new byte[]{(byte)-119, 80, 78, 71, 13, 10, 26, 10};
      // Brands are compared as 4-character UTF-8 strings cut from the header, so an entry can only
      // match if it is exactly four ASCII characters.
      heifBrands = ArraysKt.toSet(new String[]{"heic", "heix", "hevc", "hevx", "heim", "heis", "mif1", "msf1"});
   }

   public static ImageFormat detect(File file) throws IOException {
      byte[] buffer = new byte[64];
      int total = 0;
      try (FileInputStream stream = new FileInputStream(file)) {
         // A single read may return fewer bytes than asked for, so reading repeats until 64 bytes
         // are in or the stream ends; a 10-byte file stops with total 10.
         while (total < 64) {
            int read = stream.read(buffer, total, 64 - total);
            if (read <= 0) {
               break;
            }

            total += read;
         }
      }

      if (total > 0) {
         // Trimming to total ties every later length check to real file bytes rather than to the
         // zero-filled tail of the buffer.
         byte[] header = Arrays.copyOf(buffer, total);
         if (header.length >= 3
            && header[0] == -1
            && header[1] == -40
            && header[2] == -1) {
            return ImageFormat.JPEG;
         }

         if (header.length >= 8 && isPng(header, 0)) {
            return ImageFormat.PNG;
         }

         // WebP needs RIFF at offset 0 and WEBP at offset 8; bytes 4 to 7 are not inspected.
         if (header.length >= 12
            && (new String(header, 0, 4, Charsets.UTF_8)).equals("RIFF")
            && (new String(header, 8, 4, Charsets.UTF_8)).equals("WEBP")) {
            return ImageFormat.WEBP;
         }

         if (header.length >= 16 && (new String(header, 4, 4, Charsets.UTF_8)).equals("ftyp")) {
            // Every 4-byte word from offset 8 to the end of the header is tried, so with 64 bytes
            // read the offsets 8, 12, and so on up to 60 are checked against the brand set.
            for (int brandOffset = 8; brandOffset + 4 <= header.length; brandOffset += 4) {
               String brand = new String(header, brandOffset, 4, Charsets.UTF_8);
               if (heifBrands.contains(brand)) {
                  return ImageFormat.HEIC;
               }
            }
         }
      }

      // Empty files and unknown signatures both give null.
      return null;
   }

   private static boolean isPng(byte[] header, int start) {
      // start plus 8 must not pass the array end; detect checks for a length of at least 8 and
      // passes 0.
      for (int index = 0; index < 8; index++) {
         if (header[start + index] != pngSignature[index]) {
            return false;
         }
      }

      return true;
   }
}
