/* Stand-in for the platform class com.galvedor.prop.vs.VSAction: an action of the VirtualSpace. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

public class VSAction extends VSComponent {
    public VSAction() {
    }

    public VSAction(Atom name) {
        super(name);
    }
}
