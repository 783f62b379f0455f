package com.galvedor.term.ee;

import static org.junit.jupiter.api.Assertions.*;

import com.galvedor.prop.Atom;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.term.HostField;
import com.galvedor.term.HostScreen;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.TerminalProps;
import com.galvedor.term.server.TerminalHost;
import com.galvedor.util.XOutputFile;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EEFileTest {
   @TempDir
   Path dir;

   static final String[] SIGNON = { "SignOn", "} Sign on", "} User:{          } Password:~        }" };

   static HostSession connect(String file, String capture) throws Exception {
      TerminalProps props = new TerminalProps(Atom.get("T"));
      props.setTerminalType(TerminalProps.Type.EE);
      props.setEEMFileName(file);
      props.setCaptureFileName(capture);
      HostSession session = new TerminalHost(props, new AppSessionGyro("t")).createHostSession();
      session.connect();
      return session;
   }

   @Test
   void aCaughtScreenIsReadBackAndPlayed() throws Exception {
      HostSession session = connect(EEFiles.write(dir.resolve("rec.ee"), SIGNON).toString(), null);
      assertTrue(session.sendString("joe@Tpw@T"));
      Path cap = dir.resolve("cap.ee");
      try (OutputStream os = new FileOutputStream(cap.toFile())) {
         EEMaster.catchScreenAsEE(session, os, "cap");
      }
      EEFile file = new EEFile(cap.toString());
      assertTrue(file.isUsed("CAP"));
      assertEquals(1, file.screens.size());

      HostSession played = connect(null, cap.toString());
      assertTrue(played.isConnected());
      HostScreen screen = played.getScreen();
      assertEquals("  User: joe       ", screen.getStringAbsolute(0, 1, 18, false));
      assertEquals("        ", screen.getStringAbsolute(30, 1, 8, false));
      assertEquals("pw      ", screen.getHiddenStringAbsolute(30, 1, 8));
      assertEquals(session.getCursor(), played.getCursor());
      assertArrayEquals(session.snapshot().attributes, played.snapshot().attributes);
      HostField password = screen.getFieldAbsolute(30, 1);
      assertTrue(password.isHidden && !password.isProtected);
      assertEquals(8, password.length);
      assertTrue(screen.getFieldAbsolute(1, 1).isProtected);
   }

   @Test
   void olderVersionsAreReadAndWrittenAsVersion4() throws Exception {
      for (int version = 1; version <= 3; version++) {
         EEFile file = new EEFile(EEFiles.write(dir.resolve("v" + version), version, SIGNON).toString());
         EEScreen screen = file.screens.get(0);
         assertEquals("SIGNON", screen.getName());
         assertEquals(" User:", new String(screen.chars, 81, 6));
         Path v4 = dir.resolve("v4-" + version);
         XOutputFile out = new XOutputFile(v4.toString());
         file.write(out);
         out.close();
         assertEquals(4, Files.readAllBytes(v4)[3]);
         assertArrayEquals(screen.toBytes(), new EEFile(v4.toString()).screens.get(0).toBytes());
      }
   }

   @Test
   void corruptAndForeignFilesAreRefused() throws Exception {
      byte[] good = Files.readAllBytes(EEFiles.write(dir.resolve("good.ee"), SIGNON, SIGNON));
      byte[] v1of2 = Files.readAllBytes(EEFiles.write(dir.resolve("v1.ee"), 1, SIGNON, SIGNON));
      byte[] v9 = good.clone();
      v9[3] = 9;
      byte[] cut = java.util.Arrays.copyOf(good, good.length - 1);
      byte[] wide = good.clone();
      wide[6 + 88 + 6] = 2; // the flag of the first screen
      for (byte[] bytes : new byte[][] { "PK\3\4foreign".getBytes(), v1of2, v9, cut, wide }) {
         Path path = Files.write(dir.resolve("bad.ee"), bytes);
         IOException refused = assertThrows(IOException.class, () -> new EEFile(path.toString()));
         HostSession session = connect(null, path.toString());
         assertFalse(session.isConnected());
         assertEquals(refused.getClass(), session.getLastException().getClass());
         assertEquals(refused.getMessage(), session.getLastException().getMessage());
      }
      assertThrows(EOFException.class, () -> new EEFile(Files.write(dir.resolve("cut.ee"), cut).toString()));
   }
}
