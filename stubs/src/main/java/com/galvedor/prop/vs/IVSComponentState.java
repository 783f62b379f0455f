/* Stand-in for the platform interface com.galvedor.prop.vs.IVSComponentState: the state of a VirtualSpace component. */
package com.galvedor.prop.vs;

public interface IVSComponentState {
    enum State {
        Enabled,
        Disabled,
        Hidden
    }

    State getState();
}
