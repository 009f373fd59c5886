// Stand-in for a library-internal message parser (ImageOptimizeTask case 1): parses one message
// from a stream with a registry.
package X6;

import java.io.InputStream;

public abstract class b_2 implements x_2 {
    public abstract Object b(InputStream stream, h registry);
}
