/*
 * Describes one field on an EE screen as a position, a length, an attribute word and an underline
 * flag. In the file, a field is three Intel-order unsigned shorts with the position stored
 * 1-based, and the reading constructor and write convert between the two bases. Fields sort by
 * position, then length, then attribute, while equality and hashing also include isUnderlined.
 */
package com.galvedor.term.ee;

import com.galvedor.term.HostField;
import com.galvedor.util.XFile;
import com.galvedor.util.XOutputFile;

import java.io.IOException;
import java.util.Objects;

public class EEField implements Comparable<EEField> {
   public final int position;
   public final int length;
   public int attribute;
   public boolean isUnderlined;

   public EEField(XFile file, int screenSize) throws IOException {
      // Stored positions are 1-based; 0 wraps to the last screen position.
      this.position = (file.readIntelUShort() - 1 + screenSize) % screenSize;
      this.length = file.readIntelUShort();
      this.attribute = file.readIntelUShort();
   }

   /**
    * Builds a field with only a length, at position 0 with attribute 0.
    */
   EEField(int length) {
      this.position = 0;
      this.length = length;
      this.attribute = 0;
   }

   public EEField(int position, int length, int attribute, boolean isUnderlined) {
      this.position = position;
      this.length = length;
      this.attribute = attribute;
      this.isUnderlined = isUnderlined;
   }

   EEField(HostField field, boolean visible) {
      this.position = field.position;
      this.length = field.length;
      // Bit 128 is always set, 64 is set when the field is visible or not hidden, and 32 is set
      // when it is protected. For example, a visible protected field gives 224, and an invisible,
      // hidden, unprotected one gives 128.
      this.attribute = visible ? 192 | (field.isProtected ? 32 : 0) : 128 | (field.isHidden ? 0 : 64) | (field.isProtected ? 32 : 0);
   }

   void write(XOutputFile file) throws IOException {
      // One is added back to match the 1-based read. isUnderlined is not written, so it is lost on
      // a round trip through the file.
      file.writeIntelUShort(this.position + 1);
      file.writeIntelUShort(this.length);
      file.writeIntelUShort(this.attribute);
   }

   boolean contains(int pos) {
      // The end is exclusive. For example, position 10 with length 5 covers cells 10 through 14.
      return pos >= this.position && pos < this.position + this.length;
   }

   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      } else if (!(obj instanceof EEField)) {
         return false;
      } else {
         EEField other = (EEField)obj;
         if (this.attribute == other.attribute && this.length == other.length && this.position == other.position && this.isUnderlined == other.isUnderlined) {
            return true;
         } else {
            return false;
         }
      }
   }

   public int hashCode() {
      return Objects.hash(this.attribute, this.isUnderlined, this.length, this.position);
   }

   /**
    * isUnderlined takes no part in ordering, so two fields that differ only in underline compare
    * as 0.
    */
   public int compareTo(EEField other) {
      int result = this.position - other.position;
      if (result == 0) {
         result = this.length - other.length;
         if (result == 0) {
            result = this.attribute - other.attribute;
         }
      }

      return result;
   }
}
