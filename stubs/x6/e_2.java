// Stand-in for a library-internal class classifier (ImageOptimizeTask case 2): here a plain Java
// class, or none.
package x6;

public class e_2 implements h {
    public final Class<?> javaClass;

    public e_2(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    @Override
    public String toString() {
        return "class " + (javaClass == null ? "?" : javaClass.getName());
    }
}
