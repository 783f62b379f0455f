/* Stand-in for the platform class com.galvedor.event.PropValueEvent: a prop's value changed, locally or from an incoming update. */
package com.galvedor.event;

import com.galvedor.prop.GProp;
import com.galvedor.prop.PropMgr;

public class PropValueEvent extends GEvent {
    private final GProp<?> source;
    private final Object value;
    private final PropMgr propMgr;

    public PropValueEvent(GProp<?> source, GProp<?> target, Object value) {
        this(source, target, value, null);
    }

    /** propMgr is the manager that delivered an incoming update, null for a local change. */
    public PropValueEvent(GProp<?> source, GProp<?> target, Object value, PropMgr propMgr) {
        super(PROP_VALUE, target);
        this.source = source;
        this.value = value;
        this.propMgr = propMgr;
    }

    public GProp<?> getSource() {
        return source;
    }

    public Object getValue() {
        return value;
    }

    public PropMgr getPropMgr() {
        return propMgr;
    }
}
