/*
 * Predicate that matches an object linking two ids, in either direction. The kind decides the
 * element type. Kinds 1 and 3 cast the object to Army and compare ownerId with terrainOwner. Every
 * other kind casts it to FrontUnit and compares sourceId with targetId, so an object of the other
 * type throws ClassCastException.
 */
package app.editor;

import java.util.function.Predicate;
import ru.nortarex.david.cgs.game.Army;

public final class PairMatcher implements Predicate {
   public final int kind;
   public final int first;
   public final int second;

   /**
    * The kind is the last constructor argument, although it is the first field.
    */
   public PairMatcher(int first, int second, int kind) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public boolean test(Object object) {
      switch (this.kind) {
         case 0: {
            FrontUnit ripple = (FrontUnit) object;
            // Order does not matter: with first 3 and second 7, a ripple from 7 to 3 matches as
            // well as one from 3 to 7.
            return ripple.sourceId == this.first && ripple.targetId == this.second
               || ripple.sourceId == this.second && ripple.targetId == this.first;
         }
         case 1: {
            Army army = (Army) object;
            return army.ownerId == this.first && army.terrainOwner == this.second
               || army.ownerId == this.second && army.terrainOwner == this.first;
         }
         case 2: {
            FrontUnit ripple = (FrontUnit) object;
            return ripple.sourceId == this.first && ripple.targetId == this.second
               || ripple.sourceId == this.second && ripple.targetId == this.first;
         }
         case 3: {
            Army army = (Army) object;
            return army.ownerId == this.first && army.terrainOwner == this.second
               || army.ownerId == this.second && army.terrainOwner == this.first;
         }
         case 4: {
            FrontUnit ripple = (FrontUnit) object;
            return ripple.sourceId == this.first && ripple.targetId == this.second
               || ripple.sourceId == this.second && ripple.targetId == this.first;
         }
         case 5: {
            FrontUnit ripple = (FrontUnit) object;
            return ripple.sourceId == this.first && ripple.targetId == this.second
               || ripple.sourceId == this.second && ripple.targetId == this.first;
         }
         default: {
            FrontUnit ripple = (FrontUnit) object;
            return ripple.sourceId == this.first && ripple.targetId == this.second
               || ripple.sourceId == this.second && ripple.targetId == this.first;
         }
      }
   }
}
