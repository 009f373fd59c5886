/*
 * ImageDecoder header callback that fixes the output size and pixel memory before any pixels are
 * decoded; decodeImage builds it with the sampled, orientation-adjusted HEIC target size.
 */
package app.lambda;

import android.graphics.ImageDecoder;

import kotlin.jvm.internal.Intrinsics;

public final class TargetSizeListener implements ImageDecoder.OnHeaderDecodedListener {
  public final int targetHeight;
  public final int targetWidth;

  public TargetSizeListener(int width, int height) {
    this.targetWidth = width;
    this.targetHeight = height;
  }

  @Override
  public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo,
      ImageDecoder.Source source) {
    Intrinsics.checkNotNullParameter(imageDecoder, "decoder");
    Intrinsics.checkNotNullParameter(imageInfo, "<unused var>");
    Intrinsics.checkNotNullParameter(source, "<unused var>");
    // Software allocation keeps pixels in ordinary memory, so getPixels and Canvas drawing work on
    // the decoded bitmap.
    imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    imageDecoder.setTargetSize(this.targetWidth, this.targetHeight);
  }
}
