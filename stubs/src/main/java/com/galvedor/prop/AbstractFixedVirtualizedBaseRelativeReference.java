/* Stand-in for the platform class com.galvedor.prop.AbstractFixedVirtualizedBaseRelativeReference: a reference relative to the owner's base container. */
package com.galvedor.prop;

public abstract class AbstractFixedVirtualizedBaseRelativeReference<T extends GProp<?>> extends FixedVirtualizedAbstractReference<T> {
    public AbstractFixedVirtualizedBaseRelativeReference() {
    }

    public AbstractFixedVirtualizedBaseRelativeReference(Atom name) {
        super(name);
    }

    public AbstractFixedVirtualizedBaseRelativeReference(Atom name, String ref) {
        super(name, ref);
    }

    /** The base container: getPropBaseReference() of the nearest ancestor that has one. */
    public PropCnr getBase() {
        for (PropCnr p = getParent(); p != null; p = p.getParent()) {
            PropCnr base = p.getPropBaseReference();
            if (base != null) {
                return base;
            }
        }
        return null;
    }

    /** The prop found by the relative path of names (joined with '/') under the base. */
    @Override
    public T getTargetReference() {
        PropCnr base = getBase();
        String ref = getReferenceName();
        if (base == null || ref == null || ref.isEmpty()) {
            return null;
        }
        return check(PropMgr.walkRelative(base, ref.split("/", -1), 0));
    }
}
