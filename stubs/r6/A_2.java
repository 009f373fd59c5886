// Stand-in for a library-internal class owner (ImageOptimizeTask case 2): k is its Java class.
package r6;

public class A_2 {
    public final Class<?> k;

    public A_2(Class<?> k) {
        this.k = k;
    }
}
