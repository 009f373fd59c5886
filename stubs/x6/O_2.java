// Stand-in for a library-internal type: the third value of ImageOptimizeTask case 0's object.
package x6;

public interface O_2 {
}
