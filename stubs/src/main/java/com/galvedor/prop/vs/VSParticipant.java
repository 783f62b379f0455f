/* Stand-in for the platform class com.galvedor.prop.vs.VSParticipant: the link of a prop tree to the VirtualSpace it takes part in. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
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

    /** Links the VirtualSpace and resolves the VirtualSpace references in the participating tree. */
    public void setVirtualSpace(VirtualSpace virtualSpace) {
        this.virtualSpace = virtualSpace;
        if (virtualSpace != null && getParent() != null) {
            resolveAll(getParent(), virtualSpace);
        }
    }

    private static void resolveAll(PropCnr cnr, VirtualSpace vs) {
        for (GProp<?> p : cnr.getProps()) {
            if (p instanceof VSRelativeReference) {
                ((VSRelativeReference<?>) p).resolveForOwner(vs);
            } else if (p instanceof PropCnr && !(p instanceof VSParticipant)) {
                resolveAll((PropCnr) p, vs);
            }
        }
    }
}
