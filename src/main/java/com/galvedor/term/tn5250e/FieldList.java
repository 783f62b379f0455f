/*
 * Keeps an ordered list of input fields on a screen and runs bulk operations, cursor navigation
 * and serialization over it. addField creates, updates or removes fields keyed on the screen cell
 * where they start, and indexOfFieldAt later finds the first field containing a given cell.
 * Navigation walks the list in order, skips protected fields, and wraps to the first or last
 * unprotected field when nothing further qualifies. getDataLength mirrors writeFields, and
 * getByteSize and readFields share Field.recordSize as a fixed record per field.
 */
package com.galvedor.term.tn5250e;

import java.util.ArrayList;
import java.util.Iterator;

class FieldList {
    private final Screen screen;
    private final Terminal terminal;
    /**
     * Insertion order matters: navigation, writing and reading all follow it, and new fields are
     * appended at the end.
     */
    private final ArrayList<Field> fields = new ArrayList<Field>();

    FieldList(Screen screen, Terminal terminal) {
        this.screen = screen;
        this.terminal = terminal;
    }

    int getFieldCount() {
        return this.fields.size();
    }

    void clearFields() {
        this.fields.clear();
    }

    boolean hasModifiedField() {
        for (Field field : this.fields) {
            if (!field.isModified()) continue;
            return true;
        }
        return false;
    }

    void unprotectAll() {
        for (Field field : this.fields) {
            if (!field.isProtected()) continue;
            field.unprotect();
        }
    }

    /**
     * Unlike unprotectAll, this calls unprotect on every field whatever its current state.
     */
    void resetAll() {
        for (Field field : this.fields) {
            field.unprotect();
        }
    }

    void enterAll() {
        for (Field field : this.fields) {
            if (field.isProtected()) continue;
            field.enter();
        }
    }

    void enterModifiedFields() {
        for (Field field : this.fields) {
            if (field.isProtected() || !field.isModified()) continue;
            field.enter();
        }
    }

