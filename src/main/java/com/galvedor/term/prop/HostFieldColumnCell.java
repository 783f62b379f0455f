/*
 * Holds the display state of one host field cell: protection, visibility, length, colour code and
 * text. Two cells are equal exactly when hasChanged finds no difference, so equals, hashCode and
 * the array comparison all rest on the same five fields. createVSCellData turns a cell into a
 * virtual-space cell, carrying over only the protection, visibility and text.
 */
package com.galvedor.term.prop;

import com.galvedor.Value;
import com.galvedor.prop.vs.VSCellData;

import java.util.Arrays;
import java.util.Objects;

public class HostFieldColumnCell {
   /**
    * A new cell starts protected and hidden, so its VSCellData comes out disabled and invisible.
    */
   public boolean isProtected = true;
   public boolean isHidden = true;
   public int length;
   public int vioColor = 7;
   public String text = "";
   
   @Override
   public boolean equals(Object obj) {
      if (obj == this) return true;
      if (!(obj instanceof HostFieldColumnCell)) return false;
      return !hasChanged((HostFieldColumnCell)obj);
   }
   
   @Override
   public int hashCode() {
      return Objects.hash(isProtected, isHidden, length, vioColor, text);
   }
   
   /**
    * Any null text counts as a change, even when prev also has null text, so two different cells
    * with null text are never equal.
    */
   public boolean hasChanged(HostFieldColumnCell prev) {
      if (prev == null) return true;
      return isProtected != prev.isProtected
      || isHidden != prev.isHidden
      || length != prev.length
      || vioColor != prev.vioColor
      || text == null
      || !text.equals(prev.text);
   }
   
   /**
    * Arrays.equals compares element by element through equals: two null arrays count as unchanged,
    * and arrays of different lengths count as changed.
    */
   public static boolean hasChanged(HostFieldColumnCell[] value, HostFieldColumnCell[] prev) {
      return !Arrays.equals(value, prev);
   }

   /** Returns a new {@link VSCellData} object based on this {@link HostFieldColumnCell}. */
   public VSCellData createVSCellData() {
      VSCellData d = new VSCellData();
      d.isEnabled = !isProtected;
      d.isVisible = !isHidden;
      d.value = new Value(text);
      return d;
   }
}
