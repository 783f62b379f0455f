package com.galvedor.term.api;

import com.galvedor.prop.vs.VSField;
import com.galvedor.term.HostSession;
import com.galvedor.term.prop.ScreenFieldProp;

/**
 * Implemented by the application: converts a VirtualSpace field value into the text set to the
 * host field. A null result skips the write.
 */
public interface IHostFieldData {
    String convertFromVSField(HostSession session, ScreenFieldProp field, VSField vsField, String text);
}
