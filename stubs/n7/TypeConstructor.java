// Stand-in for the library-internal constructor of n7.v_2: n() gives the type's classifier.
package n7;

public class TypeConstructor {
    private final x6.h classifier;

    public TypeConstructor(x6.h classifier) {
        this.classifier = classifier;
    }

    public x6.h n() {
        return classifier;
    }
}
