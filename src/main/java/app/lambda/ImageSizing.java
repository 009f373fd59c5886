/*
 * Holds shared sizing constants and the rule that turns a width and height into scaled dimensions.
 */
package app.lambda;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.text.Regex;

public abstract class ImageSizing {
   public static final List compactQualitySteps;
   public static final Regex uuidPattern;

   static {
      compactQualitySteps = CollectionsKt.listOf(new Double[]{0.5, 0.36, 0.26});
      uuidPattern = new Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
   }

   public static Pair scaleDimensions(int width, int height, double maxDimension, Double scaleOverride) {
      // Images only shrink: 4000 by 3000 with a maximum of 1600 gives scale 0.4 and 1600 by 1200,
      // while 800 by 600 keeps scale 1.0.
      double scale = Math.min(1.0, maxDimension / Math.max(width, height));
      if (scaleOverride != null) {
         // An override replaces the computed scale outright, so maxDimension is then ignored.
         scale = scaleOverride;
      }

      // Each side is floored at 1 pixel, so 3 by 1000 at scale 0.1 becomes 1 by 100 rather than 0
      // by 100.
      Integer scaledWidth = Math.max(1, MathKt.roundToInt(width * scale));
      Integer scaledHeight = Math.max(1, MathKt.roundToInt(height * scale));
      return new Pair<>(scaledWidth, scaledHeight);
   }
}
