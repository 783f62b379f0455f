/* Stand-in for the platform class com.galvedor.prop.vs.VSComponent: the base of the VirtualSpace components. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public class VSComponent extends PropCnr implements IVSComponent, IVSComponentState {
    private volatile IVSComponentState.State state = IVSComponentState.State.Enabled;

    public VSComponent() {
    }

    public VSComponent(Atom name) {
        super(name);
    }

    @Override
    public IVSComponentState.State getState() {
        return state;
    }

    public void setState(IVSComponentState.State state) {
        this.state = state;
    }

    /** The VirtualSpace this component is in, or null. */
    public VirtualSpace getVirtualSpace() {
        for (PropCnr p = getParent(); p != null; p = p.getParent()) {
            if (p instanceof VirtualSpace) {
                return (VirtualSpace) p;
            }
        }
        return null;
    }
}
