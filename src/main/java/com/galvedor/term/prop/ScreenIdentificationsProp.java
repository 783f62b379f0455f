/*
 * Collects the ScreenIdentificationProp children of a property container, caches them as an array,
 * and tests a host screen against all of them at an offset. areMatching and isValid both go
 * through getIdentifications, which rebuilds the array after updateCachedValues clears it.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.HostScreen;

import java.util.ArrayList;

public class ScreenIdentificationsProp extends PropCnr {

   /**
    * Built lazily by getIdentifications() and dropped by updateCachedValues().
    */
   private ScreenIdentificationProp[] cachedIdentifications;

   public ScreenIdentificationsProp() {}
   public ScreenIdentificationsProp(final Atom name) {
      super(name);
   }

   @Override
   protected void updateCachedValues() {
      cachedIdentifications = null;
   }

   public ScreenIdentificationProp[] getIdentifications() {
      // Reading the field once means a clear by another thread between the null test and the
      // return cannot make this return null.
      ScreenIdentificationProp[] tmp = cachedIdentifications;
      if (tmp == null) {
         synchronized (this) {
            final ArrayList<ScreenIdentificationProp> ps = new ArrayList<>(getPropCount());
            for (final GProp<?> p : getProps()) {
               // Children of other types are skipped.
               if (p instanceof ScreenIdentificationProp) {
                  ps.add((ScreenIdentificationProp)p);
               }
            }
            tmp = ps.toArray(new ScreenIdentificationProp[ps.size()]);
            cachedIdentifications = tmp;
         }
      }
      return tmp;
   }

   /** True when every identification matches with the offset x, y. */
   public boolean areMatching(HostScreen screen, int x, int y) {
      // With no identifications this returns true; isValid rejects that case.
      for (final ScreenIdentificationProp id : getIdentifications()) {
         if (!id.matches(screen, x, y)) return false;
      }
      return true;
   }

   /** At least one identification, each with a size and a text of cx*cy characters. */
   public boolean isValid() {
      final ScreenIdentificationProp[] ids = getIdentifications();
      for (final ScreenIdentificationProp id : ids) {
         // A 3 by 2 rectangle needs a text of exactly 6 characters.
         if (id.getCX() <= 0 || id.getCY() <= 0 || id.getMatchString().length() != id.getCX() * id.getCY()) return false;
      }
      return ids.length > 0;
   }
}
