/*
 * Lazy factory whose kind picks the product: 0 builds a MediaCache in the module context's cache
 * directory, and any other value builds an ImageProcessor around the module's MediaCache.
 */
package app.lambda;

import kotlin.jvm.functions.Function0;

public final class ModuleFactory implements Function0<Object> {
  public final int kind;
  public final ImagesModule owner;

  public ModuleFactory(ImagesModule module, int kind) {
    this.kind = kind;
    this.owner = module;
  }

  @Override
  public final Object invoke() {
    switch (this.kind) {
      case 0:
        return new MediaCache(this.owner.requireContext().getCacheDirectory());
      default:
        return new ImageProcessor(this.owner.getMediaCache());
    }
  }
}
