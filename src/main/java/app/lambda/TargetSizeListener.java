package app.lambda;

import android.graphics.ImageDecoder;

/**
 * Scales the image while it decodes: the target size is set as soon as the header is read, before
 * any pixels are decoded.
 */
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
    h6.g.f("decoder", imageDecoder);
    h6.g.f("<unused var>", imageInfo);
    h6.g.f("<unused var>", source);
    u0.g.e(imageDecoder);
    imageDecoder.setTargetSize(this.targetWidth, this.targetHeight);
  }
}
