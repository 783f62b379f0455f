/* Stand-in for the platform class com.galvedor.actionactor.AbstractSettings: the settings of an action, which make its actor. */
package com.galvedor.actionactor;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.VSAction;

public abstract class AbstractSettings extends PropCnr {
    public AbstractSettings() {
    }

    public AbstractSettings(Atom name) {
        super(name);
    }

    protected abstract IActionActor<? extends AbstractSettings> createActor(VSAction vsAction);

    /** The actor that performs the action with these settings. */
    public IActionActor<? extends AbstractSettings> getActor(VSAction vsAction) {
        return createActor(vsAction);
    }
}
