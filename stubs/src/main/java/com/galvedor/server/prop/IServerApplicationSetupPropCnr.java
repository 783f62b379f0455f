/* Stand-in for the platform interface com.galvedor.server.prop.IServerApplicationSetupPropCnr: a plug-in's setup property container. */
package com.galvedor.server.prop;

import com.galvedor.prop.PropCnr;

import java.util.List;

public interface IServerApplicationSetupPropCnr {
    List<IServerApplicationSetupPropCnr> getSetupPropertyContainers(PropCnr accountCnr);

    String getDefaultName(PropCnr accountCnr);
}
