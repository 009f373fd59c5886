// Stand-in for a library-internal type: the second value of ImageOptimizeTask case 0's object.
package m7;

public interface o_2 {
}
