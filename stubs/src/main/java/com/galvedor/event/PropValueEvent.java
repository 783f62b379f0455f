/* Stand-in for the platform class com.galvedor.event.PropValueEvent: a prop's value changed, locally or from an incoming update. */
package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropMgr;

public class PropValueEvent extends GEvent {
    public PropValueEvent(GProp<?> source, GProp<?> target, Object value) {
        this(source, target, value, null);
    }

    /** propMgr is the manager that delivered an incoming update, null for a local change. */
    public PropValueEvent(GProp<?> source, GProp<?> target, Object value, PropMgr propMgr) {
        super(PROP_VALUE, target);
    }
}
