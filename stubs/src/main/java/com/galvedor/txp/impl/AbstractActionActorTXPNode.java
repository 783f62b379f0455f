/* Stand-in for the platform class com.galvedor.txp.impl.AbstractActionActorTXPNode: one step of an action's transaction process. */
package com.galvedor.txp.impl;

import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;

public abstract class AbstractActionActorTXPNode<S> {
    private final VSActionTXProcess txProcess;
    private final VSAction vsAction;
    private final S settings;

    protected AbstractActionActorTXPNode(VSActionTXProcess txProcess, VSAction vsAction, S settings) {
        this.txProcess = txProcess;
        this.vsAction = vsAction;
        this.settings = settings;
    }

    public VSActionTXProcess getTXProcess() {
        return txProcess;
    }

    public VSAction getVSAction() {
        return vsAction;
    }

    public S getSettings() {
        return settings;
    }
}
