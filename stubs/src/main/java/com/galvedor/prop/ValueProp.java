/* Stand-in for the platform's value properties: PropCnr keeps its typed values (String, Integer, Boolean) as children of this kind. */
package com.galvedor.prop;

public class ValueProp<T> extends GProp<T> {
    private final Class<T> type;

    public ValueProp(Atom name, Class<T> type, T value) {
        super(name);
        this.type = type;
        setPropValueIncognito(value);
    }

    public Class<T> getType() {
        return type;
    }

    /** Sets the value; returns whether it changed. */
    public boolean setValue(T value) {
        try {
            return setPropValue(value);
        } catch (PropException e) {
            throw new InternalError(e.getMessage(), e);
        }
    }

    @Override
    public Class<?>[] getValueClasses() {
        return new Class<?>[] { type };
    }

    @Override
    public Object fromElementString(String s) {
        if (type == Integer.class) {
            return Integer.valueOf(s.trim());
        }
        return type == Boolean.class ? Boolean.valueOf(s.trim()) : s;
    }
}
