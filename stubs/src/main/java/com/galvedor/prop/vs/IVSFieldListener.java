/* Stand-in for the platform interface com.galvedor.prop.vs.IVSFieldListener: told about a referenced VirtualSpace field. */
package com.galvedor.prop.vs;

import com.galvedor.Value;
import com.galvedor.event.IPostEventProcessing;
import com.galvedor.prop.GProp;

public interface IVSFieldListener {
    Value.Type getBestVSFieldValueType(VSRelativeReference<?> relativeReference);

    void onResolved(VSRelativeReference<?> relativeReference, VSField vsField);

    void onBroken(VSRelativeReference<?> relativeReference, VSField vsField);

    void onStateChanged(VSField vsField, IVSComponentState.State oldState, boolean newState);

    void onParentStateChanged(IVSComponent vsComponent, IVSComponentState.State oldState, boolean newState);

    void onValueChanged(VSField vsField, Value value, GProp<?> authority, IPostEventProcessing postNotify);
}
