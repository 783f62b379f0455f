/* Stand-in for the platform class com.galvedor.prop.StringProp: a value property; PropCnr keeps its typed values as children of this kind. */
package com.galvedor.prop;

public class StringProp extends GProp<String> {
    public StringProp() {
    }

    public StringProp(Atom name) {
        super(name);
    }

    public StringProp(Atom name, String value) {
        super(name);
        setPropValueIncognito(value);
    }

    /** Sets the value; returns whether it changed. */
    public boolean setValue(String value) {
        try {
            return setPropValue(value);
        } catch (PropException e) {
            throw new InternalError(e.getMessage(), e);
        }
    }

    @Override
    public Class<?>[] getValueClasses() {
        return new Class<?>[] { String.class };
    }
}
