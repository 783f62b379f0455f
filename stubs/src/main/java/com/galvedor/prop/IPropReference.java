/* Stand-in for the platform interface com.galvedor.prop.IPropReference: a prop that refers to another prop. */
package com.galvedor.prop;

public interface IPropReference {
    interface IRefType {
    }

    enum RefType implements IRefType {
        TerminalScreenAction,
        TerminalScreenField,
        VSField,
        VSField_VSTableColumnHeader
    }

    IRefType getReferenceType();

    /** The name of the referred prop. */
    String getReferenceName();
}
