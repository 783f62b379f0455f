/* Stand-in for the platform class com.galvedor.prop.vs.VirtualSpace: the application's data space, holding components by name. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class VirtualSpace extends PropCnr {
    public VirtualSpace() {
    }

    public VirtualSpace(Atom name) {
        super(name);
    }

    /** The component of that name, or null. */
    public VSComponent getComponent(String name) {
        return getProp(name, VSComponent.class);
    }
}
