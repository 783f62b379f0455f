/* Stand-in for the platform interface com.galvedor.prop.vs.IVSColumnListener: told about a referenced VirtualSpace table column. */
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

public interface IVSColumnListener {
    Value.Type getBestVSColumnHeaderValueType(VSRelativeReference<?> relativeReference);

    void onResolved(VSRelativeReference<?> relativeReference, VSColumnHeader vsColumnHeader);

    void onBroken(VSRelativeReference<?> relativeReference, VSColumnHeader vsColumnHeader);

    void onStateChanged(VSColumnHeader vsColumnHeader, IVSComponentState.State oldState, boolean newState);

    void onParentStateChanged(IVSComponent vsComponent, IVSComponentState.State oldState, boolean newState);

    void onSingleSelectionChanged(VSColumnHeader vsColumnHeader, int oldRowIndex);

    void onSelectionChanged(VSColumnHeader vsColumnHeader, VSRow vsRow, int position, boolean selected);

    void onRowAdded(VSColumnHeader vsColumnHeader, VSRow vsRow, int position);

    void onRowRemoved(VSColumnHeader vsColumnHeader, VSRow vsRow, int position);

    void onStateChanged(VSColumnHeader vsColumnHeader, VSField vsField, IVSComponentState.State oldState,
            boolean newState);

    void onCellValueChanged(VSColumnHeader vsColumnHeader, VSField vsField, Value value, GProp<?> authority,
            IPostEventProcessing postNotify);
}
