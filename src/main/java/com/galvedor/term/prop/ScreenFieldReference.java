/*
 * Typed reference to a screen field, reported as TerminalScreenField, whose path is resolved
 * relative to a base container. ScreenActionProp.getSelectionField resolves its selFld reference
 * through this class, with the screen's fields container as the base.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.AbstractFixedVirtualizedBaseRelativeReference;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropReference;

public class ScreenFieldReference extends AbstractFixedVirtualizedBaseRelativeReference<ScreenFieldProp> {
   public ScreenFieldReference() {}
   public ScreenFieldReference(final Atom name) {
      super(name);
   }
   public ScreenFieldReference(final Atom name, final String ref) {
      super(name, ref);
   }
   
   @Override
   public IPropReference.IRefType getReferenceType() {
      return IPropReference.RefType.TerminalScreenField;
   }
   
   @Override
   public Class<ScreenFieldProp> getPropertyClass() {
      return ScreenFieldProp.class;
   }
   
   @Override
   public boolean isReferenceValid(GProp<?> p) {
      // Only ScreenFieldProp instances, and never null, are accepted as targets.
      return p instanceof ScreenFieldProp;
   }
}
