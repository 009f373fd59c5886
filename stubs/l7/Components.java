// Stand-in for the library-internal components of l7.o_2: a holds the parser settings.
package l7;

public class Components {
    public Object a;
}
