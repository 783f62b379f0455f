/*
 * Container for a screen's actions, which keeps a lazily built array of its ScreenActionProp
 * children. updateCachedValues drops that array and rebuilds it at once through getActions while
 * refreshing each action. Relative references in the actions resolve against the enclosing
 * screen's fields container.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;

import java.util.ArrayList;

public class ScreenActionsProp extends PropCnr {
   
   private ScreenActionProp[] cachedActions;
   
   public ScreenActionsProp() {}
   public ScreenActionsProp(final Atom name) {
      super(name);
   }

   public ScreenProp getScreen() {
      // Walks up from the parent, nearest ancestor first, and returns null when no ScreenProp
      // encloses this container.
      for (PropCnr p = getParent() ; p != null ; p = p.getParent()) {
         if (p instanceof ScreenProp) {
            return (ScreenProp)p;
         }
      }
      return null;
   }

   @Override
   protected void updateCachedValues() {
      cachedActions = null;
      for (final ScreenActionProp action : getActions()) action.updateCachedValues();
   }
   
   public ScreenActionProp[] getActions() {
      // Reading the field once into tmp means a concurrent reset cannot make this return null.
      // Children that are not actions are skipped.
      ScreenActionProp[] tmp = cachedActions;
      if (tmp == null) {
         synchronized (this) {
            final ArrayList<ScreenActionProp> ps = new ArrayList<>(getPropCount());
            for (final GProp<?> p : getProps()) {
               if (p instanceof ScreenActionProp) {
                  ps.add((ScreenActionProp)p);
               }
            }
            tmp = ps.toArray(new ScreenActionProp[ps.size()]);
            cachedActions = tmp;
         }
      }
      return tmp;         
   }
   
   /** Gets the parent for relative properties/references in these actions. */
   public PropCnr getPropBaseReference() {
      final ScreenProp screen = getScreen();
      // Without an enclosing screen, this container itself becomes the base.
      return screen != null ? screen.getFields() : this;
   }
   

}
