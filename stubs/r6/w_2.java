// Stand-in for a library-internal class descriptor (ImageOptimizeTask case 2), named in messages.
package r6;

public class w_2 {
    private final String name;

    public w_2(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
