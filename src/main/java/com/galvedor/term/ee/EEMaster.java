package com.galvedor.term.ee;

import com.galvedor.term.HostSession;
import com.galvedor.util.XOutputFile;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes host screens as EE files.
 */
public class EEMaster {
   /** Writes the session's current screen as a one-screen EE file of that name; the stream stays open. */
   public static void catchScreenAsEE(HostSession session, OutputStream os, String name) throws IOException {
      EEFile file = new EEFile();
      file.addScreen(new EEScreen(name, session));
      file.write(new XOutputFile(os));
   }
}
