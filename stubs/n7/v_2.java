// Stand-in for a library-internal type (ImageOptimizeTask case 2): C0() gives its constructor.
package n7;

public class v_2 {
    private final TypeConstructor constructor;

    public v_2(TypeConstructor constructor) {
        this.constructor = constructor;
    }

    public TypeConstructor C0() {
        return constructor;
    }
}
