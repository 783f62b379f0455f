/*
 * Container for a screen's fields, which keeps a lazily built array of its ScreenFieldProp
 * children and links upward to the enclosing ScreenProp. The virtual space and the VS participant
 * both come from that screen, and are null when there is none. Action containers use this
 * container as the base for relative field references.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSParticipant;
import com.galvedor.prop.vs.VirtualSpace;

import java.util.ArrayList;

public class ScreenFieldsProp extends PropCnr {
   
   private ScreenFieldProp[] cachedFields;
   
   public ScreenFieldsProp() {}
   public ScreenFieldsProp(final Atom name) {
      super(name);
   }

   @Override
   protected void updateCachedValues() {
      // Clearing first lets getFields rebuild the array from the current children, and then each
      // field refreshes its own cached values.
      cachedFields = null;
      for (final ScreenFieldProp f : getFields()) f.updateCachedValues();
   }
   
   public ScreenFieldProp[] getFields() {
      // The field is read only once, so a reset running at the same time cannot make this method
      // return null.
      ScreenFieldProp[] tmp = cachedFields;
      if (tmp == null) {
         synchronized (this) {
            final ArrayList<ScreenFieldProp> ps = new ArrayList<>(getPropCount());
            for (final GProp<?> p : getProps()) {
               if (p instanceof ScreenFieldProp) {
                  ps.add((ScreenFieldProp)p);
               }
            }
            tmp = ps.toArray(new ScreenFieldProp[ps.size()]);
            cachedFields = tmp;
         }
      }
      return tmp;         
   }

   public ScreenFieldProp getField(final String name) {
      return getProp(name, ScreenFieldProp.class);
   }

   public ScreenProp getScreen() {
      for (PropCnr p = getParent() ; p != null ; p = p.getParent()) {
         if (p instanceof ScreenProp) {
            return (ScreenProp)p;
         }
      }
      return null;
   }

   /** Gets the VS that contains this screen. */
   public VirtualSpace getVirtualSpace() {
      final ScreenProp screen = getScreen();
      return screen != null ? screen.getVirtualSpace() : null;
   }
   
   /** Gets the VS component reference to the VS participant that contains this screen. */
   @Override
   public VSParticipant getVSReference(final Atom name) {
      final ScreenProp screen = getScreen();
      // The name argument is ignored: every name resolves to the participant of the enclosing
      // screen, or to null without one.
      return screen != null ? screen.getVSParticipant() : null;
   }
}
