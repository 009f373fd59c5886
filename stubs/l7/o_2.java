// Stand-in for a library-internal context whose components hold the parser settings
// (ImageOptimizeTask case 1).
package l7;

public class o_2 {
    public Components b;
}
