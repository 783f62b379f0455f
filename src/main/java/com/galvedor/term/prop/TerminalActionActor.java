/*
 * Runs terminal screen actions as action actors. Settings stores a reference to a ScreenActionProp
 * by its reference name and creates actors bound to itself. Each actor resolves that reference on
 * demand to build its description and enabled state. The actor reports that it modifies the
 * virtual space and returns null from newTXPNode.
 */
package com.galvedor.term.prop;

import com.galvedor.actionactor.AbstractSettings;
import com.galvedor.actionactor.ActionActorException;
import com.galvedor.actionactor.IActionActor;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.prop.Atom;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.txp.impl.AbstractActionActorTXPNode;

public class TerminalActionActor implements IActionActor<TerminalActionActor.Settings>
{
    private final VSAction _action;
    private final Settings _settings;

    protected TerminalActionActor(VSAction action, Settings settings)
    {
        _action = action;
        _settings = settings;
    }

    /**
     * Resolves the target screen action through the settings' stored reference; yields null when
     * there are no settings or no reference, so every caller checks for null.
     */
    private ScreenActionProp getActionProp()
    {
        if (_settings != null)
        {
            ScreenActionReference actionReference = _settings.getScreenActionReference();

            if (actionReference != null)
                return actionReference.getTargetReference();
        }

        return null;
    }

    @Override
    public AbstractActionActorTXPNode<TerminalActionActor.Settings> newTXPNode(VSActionTXProcess txPro, VSAction vsAction, Settings settings)
        throws ClassNotFoundException, ActionActorException
    {
        return null;
    }

    @Override
    public String getDefaultDescription()
    {
        return "Terminal action";
    }

    @Override
    public String getDescription()
    {
        ScreenActionProp actionProp = getActionProp();

        String name;

        // Falls back to the default text when the action can't be resolved or its description is
        // null or empty; an empty description still gives "Terminal action".
        if (actionProp != null && (name = actionProp.getDescription()) != null && !name.isEmpty())
            return name;

        return "Terminal action";
    }

    @Override
    public String getEnabledState(IAppSessionGyro gyro, VSAction vsAction)
    {
        ScreenActionProp actionProp = getActionProp();

        // The state depends only on whether the referenced screen action resolves, not on the gyro
        // or vsAction arguments.
        if (actionProp == null)
            return "Screen Action not found";

        return null;
    }

    @Override
    public boolean doesModifyVirtualSpace()
    {
        return true;
    }

    public static class Settings extends AbstractSettings
    {
        public Settings()
        {
        }

        public Settings(Atom atom)
        {
            super(atom);
        }

        @Override
        protected IActionActor<Settings> createActor(VSAction vsAction)
        {
            // The actor keeps this Settings instance rather than a copy, so a reference added
            // later is seen by getActionProp.
            return new TerminalActionActor(vsAction, this);
        }

        public void addScreenActionReference(ScreenActionProp targetProp)
        {
            // Only the target's reference name is stored.
            addProp2(new ScreenActionReference(Atom.REFERENCE, targetProp.getReferencePropName()));
        }

        public ScreenActionReference getScreenActionReference()
        {
            return getProp(Atom.REFERENCE, ScreenActionReference.class);
        }

        public ScreenActionProp getScreenActionProp()
        {
            // Same resolution the actor uses, available without creating an actor.
            ScreenActionReference actionReference = getScreenActionReference();
            return actionReference != null ? actionReference.getTargetReference() : null;
        }
    }
}
