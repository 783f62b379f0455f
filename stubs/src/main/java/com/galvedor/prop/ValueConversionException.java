/* Stand-in for the platform class com.galvedor.prop.ValueConversionException: a value that cannot be converted. */
package com.galvedor.prop;

public class ValueConversionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValueConversionException(String message) {
        super(message);
    }

    public ValueConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
