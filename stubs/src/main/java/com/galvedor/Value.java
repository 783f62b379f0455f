/* Stand-in for the platform class com.galvedor.Value: a typed value of the VirtualSpace. */
package com.galvedor;

public class Value {
    public enum Type {
        String
    }

    private final String string;

    public Value(String string) {
        this.string = string;
    }

    public Type getType() {
        return Type.String;
    }

    public String getString() {
        return string;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Value && java.util.Objects.equals(((Value) o).string, string);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(string);
    }

    @Override
    public String toString() {
        return string;
    }
}
