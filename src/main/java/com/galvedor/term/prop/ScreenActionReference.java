/*
 * Typed reference to a screen action, reported as TerminalScreenAction. getPropertyClass and
 * isReferenceValid agree on ScreenActionProp, so only that class, or a subclass, is accepted as a
 * target.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.FixedVirtualizedAbstractReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;

public class ScreenActionReference extends FixedVirtualizedAbstractReference<ScreenActionProp> {
   public ScreenActionReference() {}
   public ScreenActionReference(final Atom name) {
      super(name);
   }
   public ScreenActionReference(final Atom name, final String ref) {
      super(name, ref);
   }
   
   @Override
   public IPropReference.IRefType getReferenceType() {
      return IPropReference.RefType.TerminalScreenAction;
   }
   
   @Override
   public Class<ScreenActionProp> getPropertyClass() {
      return ScreenActionProp.class;
   }
   
   @Override
   public boolean isReferenceValid(GProp<?> p) {
      // Null fails this test, so an empty target is never valid.
      return p instanceof ScreenActionProp;
   }
}
