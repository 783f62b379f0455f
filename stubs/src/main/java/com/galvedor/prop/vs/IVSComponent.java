/* Stand-in for the platform interface com.galvedor.prop.vs.IVSComponent: a component of the VirtualSpace. */
package com.galvedor.prop.vs;

public interface IVSComponent {
    String getPropName();

    IVSComponentState.State getState();
}
