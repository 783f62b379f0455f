/* Stand-in for the platform class com.galvedor.prop.PropException: a failure concerning a property. */
package com.galvedor.prop;

public class PropException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient GProp<?> prop;

    public PropException(GProp<?> prop, String message) {
        super(message);
        this.prop = prop;
    }

    public PropException(GProp<?> prop, String message, Throwable cause) {
        super(message, cause);
        this.prop = prop;
    }

    public GProp<?> getProp() {
        return prop;
    }
}
