package com.galvedor.term.ee;

import com.galvedor.util.XFile;

import java.io.IOException;

/**
 * One screen of an EE file.
 */
public class EEScreen {
   EEScreen(String fileName, String name, XFile file, int version, boolean single) throws IOException {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }

   public String getName() {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }

   byte[] toBytes() throws IOException {
      throw new UnsupportedOperationException("EE sessions: issue 'Screen model and EE sessions'");
   }
}
