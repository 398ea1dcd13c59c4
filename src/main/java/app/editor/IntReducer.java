/*
 * Binary reducer whose op picks the behaviour: op 0 adds two Integers, and any other op returns
 * the larger of two Floats. Arguments of the wrong box type throw ClassCastException.
 */
package app.editor;

import java.util.function.BiFunction;

public final class IntReducer implements BiFunction {
   public final int op;

   public IntReducer(int op) {
      this.op = op;
   }

   @Override
   public Object apply(Object a, Object b) {
      switch (this.op) {
         case 0:
            int ai = ((Integer)a).intValue();
            int bi = ((Integer)b).intValue();
            return bi + ai;
         default:
            float f0 = ((Float)a).floatValue();
            float f1 = ((Float)b).floatValue();
            return Math.max(f0, f1);
      }
   }
}
