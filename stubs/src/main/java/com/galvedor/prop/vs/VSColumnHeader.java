/* Stand-in for the platform class com.galvedor.prop.vs.VSColumnHeader: a column of a VirtualSpace table. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;

public class VSColumnHeader extends VSComponent {
    private volatile VSCellData[] cells = new VSCellData[0];

    public VSColumnHeader() {
    }

    public VSColumnHeader(Atom name) {
        super(name);
    }

    public void setCells(VSCellData[] cells) {
        this.cells = cells.clone();
    }

    public VSCellData[] getCells() {
        return cells.clone();
    }
}
