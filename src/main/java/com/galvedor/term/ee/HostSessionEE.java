package com.galvedor.term.ee;

import com.galvedor.term.AbstractHostSessionPeer;
import com.galvedor.term.HostField;
import com.galvedor.term.HostFields;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.TerminalProps;

import java.io.IOException;
import java.util.List;

/**
 * The peer of an EE session: plays the recording (`filename`) from its first screen, or from the
 * screen named `captureFileName` when both are set; with only `captureFileName` it shows the
 * first screen of that capture file. An AID key locks the keyboard and shows the next screen,
 * which unlocks it; typed text and the local editing keys change the shown screen.
 */
public class HostSessionEE extends AbstractHostSessionPeer {
   private final String fileName;
   private final String captureName;
   /** The screens played, null while disconnected. */
   private List<EEScreen> screens;
   private int index;
   /** The shown screen, null while disconnected. */
   private EEScreen screen;

   public HostSessionEE(HostSession session, TerminalProps props) {
      super(session, 80, 24);
      fileName = props.getEEMFileName();
      captureName = props.getCaptureFileName();
   }

   /** Whether the session plays a recording. */
   public boolean hasScreenCaptures() {
      return fileName != null;
   }

   public boolean is3270() {
      return screen == null || screen.is3270;
   }

   /** Loads the file and shows the first screen; a file that cannot be read fails the session. */
   public boolean connect() {
      int start = 0;
      try {
         EEFile file = new EEFile(fileName != null ? fileName : captureName);
         if (fileName != null && captureName != null) {
            for (start = 0; start < file.screens.size() && !file.screens.get(start).getName().equals(captureName.toUpperCase()); start++) {
            }
         }
         if (start >= file.screens.size()) {
            throw new IOException(fileName != null && captureName != null ? "Capture " + captureName + " not found in " + fileName : "No screen in " + captureName);
         }
         screens = file.screens;
      } catch (IOException e) {
         setLastError(e.getMessage());
         session.onSessionFailure(this, e);
         return false;
      }
      session.onConnectChange(this, true);
      show(start);
      return true;
   }

   public boolean disconnect() {
      screens = null;
      screen = null;
      state = 0;
      session.onConnectChange(this, false);
      return true;
   }

   private void show(int i) {
      index = i;
      screen = screens.get(i);
      beginRecord();
      resize(screen.width, screen.height);
      System.arraycopy(screen.chars, 0, chars, 0, chars.length);
      System.arraycopy(screen.attrs, 0, attrs, 0, attrs.length);
      screenChanged(0, chars.length - 1);
      session.onFieldChange(this);
      moveCursor(screen.cursor);
      setState(0);
      endRecord();
   }

   /** The unprotected field covering the position, or null. */
   private EEField inputField(int pos) {
      for (EEField field : screen.fields) {
         if ((field.attribute & 32) == 0 && field.contains(pos)) {
            return field;
         }
      }
      return null;
   }

   /** The start of the next unprotected field after the position, wrapping; -1 when none. */
   private int nextInputStart(int pos) {
      int first = -1;
      for (EEField field : screen.fields) {
         if ((field.attribute & 32) == 0) {
            if (field.position > pos) {
               return field.position;
            }
            first = first < 0 ? field.position : first;
         }
      }
      return first;
   }

   /** The start of the previous unprotected field before the position, wrapping; -1 when none. */
   private int previousInputStart(int pos) {
      int last = -1;
      for (int i = screen.fields.length - 1; i >= 0; i--) {
         EEField field = screen.fields[i];
         if ((field.attribute & 32) == 0) {
            if (field.position < pos) {
               return field.position;
            }
            last = last < 0 ? field.position : last;
         }
      }
      return last;
   }

   /** Reports the changed positions start .. end (none when start is negative) and the cursor as one record. */
   private void edited(int start, int end, int pos) {
      beginRecord();
      if (start >= 0) {
         screenChanged(start, end);
      }
      moveCursor(pos);
      endRecord();
   }

   /** Types the text at the cursor into unprotected fields, going on at the next one at a field end. */
   public boolean sendCharacterString(String text) {
      if (screen == null) {
         return false;
      }
      int pos = cursor;
      int start = -1;
      int end = -1;
      boolean ok = true;
      for (int i = 0; i < text.length(); i++) {
         EEField field = inputField(pos);
         if (field == null) {
            ok = false;
            break;
         }
         chars[pos] = text.charAt(i);
         start = start < 0 ? pos : Math.min(start, pos);
         end = Math.max(end, pos);
         if (!field.contains(++pos) || pos == chars.length) {
            pos = nextInputStart(pos - 1);
         }
      }
      edited(start, end, pos);
      return ok;
   }

   public boolean sendKey(int key) {
      if (screen == null) {
         return false;
      }
      int size = chars.length;
      if (key <= 10 || key >= 13 && key <= 30) {
         // Enter, PF1-24, PA1-3 and Clear: the next screen of the recording answers
         if (index + 1 >= screens.size()) {
            return false;
         }
         setState(state | 1);
         show(index + 1);
         return true;
      }
      EEField field = inputField(cursor);
      int end = field == null ? -1 : Math.min(field.position + field.length, size) - 1;
      switch (key) {
      case 12: // Reset
         setState(state & ~3);
         return true;
      case 31: // Tab
         moveCursor(Math.max(nextInputStart(cursor), 0));
         return true;
      case 32: // Backtab
         moveCursor(Math.max(previousInputStart(cursor), 0));
         return true;
      case 33: // Home
         moveCursor(Math.max(nextInputStart(-1), 0));
         return true;
      case 39: // Cursor Left
      case 43: // Backspace
         moveCursor((cursor + size - 1) % size);
         return true;
      case 40: // Cursor Right
         moveCursor((cursor + 1) % size);
         return true;
      case 41: // Cursor Up
         moveCursor((cursor + size - width) % size);
         return true;
      case 42: // Cursor Down
         moveCursor((cursor + width) % size);
         return true;
      case 35: // Erase EOF
         if (field == null) {
            return false;
         }
         java.util.Arrays.fill(chars, cursor, end + 1, (char)0);
         edited(cursor, end, cursor);
         return true;
      case 37: // Delete
         if (field == null) {
            return false;
         }
         System.arraycopy(chars, cursor + 1, chars, cursor, end - cursor);
         chars[end] = 0;
         edited(cursor, end, cursor);
         return true;
      default:
         return false;
      }
   }

   public void refreshHostFields(HostFields fields) {
      if (screen != null) {
         for (EEField field : screen.fields) {
            fields.add(new HostField(field.position, width, field.length, (field.attribute & 32) != 0, (field.attribute & 64) == 0));
         }
      }
   }
}
