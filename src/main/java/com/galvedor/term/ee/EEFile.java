/*
 * Reads and writes a container of named EE screens laid out as a 6-byte header, a directory of
 * offsets and names, then the screen data. Reading checks the header, loads the directory, and
 * parses each screen through its own XFile opened at the stored offset. Writing always emits
 * version 4 and serializes every screen before writing the directory, so that the offsets are
 * known in advance. count follows the screens list and is capped at 255 by addScreen, and
 * timestamp holds a modification time.
 */
package com.galvedor.term.ee;

import com.galvedor.util.XFile;
import com.galvedor.util.XOutputFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class EEFile {
   /**
    * Screens are kept in directory order, which write preserves.
    */
   final ArrayList<EEScreen> screens = new ArrayList();
   /**
    * This is written to the header as a single byte.
    */
   int count;
   long timestamp;

   public EEFile(String fileName) throws IOException {
      XFile file = new XFile(fileName);

      try {
         this.timestamp = file.lastModified();
         this.read(file);
      } finally {
         // The file is closed even when parsing throws.
         file.close();
      }

   }

   /**
    * The caller owns this file, so it is not closed here.
    */
   EEFile(XFile file) throws IOException {
      this.read(file);
      this.timestamp = file.lastModified();
   }

   private void read(XFile file) throws IOException {
      String fileName = file.getFileName();
      int version;
      header: {
         String signature = file.readString(3);
         if (!signature.equals("ee!")) {
            throw new IOException("Invalid EE file signature: " + fileName);
         }

         version = file.readByte();
         this.count = file.readByte();
         int reserved = file.readByte();
         // Versions 2 to 4 pass with any count and any reserved byte. Version 1 goes on to the
         // check below, and any other version reaches the throw.
         if (version >= 1 && version <= 4) {
            if (version != 1) {
               break header;
            }

            // Version 1 files hold exactly one screen.
            if (this.count == 1 && reserved == 0) {
               break header;
            }
         }

         throw new IOException("Corrupt EE file: " + fileName);
      }

      int[] offsets = new int[this.count];
      String[] names = new String[this.count];

      for(int i = 0; i < this.count; ++i) {
         offsets[i] = file.readIntelLong();
         // Names are 20 Unicode characters in version 4, 20 OEM characters in version 3 and 8 OEM
         // characters in versions 1 and 2. They are trimmed and upper-cased, so lookups through
         // isUsed must pass upper-case names.
         names[i] = (version >= 4 ? file.readUnicodeString(20) : file.readOEMString(version >= 3 ? 20 : 8)).trim().toUpperCase();
      }

      boolean single = this.count == 1;

      for(int i = 0; i < this.count; ++i) {
         // Each screen is parsed from its own view positioned at its offset, and that view is
         // closed after the screen is read.
         XFile screenFile = new XFile(file, offsets[i]);

         try {
            this.screens.add(new EEScreen(fileName, names[i], screenFile, version, single));
         } finally {
            screenFile.close();
         }
      }

   }

   void addScreen(EEScreen screen) throws IOException {
      // The count must fit the single header byte.
      if (this.count >= 255) {
         throw new IOException("An EE file can only contain 255 screens");
      } else {
         this.screens.add(screen);
         ++this.count;
      }
   }

   /**
    * The match uses an exact, case-sensitive equals on each screen's name.
    */
   public boolean isUsed(String name) {
      Iterator iterator = this.screens.iterator();

      EEScreen screen;
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         screen = (EEScreen)iterator.next();
      } while(!screen.getName().equals(name));

      return true;
   }

   EEFile() {
      this.timestamp = 0L;
   }

   void write(XOutputFile file) throws IOException {
      file.writeOEMString("ee!");
      byte version = 4;
      file.writeByte(version);
      file.writeByte(this.count);
      file.writeByte(0);
      // The header is 3 signature bytes followed by version, count and reserved bytes.
      int headerSize = 6;
      int[] offsets = new int[this.count];
      ArrayList data = new ArrayList();
      // Each directory entry is a 4-byte offset followed by a 20-character Unicode name.
      int offset = 44 * this.count + headerSize;
      int index = 0;
      Iterator iterator = this.screens.iterator();

      while(iterator.hasNext()) {
         EEScreen screen = (EEScreen)iterator.next();
         // Every screen is serialized in this first pass, so each offset is known before the
         // directory is written.
         byte[] bytes = screen.toBytes();
         data.add(bytes);
         offsets[index++] = offset;
         offset += bytes.length;
      }

      index = 0;
      iterator = this.screens.iterator();

      while(iterator.hasNext()) {
         EEScreen screen = (EEScreen)iterator.next();
         file.writeIntelLong(offsets[index++]);
         file.writeUnicodeString(screen.getName(), 20, ' ');
      }

      // Screen data follows in the same order as the offsets were assigned.
      iterator = data.iterator();

      while(iterator.hasNext()) {
         byte[] bytes = (byte[])iterator.next();
         file.writeBytes(bytes);
      }

   }

   /**
    * Nothing in this class reads the timestamp back.
    */
   public void updateTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }
}
