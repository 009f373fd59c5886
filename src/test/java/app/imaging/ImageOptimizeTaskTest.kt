/*
 * Checks case 2 of ImageOptimizeTask on kotlin-reflect objects reached through reflection. Given
 * ArrayList's class data and a supertype's type, it yields that Java generic supertype, or throws
 * an Error for a type that ArrayList does not extend.
 */
package app.imaging

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.AbstractList
import kotlin.reflect.KClass
import kotlin.reflect.full.starProjectedType

class ImageOptimizeTaskTest {
    // kotlin-reflect's own objects: ArrayList's KClassImpl, its data, and a supertype's KotlinType.
    private val owner: Any = ArrayList::class
    private val data = (owner.javaClass.getMethod("getData").invoke(owner) as Lazy<*>).value

    private fun supertype(supertype: KClass<*>): Any {
        val type = supertype.starProjectedType
        // The last argument, 2, selects the case, and invoke() runs it.
        return ImageOptimizeTask(type.javaClass.getMethod("getType").invoke(type), data, owner, 2).invoke()
    }

    @Test
    fun case2ResolvesTheJavaTypeOfASupertype() {
        assertEquals("java.util.AbstractList<E>", supertype(AbstractList::class).toString())
        assertEquals("java.util.List<E>", supertype(List::class).toString())
        // ArrayList does not implement Map, so no Java supertype matches.
        val error = assertThrows(Error::class.java) { supertype(Map::class) }
        assertTrue(error.message!!, error.message!!.startsWith("No superclass of $data in Java reflection for "))
    }
}
