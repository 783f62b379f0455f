/* Stand-in for the platform class com.galvedor.prop.vs.VSCellData: one cell of a VirtualSpace column. */
package com.galvedor.prop.vs;

import com.galvedor.Value;

public class VSCellData {
    public boolean isEnabled = true;
    public boolean isVisible = true;
    public Value value;

    @Override
    public String toString() {
        return "Cell[" + value + (isEnabled ? "" : ", disabled") + (isVisible ? "" : ", hidden") + "]";
    }
}
