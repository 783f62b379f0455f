/* Stand-in for the platform interface com.galvedor.actionactor.IActionActor: what performs a VirtualSpace action. */
package com.galvedor.actionactor;

import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

public interface IActionActor<S> {
    AbstractActionActorTXPNode<S> newTXPNode(VSActionTXProcess txProcess, VSAction vsAction, S settings)
            throws ClassNotFoundException, ActionActorException;

    String getDefaultDescription();

    String getDescription();

    /** Null when the action is enabled, else the reason why not. */
    String getEnabledState(IAppSessionGyro gyro, VSAction vsAction);

    boolean doesModifyVirtualSpace();
}
