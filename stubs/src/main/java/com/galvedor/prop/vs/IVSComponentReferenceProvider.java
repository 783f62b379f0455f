/* Stand-in for the platform interface com.galvedor.prop.vs.IVSComponentReferenceProvider: a prop that says which VirtualSpace components its reference may point to. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.IPropReference;

public interface IVSComponentReferenceProvider {
    Class<?>[] getVSComponentReferenceClasses(VSComponentReference ref);

    boolean isVSComponentReferenceValid(Atom name, VSComponent comp);

    IPropReference.IRefType getReferenceType(VSComponentReference ref);
}
