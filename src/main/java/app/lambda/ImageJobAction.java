/*
 * Runs one of three image-job operations chosen by action, in a form that can be passed around as
 * a no-argument function. Action 0 finalizes a staged upload, action 1 reads metadata for an owned
 * file URI, and any other value releases a job directory; argument carries the job id or the URI.
 * Every failure, checked or not, propagates unchanged through sneakyThrow.
 */
package app.lambda;

import android.net.Uri;

import java.io.File;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;

public final class ImageJobAction implements Function0<Object> {
   /**
    * 0 finalizes, 1 reads metadata, and any other value releases.
    */
   public final int action;
   public final ImagesModule module;
   public final String argument;

   public ImageJobAction(ImagesModule module, String argument, int action) {
      this.action = action;
      this.module = module;
      this.argument = argument;
   }

   @Override
   public final Object invoke() {
      try {
         switch (this.action) {
            case 0: {
               MediaCache cache = this.module.getMediaCache();
               String id = this.argument;
               // The id must match the UUID pattern before it is used to build any path.
               MediaCache.requireValidJobId(id);
               File jobDir = cache.jobDir(id);
               File sourceFile = new File(jobDir, "source.bin");
               long expectedBytes = MediaCache.readExpectedBytes(jobDir);
               // A short or oversized source.bin, for example 900 bytes against 1000 expected, is
               // refused before the completion marker is written.
               if (sourceFile.length() != expectedBytes) {
                  throw new ImageException("E_INPUT_INCOMPLETE", "The staged input size does not match expectedBytes.", null);
               }

               try {
                  // resolveOwnedFile requires the .complete marker before it hands out source.bin,
                  // and StagedChunkAppender checks it to refuse further chunks.
                  FilesKt.writeText(new File(jobDir, ".complete"), "complete", Charsets.UTF_8);
               } catch (Throwable e) {
                  throw new ImageException("E_STAGE_WRITE", "Could not finalize the staged input.", e);
               }

               return MapsKt.mapOf(new Pair<>("uri", Uri.fromFile(sourceFile).toString()));
            }
            case 1: {
               ImageProcessor processor = (ImageProcessor) this.module.imageProcessor.getValue();
               String uri = this.argument;
               ImageMetadata metadata = ImageProcessor.readImageInfo(MediaCache.resolveOwnedFile(processor.cache, uri));
               return metadata.toMap(Uri.fromFile(metadata.file).toString());
            }
            default: {
               MediaCache cache = this.module.getMediaCache();
               String id = this.argument;
               MediaCache.requireValidJobId(id);
               cache.ensureRootDir();
               // The path is built from the unresolved root; releaseJob canonicalizes it and
               // rejects anything not directly under the cache root. A job directory that does not
               // exist is left alone, and Unit is still returned.
               File jobDir = new File(cache.rootDir, id);
               if (jobDir.exists()) {
                  cache.releaseJob(jobDir);
               }

               return Unit.INSTANCE;
            }
         }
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
