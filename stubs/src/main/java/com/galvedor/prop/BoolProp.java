/* Stand-in for the platform class com.galvedor.prop.BoolProp: a value property; PropCnr keeps its typed values as children of this kind. */
package com.galvedor.prop;

public class BoolProp extends GProp<Boolean> {
    public BoolProp() {
    }

    public BoolProp(Atom name) {
        super(name);
    }

    public BoolProp(Atom name, boolean value) {
        super(name);
        setPropValueIncognito(value);
    }

    /** Sets the value; returns whether it changed. */
    public boolean setValue(boolean value) {
        try {
            return setPropValue(value);
        } catch (PropException e) {
            throw new InternalError(e.getMessage(), e);
        }
    }

    @Override
    public Class<?>[] getValueClasses() {
        return new Class<?>[] { Boolean.class };
    }

    @Override
    public Object fromElementString(String s) {
        return Boolean.valueOf(s.trim());
    }
}
