/* Stand-in for the platform class com.galvedor.prop.vs.VSField: a VirtualSpace field holding a string value. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ValueConversionException;

public class VSField extends VSComponent {
    private volatile String value;
    private volatile String errorMessage;

    public VSField() {
    }

    public VSField(Atom name) {
        super(name);
    }

    public String get_String() throws ValueConversionException {
        return value;
    }

    /** The value as read on behalf of the authority that changed it. */
    public String get_String(GProp<?> authority) throws ValueConversionException {
        return value;
    }

    public void set_String(String value) throws ValueConversionException {
        this.value = value;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
