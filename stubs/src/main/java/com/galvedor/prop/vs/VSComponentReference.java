/* Stand-in for the platform class com.galvedor.prop.vs.VSComponentReference: a reference to a VirtualSpace component of any kind. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

public class VSComponentReference extends VSRelativeReference<VSComponent> {
    public VSComponentReference() {
    }

    public VSComponentReference(Atom name) {
        super(name);
    }

    public VSComponentReference(Atom name, String referenceName) {
        super(name, referenceName);
    }
}
