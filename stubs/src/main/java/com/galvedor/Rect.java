/* Stand-in for the platform class com.galvedor.Rect: a rectangle by its top-left corner and its size. */
package com.galvedor;

public class Rect {
    public int x;
    public int y;
    public int cx;
    public int cy;

    public Rect(int x, int y, int cx, int cy) {
        this.x = x;
        this.y = y;
        this.cx = cx;
        this.cy = cy;
    }

    /** Whether the position lies in the area of the rectangle. */
    public boolean isInside(Position p) {
        return p.x >= x && p.x < x + cx && p.y >= y && p.y < y + cy;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rect)) {
            return false;
        }
        Rect r = (Rect) o;
        return r.x == x && r.y == y && r.cx == cx && r.cy == cy;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + cx) * 31 + cy;
    }

    @Override
    public String toString() {
        return "Rect[" + x + "," + y + " " + cx + "x" + cy + "]";
    }
}
