package com.galvedor.term.prop;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;
import com.galvedor.term.HostScreen;

/**
 * One identification of a screen: a rectangle and the text the host shows in it (rows joined).
 */
public class ScreenIdentificationProp extends PropCnr implements Comparable<ScreenIdentificationProp> {
   public ScreenIdentificationProp() {}
   public ScreenIdentificationProp(final Atom name) {
      super(name);
   }

   public int getX() {
      return getInt("x");
   }

   public int getY() {
      return getInt("y");
   }

   public int getCX() {
      return getInt("cx");
   }

   public int getCY() {
      return getInt("cy");
   }

   public String getMatchString() {
      return getString("text", "");
   }

   /** True when the hidden host text of the rectangle, shifted by x, y, equals the text. */
   boolean matches(HostScreen screen, int x, int y) {
      StringBuilder sb = new StringBuilder();
      for (int row = 0, cx = getCX(), cy = getCY(); row < cy; row++)
         sb.append(screen.getHiddenStringAbsolute(getX() + x, getY() + y + row, cx));
      return sb.toString().equals(getMatchString());
   }

   @Override
   public int compareTo(ScreenIdentificationProp other) {
      int diff = compareRectangle(other);
      return diff != 0 ? diff : getMatchString().compareTo(other.getMatchString());
   }

   /** Compares by x, y, cx, cy only. */
   int compareRectangle(ScreenIdentificationProp other) {
      int diff = getX() - other.getX();
      if (diff == 0) diff = getY() - other.getY();
      if (diff == 0) diff = getCX() - other.getCX();
      return diff != 0 ? diff : getCY() - other.getCY();
   }
}
