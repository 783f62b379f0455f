/*
 * Builds each screen's record first, so that the record lengths are known, then writes the header
 * (signature, version, screen count and a zero byte). After the header come one directory entry
 * per screen, holding the record's offset and its padded name, and then the records in the same
 * order. Version 4 stores names and screen text as Unicode; earlier versions use OEM text, with
 * 20-character names from version 3 and 8-character names before that.
 */
package com.galvedor.term.ee;

import com.galvedor.term.HostScreen;
import com.galvedor.util.XOutputFile;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * Writes EE files (version 4 unless given) of 80x24 3270 screens for tests. A screen is its name followed by
 * its rows; in a row '{' starts an unprotected field, '~' a hidden unprotected one and '}' a
 * protected one (the attribute position, shown blank); a field runs to the next start. The cursor
 * is on the first unprotected position.
 */
public class EEFiles {
   public static Path write(Path path, String[]... screens) throws IOException {
      return write(path, 4, screens);
   }

   public static Path write(Path path, int version, String[]... screens) throws IOException {
      byte[][] records = new byte[screens.length][];
      for (int i = 0; i < screens.length; i++) {
         records[i] = record(screens[i], version);
      }
      int nameLength = version >= 3 ? 20 : 8;
      try (OutputStream os = new FileOutputStream(path.toFile())) {
         XOutputFile file = new XOutputFile(os);
         file.writeOEMString("ee!");
         file.writeByte(version);
         file.writeByte(screens.length);
         file.writeByte(0);
         // Worked example: two version 4 screens put the first record at 6 + 44 * 2 = 94, since
         // each entry is a 4-byte offset plus a 20-character Unicode name. A version 1 entry takes
         // 4 + 8 = 12 bytes.
         int offset = 6 + (version >= 4 ? 44 : 4 + nameLength) * screens.length;
         for (int i = 0; i < screens.length; i++) {
            file.writeIntelLong(offset);
            if (version >= 4) {
               file.writeUnicodeString(screens[i][0], 20, ' ');
            } else {
               file.writeOEMString(screens[i][0], nameLength, ' ');
            }
            offset += records[i].length;
         }
         for (byte[] record : records) {
            file.writeBytes(record);
         }
      }
      return path;
   }

   private static byte[] record(String[] screen, int version) throws IOException {
      char[] chars = new char[80 * 24];
      int[] attrs = new int[chars.length];
      java.util.Arrays.fill(chars, ' ');
      // Element 0 is the name, so array element y fills screen row y - 1, starting at offset (y -
      // 1) * 80.
      for (int y = 1; y < screen.length; y++) {
         screen[y].getChars(0, screen[y].length(), chars, (y - 1) * 80);
      }
      ByteArrayOutputStream fields = new ByteArrayOutputStream();
      XOutputFile out = new XOutputFile(fields);
      int count = 0;
      int cursor = 0;
      // The attribute of the last marker seen is carried to every following position until the
      // next marker; positions before the first marker keep the default.
      int fieldAttr = HostScreen.DEFAULT_ATTRIBUTE;
      for (int pos = 0; pos < chars.length; pos++) {
         int kind = "{~}".indexOf(chars[pos]);
         if (kind >= 0) {
            fieldAttr = HostScreen.DEFAULT_ATTRIBUTE | (kind == 1 ? HostScreen.ATTR_HIDDEN : kind == 2 ? HostScreen.ATTR_PROTECTED : 0);
            attrs[pos] = fieldAttr | HostScreen.ATTR_FIELD_START;
            chars[pos] = ' ';
            // A field runs to the next marker or to the end of the screen, and its length leaves
            // out the attribute position.
            int end = pos + 1;
            while (end < chars.length && "{~}".indexOf(chars[end]) < 0) {
               end++;
            }
            // The cursor goes to the first data position of the first unprotected field. Using 0
            // to mean unset works because that position is never 0.
            if (kind < 2 && cursor == 0) {
               cursor = pos + 1;
            }
            // Worked example for SIGNON's user field: '{' at offset 87 gives an entry of 89, a
            // length of 98 - 87 - 1 = 10 and flags 128 | 64 = 192. The hidden password field gets
            // flags 128, and a protected field gets 224.
            out.writeIntelUShort(pos + 2);
            out.writeIntelUShort(end - pos - 1);
            out.writeIntelUShort(128 | (kind == 1 ? 0 : 64) | (kind == 2 ? 32 : 0));
            count++;
         } else {
            attrs[pos] = fieldAttr;
         }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      XOutputFile file = new XOutputFile(bytes);
      // The record holds width, height, the cursor offset plus 1, a short set to 1 and the field
      // count. These are followed by the field entries, the 1920 characters and one attribute
      // short per position.
      file.writeIntelUShort(80);
      file.writeIntelUShort(24);
      file.writeIntelUShort(cursor + 1);
      file.writeIntelUShort(1);
      file.writeIntelUShort(count);
      file.writeBytes(fields.toByteArray());
      if (version >= 4) {
         file.writeUnicodeString(new String(chars), chars.length, ' ');
      } else {
         file.writeOEMString(new String(chars), chars.length, ' ');
      }
      for (int attr : attrs) {
         file.writeIntelUShort(attr);
      }
      return bytes.toByteArray();
   }
}
