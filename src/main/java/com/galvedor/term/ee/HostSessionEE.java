package com.galvedor.term.ee;

import com.galvedor.term.AbstractHostSessionPeer;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.TerminalProps;

/**
 * The peer of an EE session: plays recorded screens.
 */
public class HostSessionEE extends AbstractHostSessionPeer {
   public HostSessionEE(HostSession session, TerminalProps props) {
      super(session, 80, 24);
   }

   public boolean hasScreenCaptures() {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }

   public boolean is3270() {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }

   public boolean connect() {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }

   public boolean disconnect() {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }

   public boolean sendCharacterString(String text) {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }

   public boolean sendKey(int key) {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }

   public void refreshHostFields(HostFields fields) {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }
}
