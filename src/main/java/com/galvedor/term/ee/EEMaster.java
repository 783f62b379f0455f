package com.galvedor.term.ee;

import com.galvedor.term.HostSession;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes host screens as EE files.
 */
public class EEMaster {
   public static void catchScreenAsEE(HostSession session, OutputStream os, String name) throws IOException {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }
}
