/* Stand-in for the platform class com.galvedor.prop.vs.VSActionTXProcess: one run of a VirtualSpace action. */
package com.galvedor.prop.vs;

public class VSActionTXProcess {
    private final VSAction action;

    public VSActionTXProcess(VSAction action) {
        this.action = action;
    }

    public VSAction getAction() {
        return action;
    }
}
