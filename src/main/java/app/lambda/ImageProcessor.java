/*
 * Turns an image file into a chat-sized JPEG or PNG output file. readImageInfo checks byte size,
 * format, dimensions and pixel count and reads EXIF orientation without decoding pixels. The
 * static helpers decode, orient, resize, flatten and encode bitmaps. compressToLimit repeats
 * encode-and-shrink rounds until the file is at most 65000 bytes, then hands it to finalizeOutput,
 * which keeps the original when that is allowed or renames the result to an unused output name.
 * Intermediate bitmaps go into a caller-supplied set so recycleBitmap can release them, and every
 * failure surfaces as an ImageException with a code.
 */
package app.lambda;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class ImageProcessor {

  public final MediaCache cache;

  public ImageProcessor(MediaCache mediaCache) {
    Intrinsics.checkNotNullParameter(mediaCache, "cache");
    this.cache = mediaCache;
  }

  // The orientation values follow the EXIF orientation tag.
  public static Bitmap applyExifOrientation(int i, Bitmap bitmap) throws ImageException {
    // Orientation 0 is treated like 1, and values outside 2–8 also return the input, so the result
    // may be the very same object that was passed in.
    if (i == 0 || i == 1) {
      return bitmap;
    }
    Matrix matrix = new Matrix();
    switch (i) {
      case 2:
        // Values 2, 4, 5 and 7 mirror horizontally through a negative x scale; 3, 6 and 8 only
        // rotate.
        matrix.setScale(-1.0f, 1.0f);
        break;
      case 3:
        matrix.setRotate(180.0f);
        break;
      case 4:
        matrix.setRotate(180.0f);
        matrix.postScale(-1.0f, 1.0f);
        break;
      case 5:
        matrix.setRotate(90.0f);
        matrix.postScale(-1.0f, 1.0f);
        break;
      case 6:
        matrix.setRotate(90.0f);
        break;
      case 7:
        matrix.setRotate(-90.0f);
        matrix.postScale(-1.0f, 1.0f);
        break;
      case 8:
        matrix.setRotate(-90.0f);
        break;
      default:
        return bitmap;
    }

    // A null result fails checkNotNull inside the try, so it is reported as E_IMAGE_ORIENTATION
    // just like an allocation failure.
    try {
      Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
          matrix, true);
      Intrinsics.checkNotNull(rotated);
      return rotated;
    } catch (Throwable throwable) {
      throw new ImageException("E_IMAGE_ORIENTATION", "Image orientation could not be applied.",
          throwable);
    }
  }

  public static Bitmap decodeImage(ImageMetadata imageMetadata, int inSampleSize) throws ImageException {
    ImageFormat imageFormat = imageMetadata.kind;
    File file = imageMetadata.file;
    if (imageFormat == ImageFormat.HEIC && Build.VERSION.SDK_INT >= 28) {
      // Ceiling division mirrors subsampling, and the max keeps tiny images at least 1 pixel: a
      // 4000-pixel side with inSampleSize 3 gives (4000 + 2) / 3 = 1334.
      int sampledWidth = Math.max(1, (imageMetadata.rawWidth + inSampleSize - 1) / inSampleSize);
      int sampledHeight = Math.max(1, (imageMetadata.rawHeight + inSampleSize - 1) / inSampleSize);
      // When the metadata reports rotation, the sampled width and height swap roles before
      // becoming the decoder's target size.
      int targetWidth = imageMetadata.isRotated() ? sampledHeight : sampledWidth;
      int targetHeight = !imageMetadata.isRotated() ? sampledHeight : sampledWidth;

      try {
        Bitmap decoded = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file),
            new TargetSizeListener(targetWidth, targetHeight));
        Intrinsics.checkNotNull(decoded);
        return decoded;
      } catch (Throwable throwable) {
        throw new ImageException("E_IMAGE_DECODE", "HEIC image data could not be decoded.",
            throwable);
      }
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = false;
    options.inSampleSize = inSampleSize;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // BitmapFactory returns null instead of throwing when it cannot decode the file.
    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    if (bitmap != null) {
      return bitmap;
    }

    // Only HEIC below API 28 can get here, because the HEIC branch above either returns or throws
    // on newer versions.
    if (imageFormat == ImageFormat.HEIC) {
      throw new ImageException("E_HEIC_UNSUPPORTED",
          "HEIC is not supported on this Android version.", null);
    }

    throw new ImageException("E_IMAGE_DECODE", "Image data could not be decoded.", null);
  }

  /**
   * Any earlier file content is truncated, and quality is clamped to 1–100, so 0 becomes 1 and 150
   * becomes 100.
   */
  public static void encodeToFile(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality, File file)
      throws ImageException {
    boolean compressed;
    try {
      FileOutputStream outputStream = new FileOutputStream(file, false);
      // If compress throws, the stream is closed with the compress error kept as the primary
      // failure, and that error then reaches the outer catch.
      try {
        compressed = bitmap.compress(compressFormat, RangesKt.coerceIn(quality, 1, 100), outputStream);
      } catch (Throwable compressError) {
        try {
          throw compressError;
        } catch (Throwable rethrown) {
          CloseableKt.closeFinally(outputStream, compressError);
          throw rethrown;
        }
      }
      outputStream.close();
    } catch (Throwable throwable) {
      throw new ImageException("E_IMAGE_ENCODE", "The image could not be encoded.", throwable);
    }
    // compress can report failure by returning false without throwing, and that case gets its own
    // message.
    if (!compressed) {
      throw new ImageException("E_IMAGE_ENCODE", "The image encoder rejected the bitmap.",
          null);
    }
  }

  /**
   * Returns true only when some pixel is not fully opaque; a bitmap without an alpha channel is
   * reported opaque without scanning.
   */
  public static boolean hasTransparency(Bitmap bitmap) {
    if (!bitmap.hasAlpha()) {
      return false;
    }

    // Reading one row at a time keeps the scratch buffer at width ints, and the scan stops at the
    // first alpha below 255; a zero-height bitmap yields false.
    int[] row = new int[bitmap.getWidth()];
    int height = bitmap.getHeight();
    for (int y = 0; y < height; ++y) {
      bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
      for (int x = 0; x < row.length; ++x) {
        if (Color.alpha(row[x]) != 0xFF) {
          return true;
        }
      }
    }

    return false;
  }

  // Re-encodes and shrinks the bitmap step by step until the output fits within 65000 bytes.
  public Map compressToLimit(File source, ImageMetadata imageMetadata, Bitmap bitmap, File target,
                             Set bitmaps, boolean keepPng) throws ImageException {
    // The longest metadata side is the base of each resize ratio, and every resize starts from the
    // original bitmap rather than the previous smaller copy.
    int longestSide = Math.max(imageMetadata.getHeight(), imageMetadata.getWidth());
    Bitmap current = bitmap;
    // minSide is the longest bitmap side capped at 320, so a 3000×2000 bitmap may shrink to a 320
    // longest side, while one already under 320 gets a single round; at most 10 rounds run.
    for (int minSide = Math.min(Math.max(bitmap.getWidth(), bitmap.getHeight()), 320), attempt = 0;
        attempt < 10; ++attempt) {
      long size;
      // PNG mode re-encodes losslessly each round and succeeds once the file is at most 65000
      // bytes; otherwise its length drives the next shrink.
      if (keepPng) {
        encodeToFile(current, Bitmap.CompressFormat.PNG, 100, target);
        validateEncodedFile(target);
        if (target.length() > 65000L) {
          size = target.length();
        }
        else {
          return this.finalizeOutput(target, source, imageMetadata, current.getWidth(),
              current.getHeight(), ImageFormat.PNG, false);
        }
      }
      else {
        // JPEG mode flattens onto white, then tries the quality steps in order as percentages,
        // returning at the first fit; when all fail, size holds the last step's length.
        Bitmap flattened = flattenToJpegCanvas(current);
        // The flattened copy is registered so it can be released; it is recycled here only after
        // every step was too large, and on success it stays in the set.
        bitmaps.add(flattened);
        size = 0L;
        for (Object step : ImageSizing.compactQualitySteps) {
          encodeToFile(flattened, Bitmap.CompressFormat.JPEG,
              MathKt.roundToInt(((Number)step).doubleValue() * 100.0), target);
          validateEncodedFile(target);
          size = target.length();
          if (size <= 65000L) {
            return this.finalizeOutput(target, source, imageMetadata, current.getWidth(),
                current.getHeight(), ImageFormat.JPEG, false);
          }
        }

        recycleBitmap(bitmaps, flattened);
      }

      // Once the current bitmap is no larger than minSide, no further shrinking is allowed.
      int side = Math.max(current.getWidth(), current.getHeight());
      if (side <= minSide) {
        break;
      }

      // The side scales by the square root of the size ratio with a 0.92 margin, capped at 0.82,
      // then is held between minSide and side − 1: side 2000 at 130000 bytes gives 2000 ×
      // min(0.82, √0.5 × 0.92 ≈ 0.6505) ≈ 1301.
      int targetSide = side <= minSide ? minSide : Math.max(minSide, Math.min(side - 1,
            MathKt.roundToInt(side * Math.min(0.82, Math.sqrt(65000.0 / size) * 0.92))));
      // ImageSizing.scaleDimensions receives the metadata size, the 896.0 argument and the ratio
      // targetSide / longestSide and yields the new width and height.
      Pair pair = ImageSizing.scaleDimensions(imageMetadata.getWidth(), imageMetadata.getHeight(),
          896.0, targetSide / (double)longestSide);
      // resizeBitmap can hand back the original bitmap itself, so only intermediate copies are
      // recycled here.
      if (current != bitmap) {
        recycleBitmap(bitmaps, current);
      }

      current = resizeBitmap(((Number)pair.getFirst()).intValue(), ((Number)pair.getSecond()).intValue(), bitmap);
      bitmaps.add(current);
    }

    // Reached after 10 rounds or after hitting minSide without fitting the limit.
    throw new ImageException("E_OUTPUT_TOO_LARGE",
        "This photo cannot fit the chat image limit without becoming too small. Crop it or choose another photo.",
        null);
  }

  /**
   * Moves the encoded file to a new name beside the source and describes it in a map with uri,
   * width, height, size and mimeType.
   */
  public Map finalizeOutput(File encoded, File source, ImageMetadata imageMetadata, int width,
                            int height, ImageFormat imageFormat, boolean allowOriginal) throws ImageException {
    ImageFormat sourceFormat = imageMetadata.kind;
    long encodedLength = encoded.length();
    // Keeps the original when it is small enough and the re-encoded file is not smaller.
    if (allowOriginal && sourceFormat != ImageFormat.HEIC
        && ArraysKt.toSet(new ImageFormat[]{ImageFormat.JPEG, ImageFormat.PNG}).contains(sourceFormat)
        && source.length() <= 5000000L && encodedLength >= source.length()) {
      // The unused encoded file is deleted, and the original's metadata map with its file URI is
      // returned instead.
      encoded.delete();
      String s = Uri.fromFile(source).toString();
      Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
      return imageMetadata.toMap(s);
    }

    // Output above 5,000,000 bytes is rejected, which also keeps the int cast of the size in the
    // result map from overflowing.
    if (encodedLength > 5000000L) {
      throw new ImageException("E_OUTPUT_TOO_LARGE", "This photo is too large after optimization.", null);
    }

    String extension = imageFormat.extension;
    // Output is written into the source's directory, so a source without a parent directory is
    // rejected.
    File parentDir = source.getParentFile();
    if (parentDir == null) {
      throw new ImageException("E_URI_NOT_OWNED", "Source has no owned job.", null);
    }

    // Picks an unused output name next to the source file.
    long counter = System.nanoTime() & 0x7FFFFFFFFFFFFFFFL;
    while(true) {
      File output = new File(parentDir, "output-" + counter + "." + extension);
      if (!output.exists()) {
        try {
          // A rename is tried first; if it fails, the data is copied without overwriting, and the
          // encoded file is deleted or scheduled for deletion on exit.
          if (!encoded.renameTo(output)) {
            FilesKt.copyTo(encoded, output, false, ConstantsKt.DEFAULT_BUFFER_SIZE);
            if (!encoded.delete()) {
              encoded.deleteOnExit();
            }
          }
        }
        catch (Throwable throwable) {
          // A partly written output is removed before the failure is reported.
          output.delete();
          throw new ImageException("E_IMAGE_WRITE", "The optimized image could not be saved.", throwable);
        }

        Pair[] pairs = new Pair[5];
        pairs[0] = new Pair("uri", Uri.fromFile(output).toString());
        pairs[1] = new Pair("width", width);
        pairs[2] = new Pair("height", height);
        pairs[3] = new Pair("size", (int)output.length());
        pairs[4] = new Pair("mimeType", imageFormat.mimeType);
        return MapsKt.mapOf(pairs);
      }

      ++counter;
    }
  }

  public static ImageMetadata readImageInfo(File file) throws ImageException {
    ImageFormat format;
    long length = file.length();
    // Accepted byte sizes run from 100 to 20,000,000 inclusive.
    if (length < 100L) {
      throw new ImageException("E_IMAGE_FORMAT", "Image input is too small to be valid.", null);
    }

    if (length > 20000000L) {
      throw new ImageException("E_INPUT_SIZE", "Image input exceeds 20 MB.", null);
    }

    try {
      format = ImageFormatDetector.detect(file);
    }
    catch (Throwable throwable) {
      throw new ImageException("E_IMAGE_READ", "Image header could not be read.", throwable);
    }

    if (format == null) {
      throw new ImageException("E_IMAGE_FORMAT",
          "Only JPEG, PNG, HEIC, and WebP images are supported.", null);
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    // Bounds-only decoding fills outWidth and outHeight without allocating pixels; a file
    // BitmapFactory cannot parse leaves them non-positive.
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      if (format == ImageFormat.HEIC && Build.VERSION.SDK_INT < 28) {
        throw new ImageException("E_HEIC_UNSUPPORTED",
            "HEIC is not supported on this Android version.", null);
      }

      throw new ImageException("E_IMAGE_FORMAT", "The image dimensions could not be read.", null);
    }

    // The product is computed in long to avoid int overflow: 10000 × 6000 = 60,000,000 pixels
    // exceeds the 50,000,000 limit.
    if ((long)options.outWidth * options.outHeight > 50000000L) {
      throw new ImageException("E_IMAGE_TOO_LARGE", "Images over 50 megapixels are not supported.", null);
    }

    // An unreadable EXIF block is ignored, leaving orientation 1, the unrotated value.
    int orientation = 1;
    try {
      orientation = new ExifInterface(file).getAttributeInt("Orientation", 1);
    }
    catch (Throwable ignored) {
    }

    return new ImageMetadata(file, format, options.outWidth, options.outHeight,
        orientation);
  }

  /**
   * Removing from the set first stops it from holding a recycled bitmap, and the isRecycled check
   * avoids recycling twice.
   */
  public static void recycleBitmap(Set bitmaps, Bitmap bitmap) {
    bitmaps.remove(bitmap);
    if (!bitmap.isRecycled()) {
      bitmap.recycle();
    }

  }

  public static Bitmap resizeBitmap(int width, int height, Bitmap bitmap) throws ImageException {
    // A matching size returns the same instance, so callers can tell by identity that no copy was
    // made.
    if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
      return bitmap;
    }

    try {
      // A null result or an allocation failure is reported as E_IMAGE_RESIZE.
      Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
      Intrinsics.checkNotNull(scaled);
      return scaled;
    }
    catch (Throwable th) {
      throw new ImageException("E_IMAGE_RESIZE", "Image dimensions could not be resized.", th);
    }
  }

  public static void validateEncodedFile(File file) throws ImageException {
    // A path that is not a regular file, or any output under 100 bytes, counts as a broken encode.
    if (!file.isFile() || file.length() < 100L) {
      throw new ImageException("E_IMAGE_ENCODE", "The encoded image is invalid.", null);
    }

  }

  // Draws the bitmap over a white background so it can be stored without alpha.
  public static Bitmap flattenToJpegCanvas(Bitmap bitmap) throws ImageException {
    Bitmap flattened;
    try {
      flattened = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }
    catch (Throwable throwable) {
      throw new ImageException("E_IMAGE_PROCESSING", "JPEG canvas could not be allocated.", throwable);
    }
    Intrinsics.checkNotNull(flattened);
    Canvas canvas = new Canvas(flattened);
    // Transparent areas turn white instead of black in JPEG.
    // setHasAlpha(false) marks the result as opaque.
    canvas.drawColor(Color.WHITE);
    canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
    flattened.setHasAlpha(false);
    return flattened;
  }
}
