// Stand-in for a library-internal type: the first value of ImageOptimizeTask case 0's object.
package A6;

public interface l_2 {
}
