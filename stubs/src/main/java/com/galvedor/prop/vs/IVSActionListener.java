/* Stand-in for the platform interface com.galvedor.prop.vs.IVSActionListener: told about a referenced VirtualSpace action. */
package com.galvedor.prop.vs;

public interface IVSActionListener {
    void onResolved(VSRelativeReference<?> reference, VSAction action);

    void onBroken(VSRelativeReference<?> reference, VSAction action);

    void onStateChanged(VSAction action, IVSComponentState.State oldState, boolean uncheckedChange);

    void onParentStateChanged(IVSComponent parent, IVSComponentState.State oldState, boolean uncheckedChange);

    void onActionInvoked(VSAction action, VSActionTXProcess txProcess);

    void onActionCompleted(VSAction action, VSActionTXProcess txProcess, Throwable err);
}
