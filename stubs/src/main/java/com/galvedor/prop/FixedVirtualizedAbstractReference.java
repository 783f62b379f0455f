/* Stand-in for the platform class com.galvedor.prop.FixedVirtualizedAbstractReference: a reference to a prop by its reference name. */
package com.galvedor.prop;

public abstract class FixedVirtualizedAbstractReference<T extends GProp<?>> extends GProp<String> implements IPropReference {
    public FixedVirtualizedAbstractReference() {
    }

    public FixedVirtualizedAbstractReference(Atom name) {
        super(name);
    }

    public FixedVirtualizedAbstractReference(Atom name, String ref) {
        super(name);
        setPropValueIncognito(ref);
    }

    @Override
    public abstract IPropReference.IRefType getReferenceType();

    public abstract Class<T> getPropertyClass();

    public abstract boolean isReferenceValid(GProp<?> p);

    @Override
    public Class<?>[] getValueClasses() {
        return new Class<?>[] { String.class };
    }

    @Override
    public String getReferenceName() {
        return getPropValue();
    }

    /**
     * The prop of the reference name (the path of names from a root), looked up in this prop's
     * own tree and among the roots registered with PropMgr; null when none is valid.
     */
    public T getTargetReference() {
        return check(PropMgr.findByReferenceName(getReferenceName(), getRoot()));
    }

    protected T check(GProp<?> p) {
        if (p != null && isReferenceValid(p) && getPropertyClass().isInstance(p)) {
            return getPropertyClass().cast(p);
        }
        return null;
    }
}
