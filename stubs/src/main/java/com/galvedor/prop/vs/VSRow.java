/* Stand-in for the platform class com.galvedor.prop.vs.VSRow: a row of a VirtualSpace table. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

public class VSRow extends VSComponent {
    public VSRow() {
    }

    public VSRow(Atom name) {
        super(name);
    }
}
