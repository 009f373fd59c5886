package app.lambda;

public final class ModuleFactory implements g6.a_2 {
  public final int kind;
  public final ImagesModule owner;

  public ModuleFactory(ImagesModule module, int kind) {
    this.kind = kind;
    this.owner = module;
  }

  @Override
  public final Object invoke() {
    // Kind 0 builds the cache under the context's cache directory. Every other kind builds an
    // ImageProcessor.
    switch (this.kind) {
      case 0:
        return new MediaCache(this.owner.requireContext().getCacheDirectory());
      default:
        return new ImageProcessor(this.owner.getLazyFirst());
    }
  }
}
