/* Stand-in for the platform class com.galvedor.prop.ByteArrayProp: a property holding bytes. */
package com.galvedor.prop;

public class ByteArrayProp extends GProp<byte[]> {
    public ByteArrayProp() {
    }

    public ByteArrayProp(Atom name) {
        super(name);
    }

    public ByteArrayProp(Atom name, byte[] value) {
        super(name);
        setPropValueIncognito(value);
    }

    @Override
    public Class<?>[] getValueClasses() {
        return new Class<?>[] { byte[].class };
    }
}
