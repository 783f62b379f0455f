/*
 * Holds one screen of an EE file, built either by reading the file format or by capturing a live
 * HostSession, and turns it back into bytes with toBytes. Both constructors fill the same final
 * fields, so a captured screen and a read one serialize alike. The reader turns the file's 1-based
 * cursor into a 0-based index, and toBytes adds the one back. toBytes always writes the characters
 * with writeUnicodeString, whichever version they were read from.
 */
package com.galvedor.term.ee;

import com.galvedor.term.HostField;
import com.galvedor.term.HostScreenSnapshot;
import com.galvedor.term.HostSession;
import com.galvedor.util.XFile;
import com.galvedor.util.XOutputFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One screen of an EE file: width, height, cursor position (1-based), a flag (1 for 3270, 0 for
 * 5250) and the field count as Intel unsigned shorts, the fields, then width*height characters
 * (UTF-16 in version 4, OEM before) and width*height attributes (the HostScreen attribute bits).
 */
public class EEScreen {
   private final String name;
   final int width;
   final int height;
   /** Linear cursor position, 0-based. */
   final int cursor;
   final boolean is3270;
   /** The fields in position order. */
   final EEField[] fields;
   final char[] chars;
   final int[] attrs;

   EEScreen(String fileName, String name, XFile file, int version, boolean single) throws IOException {
      this.name = name;
      width = file.readIntelUShort();
      height = file.readIntelUShort();
      int size = width * height;
      int position = file.readIntelUShort();
      int flag = file.readIntelUShort();
      // A zero size is rejected before the modulo below would divide by it; a flag above 1 or a
      // cursor past the screen counts as corrupt data.
      if (size == 0 || position > size || flag > 1) {
         throw new IOException("Corrupt EE file: " + fileName);
      }
      // Position 0 wraps to the last cell: on 80x24, size 1920, (0 - 1 + 1920) % 1920 = 1919,
      // while position 1 gives 0.
      cursor = (position - 1 + size) % size;
      is3270 = flag == 1;
      fields = new EEField[file.readIntelUShort()];
      for (int i = 0; i < fields.length; i++) {
         fields[i] = new EEField(file, size);
      }
      Arrays.sort(fields);
      chars = (version >= 4 ? file.readUnicodeString(size) : file.readOEMString(size)).toCharArray();
      attrs = new int[size];
      for (int i = 0; i < size; i++) {
         attrs[i] = file.readIntelUShort();
      }
   }

   /** The current screen of the session, with its fields. */
   EEScreen(String name, HostSession session) {
      this.name = name;
      HostScreenSnapshot snapshot;
      ArrayList<EEField> list = new ArrayList<>();
      // Locking the session keeps the refreshed fields, the snapshot and the 3270 flag from one
      // screen state.
      synchronized (session) {
         session.refreshHostFields();
         snapshot = session.snapshot();
         for (HostField field = session.getScreen().getFields().getFirstField(); field != null; field = field.getNextField()) {
            list.add(new EEField(field, false));
         }
         is3270 = session.is3270();
      }
      width = snapshot.width;
      height = snapshot.height;
      // Linear index: cursorX 5, cursorY 2 and width 80 give 165.
      cursor = snapshot.cursorX + snapshot.cursorY * width;
      fields = list.toArray(new EEField[list.size()]);
      chars = snapshot.characters;
      attrs = snapshot.attributes;
   }

   public String getName() {
      return name;
   }

   byte[] toBytes() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      XOutputFile file = new XOutputFile(bytes);
      file.writeIntelUShort(width);
      file.writeIntelUShort(height);
      file.writeIntelUShort(cursor + 1);
      file.writeIntelUShort(is3270 ? 1 : 0);
      file.writeIntelUShort(fields.length);
      for (EEField field : fields) {
         field.write(file);
      }
      file.writeUnicodeString(new String(chars), chars.length, ' ');
      for (int attr : attrs) {
         // Only the low 16 bits fit the unsigned short.
         file.writeIntelUShort(attr & 0xFFFF);
      }
      return bytes.toByteArray();
   }
}
