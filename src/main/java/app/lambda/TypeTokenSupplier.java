/*
 * Supplies Kotlin KType descriptions selected by a variant number. Variants 0, 1, 3, 6, 7, 9, 11
 * and any number outside 0 to 11 give String; variants 4, 5, 8 and 10 give Int; and variant 2
 * gives Map with String keys and nullable Any values. Thirteen shared instances, numbered 0 to 12,
 * are built once in the static block and exposed as constants named after their type, and each
 * invoke call builds its KType through Reflection.
 */
package app.lambda;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KType;
import kotlin.reflect.KTypeProjection;

public final class TypeTokenSupplier implements Function0<KType> {
   public static final TypeTokenSupplier STRING_TYPE_0;
   public static final TypeTokenSupplier STRING_TYPE_1;
   public static final TypeTokenSupplier MAP_TYPE;
   public static final TypeTokenSupplier STRING_TYPE_3;
   public static final TypeTokenSupplier INT_TYPE_4;
   public static final TypeTokenSupplier INT_TYPE_5;
   public static final TypeTokenSupplier STRING_TYPE_6;
   public static final TypeTokenSupplier STRING_TYPE_7;
   public static final TypeTokenSupplier INT_TYPE_8;
   public static final TypeTokenSupplier STRING_TYPE_9;
   public static final TypeTokenSupplier INT_TYPE_10;
   public static final TypeTokenSupplier STRING_TYPE_11;
   public static final TypeTokenSupplier STRING_TYPE_12;
   /**
    * Selects the switch branch in invoke; it is fixed at construction.
    */
   public final int variant;

   static {
      // Each constant's number matches the suffix of its name, except MAP_TYPE, which is variant
      // 2.
      STRING_TYPE_0 = new TypeTokenSupplier(0);
      STRING_TYPE_1 = new TypeTokenSupplier(1);
      MAP_TYPE = new TypeTokenSupplier(2);
      STRING_TYPE_3 = new TypeTokenSupplier(3);
      INT_TYPE_4 = new TypeTokenSupplier(4);
      INT_TYPE_5 = new TypeTokenSupplier(5);
      STRING_TYPE_6 = new TypeTokenSupplier(6);
      STRING_TYPE_7 = new TypeTokenSupplier(7);
      INT_TYPE_8 = new TypeTokenSupplier(8);
      STRING_TYPE_9 = new TypeTokenSupplier(9);
      INT_TYPE_10 = new TypeTokenSupplier(10);
      STRING_TYPE_11 = new TypeTokenSupplier(11);
      STRING_TYPE_12 = new TypeTokenSupplier(12);
   }

   public TypeTokenSupplier(int variant) {
      this.variant = variant;
   }

   @Override
   public final KType invoke() {
      int variant = this.variant;
      switch (variant) {
         case 0:
            return Reflection.typeOf(String.class);
         case 1:
            return Reflection.typeOf(String.class);
         case 2:
            // Both type arguments are invariant projections, and the value type is nullable, so
            // the described map may hold null values.
            return Reflection.typeOf(Map.class, KTypeProjection.Companion.invariant(Reflection.typeOf(String.class)), KTypeProjection.Companion.invariant(Reflection.nullableTypeOf(Object.class)));
         case 3:
            return Reflection.typeOf(String.class);
         case 4:
            // Integer.TYPE is the primitive int, which maps to Kotlin Int.
            return Reflection.typeOf(Integer.TYPE);
         case 5:
            return Reflection.typeOf(Integer.TYPE);
         case 6:
            return Reflection.typeOf(String.class);
         case 7:
            return Reflection.typeOf(String.class);
         case 8:
            return Reflection.typeOf(Integer.TYPE);
         case 9:
            return Reflection.typeOf(String.class);
         case 10:
            return Reflection.typeOf(Integer.TYPE);
         case 11:
            return Reflection.typeOf(String.class);
         // Covers variant 12 and any other number, so new TypeTokenSupplier(99) also gives String.
         default:
            return Reflection.typeOf(String.class);
      }
   }
}
