/*
 * Reads three boolean screen matching options from the terminal's properties, each with a default
 * when unset: popup window recognition on, stop at first match off and binary matching off.
 */
package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

/**
 * The screen matching settings of a terminal (its child "modelSettings").
 */
public class TerminalModelSettings extends PropCnr {
   public TerminalModelSettings() {}
   public TerminalModelSettings(final Atom name) {
      super(name);
   }

   public boolean usePopupWindowRecognition() {
      return getBool("popupWindows", true);
   }

   public boolean doStopAtFirstMatch() {
      return getBool("stopAtFirstMatch", false);
   }

   public boolean useBinaryMatchMethod() {
      return getBool("binaryMatch", false);
   }
}
