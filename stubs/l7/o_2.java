// Stand-in for kotlin-reflect's DeserializedMemberScope, whose context getter is protected there:
// ImageOptimizeTask case 1 reads the parser's extension registry through c.
package l7;

import kotlin.reflect.jvm.internal.impl.serialization.deserialization.DeserializationContext;

public class o_2 {
    public DeserializationContext c;
}
