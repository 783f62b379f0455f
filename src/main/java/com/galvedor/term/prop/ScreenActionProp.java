package com.galvedor.term.prop;

import com.galvedor.ILog;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.vs.IVSActionListener;
import com.galvedor.prop.vs.IVSComponent;
import com.galvedor.prop.vs.IVSComponentState;
import com.galvedor.prop.vs.VSAction;
import com.galvedor.prop.vs.VSActionTXProcess;
import com.galvedor.prop.vs.VSRelativeReference;
import com.galvedor.term.HostSendKeys;

/**
 * A screen action whose settings are read from named child props and which follows the VS action
 * it is bound to.
 */
public class ScreenActionProp extends PropCnr implements IVSActionListener {
   public static final String NAME_VS_TABLE = "vsTable";
   public static final String NAME_SELECTION_FIELD = "selFld";
   public static final String NAME_SELECTION_STRING = "selStr";
   public static final String NAME_UNSELECTION_STRING = "unselStr";
   public static final String NAME_SELECTION_REQUIRED = "selReq";
   public static final String NAME_SINGLE_SELECTION = "single";
   public static final String NAME_SEND_KEY = "sendKey";
   
   
   protected VSAction vsAction;
   
   
   public ScreenActionProp() {}
   
   public ScreenActionProp(final Atom name) {
      super(name);
   }
   

   @Override
   public ScreenActionProp clone() throws CloneNotSupportedException {
      final ScreenActionProp p = (ScreenActionProp)super.clone();
      // The clone starts unbound and gets its own VS action when its reference resolves.
      p.vsAction = null;
      return p;
   }
   
   
   public ScreenProp getScreen() {
      // Nearest ScreenProp ancestor, or null when there is none.
      for (PropCnr p = getParent() ; p != null ; p = p.getParent()) {
         if (p instanceof ScreenProp) {
            return (ScreenProp)p;
         }
      }
      return null;
   }

   @Override
   protected void updateCachedValues() {
      // nop
   }
      
   
   /** Gets the description for this action. */
   public String getDescription() {
      return getString(Atom.DESCR);
   }
   
   /** Gets the parent for relative properties/references in this action. */
   public PropCnr getPropBaseReference() {
      final ScreenProp screen = getScreen();
      // Without a screen ancestor, the default base applies.
      return screen != null ? screen.getFields() : super.getPropBaseReference();
   }


   /** The RELATIVE (the base reference is the parent field properties container) reference to the field where the string representing the selection code is located. */
   public ScreenFieldProp getSelectionField() {
      final ScreenFieldReference selectionFieldReference = getProp(NAME_SELECTION_FIELD, ScreenFieldReference.class);
      // Null when there is no selFld reference prop.
      return selectionFieldReference != null ? selectionFieldReference.getTargetReference() : null;
   }

   /** The string that should be sent to the host when doing a selection. */
   public String getSelectionString() {
      return getString(NAME_SELECTION_STRING);
   }

   /** The string that should be sent to the host when doing an unselection. */
   public String getUnselectionString() {
      return getString(NAME_UNSELECTION_STRING);
   }

   /** True when selections in this table are required, or false when selections are optional. */
   public boolean isSelectionRequired() {
      return getBool(NAME_SELECTION_REQUIRED);
   }

   /** True when only a single selection is allowed. */
   public boolean isSingleSelectionField() {
      return getBool(NAME_SINGLE_SELECTION);
   }
   
   /** Gets a send key code to the host system (see {@link HostSendKeys}). */
   public int getSendKey() {
      return getInt(NAME_SEND_KEY);
   }
   
   /** Gets a description (short caption) of the send key code to the host system (see {@link HostSendKeys}). */
   public String getSendKeyDescription() {
      return HostSendKeys.getSendKeyDescription(getInt(NAME_SEND_KEY));
   }
   

   /* Virtual Space Elements */
   
   
   /** The VS action instance for this action. */
   public VSAction getVSAction() {
      return vsAction;
   }
   
   
   @Override
   public void onResolved(VSRelativeReference<?> reference, VSAction action) {
      synchronized (this) {
         final VSAction old = vsAction;
         if (old != null) {
            // Resolving to the instance already held changes nothing.
            if (old == action) {
               ILog.WARNING(getClass(), "The vsAction instance is already set in this component WITH THE EXACT SAME vsAction (ignoring onResolved) " + getReferencePropName() + ": " + this, "field = " + action.getReferencePropName() + ": " + action);
               return;
            }
            ILog.WARNING(getClass(), "The vsAction instance is already set in this component " + getReferencePropName() + ": " + this, 
                  "old action = " + old.getReferencePropName() + ": " + old, 
                  "new action = " + action.getReferencePropName() + ": " + action
            );
         }
         // A different action replaces the old one; the warning is logged but the new binding
         // wins.
         vsAction = action;
      }
   }

   @Override
   public synchronized void onBroken(VSRelativeReference<?> reference, VSAction action) {
      // Only the current action is cleared, so a late break from a replaced action doesn't unbind
      // the new one.
      if (vsAction == action) vsAction = null;
   }
   
   

   @Override
   public void onStateChanged(VSAction action, IVSComponentState.State oldState, boolean uncheckedChange) {
      // nop
   }

   @Override
   public void onParentStateChanged(IVSComponent parent, IVSComponentState.State oldState, boolean uncheckedChange) {
      // nop
   }

   @Override
   public void onActionInvoked(VSAction vsAction, VSActionTXProcess txProcess) {}

   @Override
   public void onActionCompleted(VSAction vsAction, VSActionTXProcess txProcess, final Throwable err) {
      // nop
   }

}
