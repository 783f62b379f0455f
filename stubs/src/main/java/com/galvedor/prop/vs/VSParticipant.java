/* Stand-in for the platform class com.galvedor.prop.vs.VSParticipant: the link of a prop tree to the VirtualSpace it takes part in. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class VSParticipant extends PropCnr {
    private volatile VirtualSpace virtualSpace;

    public VSParticipant() {
    }

    public VSParticipant(Atom name) {
        super(name);
    }

    public VirtualSpace getVirtualSpace() {
        return virtualSpace;
    }

    public void setVirtualSpace(VirtualSpace virtualSpace) {
        this.virtualSpace = virtualSpace;
    }
}
