// Stand-in for library-internal settings that hold the parser's registry (ImageOptimizeTask case 1).
package j7;

public class j_2 {
    public X6.h p;
}
