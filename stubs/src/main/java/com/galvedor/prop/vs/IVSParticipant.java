/* Stand-in for the platform interface com.galvedor.prop.vs.IVSParticipant: a prop tree that can take part in a VirtualSpace. */
package com.galvedor.prop.vs;

import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

public interface IVSParticipant {
    VSParticipant getVSReference(Atom refAtom);

    /** Makes a new participant; the container to add it to is put in targetPropCnr[0]. */
    VSParticipant createVSReference(Atom referencePropAtom, PropCnr[] targetPropCnr);

    String getParticipantDescription();

    String getParticipantType();

    boolean isPrimaryParticipant();
}
