// Stand-in for a library-internal helper (ImageOptimizeTask case 2): the Java class of a class
// classifier, or null where it has none.
package r6;

public final class A0_2 {
    public static Class<?> k(x6.e_2 classifier) {
        return classifier.javaClass;
    }
}
