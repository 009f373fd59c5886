/*
 * Describes a decoded image: its file, detected format, stored pixel size and EXIF orientation.
 * The reported width and height come from the raw size, swapped for rotated orientations, and
 * toMap turns them into a result map together with the file size and MIME type. Equality and
 * hashing cover all five fields.
 */
package app.lambda;

import java.io.File;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ImageMetadata {
   public final File file;
   public final ImageFormat kind;
   public final int rawWidth;
   public final int rawHeight;
   /**
    * EXIF orientation value; only 5 to 8 change the reported size.
    */
   public final int orientation;

   public ImageMetadata(File file, ImageFormat kind, int rawWidth, int rawHeight, int orientation) {
      this.file = file;
      this.kind = kind;
      this.rawWidth = rawWidth;
      this.rawHeight = rawHeight;
      this.orientation = orientation;
   }

   // EXIF orientations 5 to 8 swap width and height.
   public final boolean isRotated() {
      Integer[] rotatedOrientations = new Integer[]{5, 6, 7, 8};
      return ArraysKt.toSet(rotatedOrientations).contains(this.orientation);
   }

   public final int getWidth() {
      int width;
      // For a 4000 by 3000 raw image with orientation 6, getWidth gives 3000 and getHeight gives
      // 4000.
      if (this.isRotated()) {
         width = this.rawHeight;
      } else {
         width = this.rawWidth;
      }

      return width;
   }

   public final int getHeight() {
      int height;
      if (this.isRotated()) {
         height = this.rawWidth;
      } else {
         height = this.rawHeight;
      }

      return height;
   }

   public final Map toMap(String uri) {
      // The size is read from disk at call time and cast to int, and the URI comes from the caller
      // rather than being derived from file.
      Pair[] pairs = new Pair[]{new Pair<>("uri", uri), new Pair<>("width", this.getWidth()), new Pair<>("height", this.getHeight()), new Pair<>("size", (int)this.file.length()), new Pair<>("mimeType", this.kind.mimeType)};
      return MapsKt.mapOf(pairs);
   }

   @Override
   public final String toString() {
      return "ImageMetadata(file=" + this.file + ", kind=" + this.kind + ", rawWidth=" + this.rawWidth + ", rawHeight=" + this.rawHeight + ", orientation=" + this.orientation + ")";
   }

   @Override
   public final int hashCode() {
      // Combines the fields in declaration order with the factor 31, so two equal objects always
      // hash alike.
      return (((this.file.hashCode() * 31 + this.kind.hashCode()) * 31 + this.rawWidth) * 31 + this.rawHeight) * 31 + this.orientation;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof ImageMetadata)) {
         return false;
      } else {
         ImageMetadata metadata = (ImageMetadata)other;
         // Files compare by path through File.equals, not by content.
         if (!Intrinsics.areEqual(this.file, metadata.file)) {
            return false;
         } else if (this.kind != metadata.kind) {
            return false;
         } else if (this.rawWidth != metadata.rawWidth) {
            return false;
         } else if (this.rawHeight != metadata.rawHeight) {
            return false;
         } else {
            return this.orientation == metadata.orientation;
         }
      }
   }
}
