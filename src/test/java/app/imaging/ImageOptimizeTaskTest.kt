package app.imaging

import n7.TypeConstructor
import n7.v_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import r6.A_2
import r6.w_2
import x6.e_2
import java.util.AbstractList

class ImageOptimizeTaskTest {
    private fun supertype(supertype: Class<*>): Any =
        ImageOptimizeTask(v_2(TypeConstructor(e_2(supertype))), w_2("ArrayList"), A_2(ArrayList::class.java), 2).invoke()

    @Test
    fun case2ResolvesTheJavaTypeOfASupertype() {
        assertEquals("java.util.AbstractList<E>", supertype(AbstractList::class.java).toString())
        assertEquals("java.util.List<E>", supertype(List::class.java).toString())
        val error = assertThrows(B7.y_2::class.java) { supertype(Map::class.java) }
        assertTrue(error.message!!, error.message!!.startsWith("No superclass of ArrayList in Java reflection for "))
    }
}