    boolean focusNextField() {
        for (Field field : this.fields) {
            if (field.isProtected()) continue;
            field.focus();
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when the list is empty or every field is protected.
     */
    int getFirstFieldPosition() {
        for (Field field : this.fields) {
            if (field.isProtected()) continue;
            return field.getStart();
        }
        return -1;
    }

    /**
     * An enterable request updates the field already containing the start cell or appends a new
     * one; a non-enterable request removes that field, or does nothing if none exists. The start
     * cell is returned either way.
     */
    int addField(boolean enterable, int row, int column, int flag1, int[] options, int flag2, int length) {
        Field field;
        int startCell = this.screen.cellAt(row, column);
        int idx = this.indexOfFieldAt(startCell);
        if (idx == -1) {
            if (enterable) {
                field = new Field(this.screen, this.terminal, startCell, column, flag1, options, flag2, length);
                this.fields.add(field);
            }
        } else if (enterable) {
            field = this.fields.get(idx);
            field.update(column, flag1, length);
        } else {
            this.fields.remove(idx);
        }
        // Steps past the field with one nextPosition call per character, so length 3 takes three
        // calls from startCell.
        int p = startCell;
        for (int i = 0; i < length; ++i) {
            p = this.screen.nextPosition(p, column);
        }
        // Put a blank after the field unless that position is empty
        if (!this.screen.isEmptyCell(p)) {
            this.screen.cellAt(p, 32);
        }
        return startCell;
    }

    Field getFieldAt(int cell) {
        for (Field field : this.fields) {
            if (!field.contains(cell)) continue;
            return field;
        }
        return null;
    }

    /**
     * Returns -1 when the cell lies in no field, which the navigation methods treat as being
     * between fields.
     */
    int indexOfFieldAt(int cell) {
        int idx = 0;
        for (Field field : this.fields) {
            if (field.contains(cell)) {
                return idx;
            }
            ++idx;
        }
        return -1;
    }

    /**
     * With includeFMH, unmodified fields count nothing and each modified field adds the 3 header
     * bytes writeFields emits; two modified fields of lengths 5 and 7 give 3+5+3+7 = 18.
     */
    int getDataLength(boolean stripFA, boolean includeFMH) {
        int length = 0;
        for (Field field : this.fields) {
            if (includeFMH) {
                if (!field.isModified()) continue;
                length += 3;
            }
            length += field.getLength(stripFA);
        }
        return length;
    }

    int writeFields(byte[] buffer, int offset, boolean stripFA, boolean includeFMH) {
        for (Field field : this.fields) {
            if (includeFMH) {
                if (!field.isModified()) continue;
                // Header is byte 17, then row and column each plus one; row 0, column 4 writes 17,
                // 1, 5.
                buffer[offset++] = 17;
                buffer[offset++] = (byte)(field.getRow() + 1);
                buffer[offset++] = (byte)(field.getColumn() + 1);
            }
            offset = field.writeTo(buffer, offset, stripFA);
        }
        return offset;
    }

    /**
     * Outside any field, the first unprotected field that isAfter the cell gets focus. Inside one,
     * a false result from advance means the cursor stays in that field and the move counts as
     * done; otherwise the next unprotected field in list order is focused.
     */
    boolean moveToNextField(int cell, boolean includeStart) {
        int count = this.fields.size();
        int idx = this.indexOfFieldAt(cell);
        if (idx == -1) {
            for (Field field : this.fields) {
                if (field.isProtected() || !field.isAfter(cell)) continue;
                field.focus();
                return true;
            }
        } else {
            Field field = this.fields.get(idx);
            if (!field.advance(!includeStart)) {
                return true;
            }
            ++idx;
            while (idx < count) {
                field = this.fields.get(idx);
                if (!field.isProtected()) {
                    field.focus();
                    return true;
                }
                ++idx;
            }
        }
        // Wrap-around: false only when the list is empty or all fields are protected.
        for (Field field : this.fields) {
            if (field.isProtected()) continue;
            field.focus();
            return true;
        }
        return false;
    }

    /**
     * Mirrors moveToNextField backwards; inside a field, a cursor not at the field's start
     * refocuses that same field before any earlier field is tried.
     */
    boolean moveToPreviousField(int cell) {
        int count = this.fields.size();
        int idx = this.indexOfFieldAt(cell);
        if (idx == -1) {
            int i = count - 1;
            while (i >= 0) {
                Field field = this.fields.get(i);
                if (!field.isProtected() && field.isBefore(cell)) {
                    field.focus();
                    return true;
                }
                --i;
            }
        } else {
            Field field = this.fields.get(idx);
            if (!field.advance(true)) {
                return true;
            }
            if (cell != field.getStart()) {
                field.focus();
                return true;
            }
            --idx;
            while (idx >= 0) {
                field = this.fields.get(idx);
                if (!field.isProtected()) {
                    field.focus();
                    return true;
                }
                --idx;
            }
        }
        int i = count - 1;
        while (i >= 0) {
            Field field = this.fields.get(i);
            if (!field.isProtected()) {
                field.focus();
                return true;
            }
            --i;
        }
        return false;
    }

    /**
     * Unlike enterModifiedFields, protected modified fields are entered too.
     */
    boolean resetAndFocusNext() {
        for (Field field : this.fields) {
            if (!field.isModified()) continue;
            field.enter();
        }
        return this.focusNextField();
    }

    int getByteSize() {
        return this.fields.size() * Field.recordSize();
    }

    int writeAll(byte[] buffer, int offset) {
        for (Field field : this.fields) {
            offset = field.readFrom(buffer, offset);
        }
        return offset;
    }

    /**
     * Replaces the whole list. A numBytes that is not a multiple of recLength still yields a last
     * record: 10 bytes with record size 4 makes three fields (i = 0, 4, 8).
     */
    int readFields(int numBytes, byte[] data, int offset) {
        int recLength = Field.recordSize();
        this.fields.clear();
        for (int i = 0; i < numBytes; i += recLength) {
            Field field = new Field(this.screen, this.terminal, data, offset);
            this.fields.add(field);
            offset += recLength;
        }
        return offset;
    }

    /**
     * An empty list counts as valid.
     */
    boolean checkValid(boolean manualExitAllowed) {
        for (Field field : this.fields) {
            if (field.isValid(manualExitAllowed)) continue;
            return false;
        }
        return true;
    }
}
