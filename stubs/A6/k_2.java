// Stand-in for kotlin-reflect's AbstractTypeParameterDescriptor.TypeParameterTypeConstructor, which
// is package-private there: ImageOptimizeTask case 0 builds it from three values.
package A6;

import kotlin.reflect.jvm.internal.impl.descriptors.SupertypeLoopChecker;
import kotlin.reflect.jvm.internal.impl.descriptors.impl.AbstractTypeParameterDescriptor;
import kotlin.reflect.jvm.internal.impl.storage.StorageManager;

/**
 * Only keeps the three values; kotlin-reflect's class also computes the type parameter's
 * supertypes.
 */
public class k_2 {
    public final AbstractTypeParameterDescriptor owner;
    public final StorageManager storageManager;
    public final SupertypeLoopChecker supertypeLoopChecker;

    public k_2(AbstractTypeParameterDescriptor owner, StorageManager storageManager, SupertypeLoopChecker supertypeLoopChecker) {
        this.owner = owner;
        this.storageManager = storageManager;
        this.supertypeLoopChecker = supertypeLoopChecker;
    }
}
