// Stand-in for a library-internal message parser type (ImageOptimizeTask case 1).
package X6;

public interface x_2 {
}
