package app.lambda;

/**
 * The sniffed image formats, with the extension an output of that format takes.
 */
public enum ImageFormat {
   JPEG("jpg", "image/jpeg"),
   PNG("png", "image/png"),
   WEBP("webp", "image/webp"),
   HEIC("heic", "image/heic");

   public final String extension;
   public final String mimeType;

   ImageFormat(String extension, String mimeType) {
      this.extension = extension;
      this.mimeType = mimeType;
   }
}
