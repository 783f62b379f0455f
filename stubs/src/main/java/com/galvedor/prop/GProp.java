/* Stand-in for the platform class com.galvedor.prop.GProp: a named property with a typed value, a parent container and events. */
package com.galvedor.prop;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.event.GEvent;
import com.galvedor.event.PropValueEvent;
import com.galvedor.server.monitor.EndPointPropCnr;

import java.util.Objects;

public class GProp<T> implements Cloneable {
    private Atom name;
    PropCnr parent;
    private T value;
    private volatile boolean disposed;

    public GProp() {
    }

    public GProp(Atom name) {
        this.name = name;
    }

    public String getPropName() {
        return name != null ? name.getAtomName() : null;
    }

    public Atom getPropAtom() {
        return name;
    }

    public PropCnr getParent() {
        return parent;
    }

    /** The index of this prop among its parent's children, -1 without a parent. */
    public int getPropIndex() {
        PropCnr p = parent;
        return p != null ? p.indexOf(this) : -1;
    }

    public boolean usesPropIndex() {
        return false;
    }

    /** The root of the tree this prop is in (itself when it has no parent). */
    public GProp<?> getRoot() {
        GProp<?> p = this;
        while (p.parent != null) {
            p = p.parent;
        }
        return p;
    }

    /** The names from the root down to this prop, joined with '/'. */
    public String getReferencePropName() {
        StringBuilder sb = new StringBuilder();
        for (GProp<?> p = this; p != null; p = p.parent) {
            String n = p.getPropName();
            sb.insert(0, n != null ? n : "");
            if (p.parent != null) {
                sb.insert(0, '/');
            }
        }
        return sb.toString();
    }

    /** A copy detached from any parent; containers copy their children too. */
    @Override
    @SuppressWarnings("unchecked")
    public GProp<T> clone() throws CloneNotSupportedException {
        GProp<T> p = (GProp<T>) super.clone();
        p.parent = null;
        p.disposed = false;
        return p;
    }

    public void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
        }
        onPropDispose();
    }

    public boolean isDisposed() {
        return disposed;
    }

    protected void onPropDispose() {
    }

    /** Hands the event to this prop, then to each parent up to the root. */
    public void onEvent(GEvent e) {
        for (GProp<?> p = this; p != null; p = p.parent) {
            p.onEventSelf(e);
        }
    }

    public void onEventSelf(GEvent e) {
    }

    /** Marks the value to be sent; the stand-in sends what appendValue is asked for, so nothing is kept. */
    public void setChanged() {
    }

    public T getPropValue() {
        return value;
    }

    /** Sets the value; raises a PropValueEvent when it changed. */
    public boolean setPropValue(T newValue) throws PropException {
        validatePropType(newValue);
        synchronized (this) {
            if (Objects.equals(value, newValue)) {
                return false;
            }
            value = newValue;
        }
        setChanged();
        onEvent(new PropValueEvent(this, this, newValue));
        return true;
    }

    /** Sets the value without checks or events. */
    public void setPropValueIncognito(T newValue) {
        value = newValue;
    }

    public void validatePropType(Object newValue) throws PropTypeException {
        if (newValue == null) {
            return;
        }
        for (Class<?> c : getValueClasses()) {
            if (c.isInstance(newValue)) {
                return;
            }
        }
        throw new PropTypeException(this, "Value of " + newValue.getClass().getName() + " not allowed");
    }

    public Class<?>[] getValueClasses() {
        return new Class<?>[] { Object.class };
    }

    protected Object getPropValue0(Object tmp, int version) throws Exception {
        return tmp;
    }

    protected Object toNativeValue0(Object value, int version) throws Exception {
        return value;
    }

    /** Writes the value to a transaction (what the platform sends for a changed prop). */
    public void appendValue(PropMgr owner, SendTransaction tran) {
        appendPropValue(owner, tran, getPropValue());
    }

    protected void appendPropValue(PropMgr owner, SendTransaction tran, Object value) {
        tran.appendString(value != null ? toElementString(value) : null);
    }

    /** Reads the value from a transaction; returns whether it was updated. */
    @SuppressWarnings("unchecked")
    public boolean initializeValue(PropMgr propMgr, ReadTransaction tran) throws PropException {
        String s = tran.readString();
        T v = s != null ? (T) fromElementString(s) : null;
        validatePropType(v);
        setPropValueIncognito(v);
        onEvent(new PropValueEvent(this, this, v, propMgr));
        return true;
    }

    public Object fromElementString(String pseudoValueString) {
        return pseudoValueString;
    }

    public String toElementString(Object nativeValue) {
        return nativeValue != null ? nativeValue.toString() : null;
    }

    /**
     * Hands a remote event to the client side: the nearest EndPointPropCnr (this prop or an
     * ancestor) records it. Dropped when there is none.
     */
    public void triggerRemoteEvent(int id, PropCnr data) {
        for (GProp<?> p = this; p != null; p = p.parent) {
            if (p instanceof EndPointPropCnr) {
                ((EndPointPropCnr) p).recordRemoteEvent(this, id, data);
                return;
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getPropName() + "]";
    }
}
