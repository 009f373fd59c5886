// Stand-in for a library-internal reflection error (ImageOptimizeTask case 2).
package B7;

public class y_2 extends RuntimeException {
    public y_2(String message, int kind) {
        super(message);
    }
}
