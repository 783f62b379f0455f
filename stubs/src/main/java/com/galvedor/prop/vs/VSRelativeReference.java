/* Stand-in for the platform class com.galvedor.prop.vs.VSRelativeReference: a reference to a VirtualSpace component by name. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;

public class VSRelativeReference<T extends VSComponent> extends GProp<String> {
    public VSRelativeReference() {
    }

    public VSRelativeReference(Atom name) {
        super(name);
    }

    public VSRelativeReference(Atom name, String referenceName) {
        super(name);
        setPropValueIncognito(referenceName);
    }

    @Override
    public Class<?>[] getValueClasses() {
        return new Class<?>[] { String.class };
    }

    /** The name of the component referred to. */
    public String getReferenceName() {
        return getPropValue();
    }

    /** The component of the reference name in the VirtualSpace, or null. */
    public VSComponent resolve(VirtualSpace vs) {
        String name = getReferenceName();
        return vs != null && name != null ? vs.getComponent(name) : null;
    }

    /**
     * Resolves the reference in the VirtualSpace and hands the component to the owner (the parent
     * prop) through its onResolved; false when there is no component the owner takes.
     */
    public boolean resolveForOwner(VirtualSpace vs) {
        VSComponent c = resolve(vs);
        GProp<?> owner = getParent();
        if (c == null || owner instanceof IVSComponentReferenceProvider
                && !((IVSComponentReferenceProvider) owner).isVSComponentReferenceValid(getPropAtom(), c)) {
            return false;
        }
        if (c instanceof VSField && owner instanceof IVSFieldListener) {
            ((IVSFieldListener) owner).onResolved(this, (VSField) c);
        } else if (c instanceof VSColumnHeader && owner instanceof IVSColumnListener) {
            ((IVSColumnListener) owner).onResolved(this, (VSColumnHeader) c);
        } else if (c instanceof VSAction && owner instanceof IVSActionListener) {
            ((IVSActionListener) owner).onResolved(this, (VSAction) c);
        } else {
            return false;
        }
        return true;
    }
}
