/* Stand-in for the platform class com.galvedor.prop.IntProp: a value property; PropCnr keeps its typed values as children of this kind. */
package com.galvedor.prop;

public class IntProp extends GProp<Integer> {
    public IntProp() {
    }

    public IntProp(Atom name) {
        super(name);
    }

    public IntProp(Atom name, int value) {
        super(name);
        setPropValueIncognito(value);
    }

    /** Sets the value; returns whether it changed. */
    public boolean setValue(int value) {
        try {
            return setPropValue(value);
        } catch (PropException e) {
            throw new InternalError(e.getMessage(), e);
        }
    }

    @Override
    public Class<?>[] getValueClasses() {
        return new Class<?>[] { Integer.class };
    }

    @Override
    public Object fromElementString(String s) {
        return Integer.valueOf(s.trim());
    }
}
