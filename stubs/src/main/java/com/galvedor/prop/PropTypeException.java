/* Stand-in for the platform class com.galvedor.prop.PropTypeException: a value of the wrong type for a property. */
package com.galvedor.prop;

public class PropTypeException extends PropException {
    private static final long serialVersionUID = 1L;

    public PropTypeException(GProp<?> prop, String message) {
        super(prop, message);
    }
}
