// Stand-in for a library-internal class that ImageOptimizeTask case 0 builds from three values.
package A6;

public class k_2 {
    public final l_2 owner;
    public final m7.o_2 storage;
    public final x6.O_2 source;

    public k_2(l_2 owner, m7.o_2 storage, x6.O_2 source) {
        this.owner = owner;
        this.storage = storage;
        this.source = source;
    }
}
