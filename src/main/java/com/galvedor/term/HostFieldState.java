/*
 * Holds a host field's display state so it can be sent in a transaction and later restored from
 * one. The constructor copies the field attribute and the per-cell display attributes from the
 * 3270 display, but only when the session reports extended attributes for the field. write emits
 * the field's position, length, a flag byte and optional values. read takes the field text and,
 * optionally, per-cell indices, maps those indices back onto the saved attributes and hands the
 * result to the session's setHostField.
 */
package com.galvedor.term;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.term.tn3270e.Display3270;
import com.galvedor.term.tn3270e.HostSession3270;

class HostFieldState {
   private HostSession session;
   private HostField field;
   private boolean extended;
   private int[] displayAttrs;
   private int fieldAttr;

   HostFieldState(HostSession session, HostField field) {
      this.session = session;
      this.field = field;
      this.extended = session.fieldHasExtendedAttributes(field);
      if (this.extended) {
         try {
            HostSession3270 peer = (HostSession3270)session.getPeer();
            Display3270 display = peer.display;
            int length = field.length;
            int[] displayAttr = display.getDisplayAttr();
            // The position is row-major. For example, x=5 and y=2 on an 80-wide display give 165.
            int pos = field.x + field.y * display.getWidth();
            int screenLength = display.getScreenLength();
            this.fieldAttr = display.getFieldAttribute(pos);
            this.displayAttrs = new int[length];

            // Snapshot the display attributes covering the field, wrapping around the screen end.
            for(int i = 0; i < this.displayAttrs.length; ++i) {
               this.displayAttrs[i] = displayAttr[pos];
               ++pos;
               pos %= screenLength;
            }

            return;
         } catch (Exception e) {
            // If the cast or any display lookup throws, the field drops back to plain mode, so
            // write leaves out the character-attribute value.
            this.extended = false;
         }
      }

   }

   void write(SendTransaction transaction) {
      transaction.appendUShort(this.field.position);
      transaction.appendUShort(this.field.length);
      // The flag bits are 1 for protected, 2 for hidden and 4 for extended. For example, a
      // protected extended field gives 5.
      transaction.appendByte((this.field.isProtected ? 1 : 0) | (this.field.isHidden ? 2 : 0) | (this.extended ? 4 : 0));
      if (this.extended) {
         // This value is present only when bit 4 is set, so a reader must check that bit before
         // reading it.
         transaction.appendUnsigned(this.session.getNewCharAttribute(this.field));
      }

      transaction.appendUnsigned(this.session.getClientFieldFlags(this.field));
   }

   void read(ReadTransaction transaction, boolean withAttributes) {
      String text = transaction.readString();
      int[] attrs = null;
      if (withAttributes) {
         int length = this.field.length;
         attrs = new int[length];

         int i;
         for(i = 0; i < length; ++i) {
            // Exactly field.length values are read, one per cell in field order.
            attrs[i] = transaction.readShort();
         }

         // An index within the saved display attributes selects that attribute; -1 or any other value selects the field attribute.
         for(i = length - 1; i >= 0; --i) {
            int index = attrs[i];
            // For example, with 10 saved attributes, index 3 yields displayAttrs[3] and index 12
            // yields fieldAttr. Each slot is replaced only from its own value, so the reverse loop
            // order does not change the result.
            attrs[i] = this.displayAttrs != null && index >= 0 && index < this.displayAttrs.length ? this.displayAttrs[index] : this.fieldAttr;
         }
      }

      // attrs stays null when withAttributes is false.
      this.session.setHostField(this.field, text, attrs);
   }
}
