// Stand-in for a library-internal registry that a message parser reads (ImageOptimizeTask case 1).
package X6;

public class h {
}
