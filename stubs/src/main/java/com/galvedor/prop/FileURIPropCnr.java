/* Stand-in for the platform class com.galvedor.prop.FileURIPropCnr: the container of a prop tree loaded from a file. */
package com.galvedor.prop;

public class FileURIPropCnr extends PropCnr {
    public FileURIPropCnr() {
    }

    public FileURIPropCnr(Atom name) {
        super(name);
    }
}
