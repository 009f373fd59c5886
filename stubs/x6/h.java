// Stand-in for a library-internal classifier of a type (ImageOptimizeTask case 2).
package x6;

public interface h {
}
