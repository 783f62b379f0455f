/* Stand-in for the platform class com.galvedor.prop.PropCnr: a property container with ordered children and typed values kept as child props. */
package com.galvedor.prop;

import com.galvedor.event.GEvent;
import com.galvedor.prop.vs.VSParticipant;

import java.lang.reflect.Array;
import java.util.ArrayList;

public class PropCnr extends GProp<Object> {
    private ArrayList<GProp<?>> children = new ArrayList<>();
    private boolean initialized;

    public PropCnr() {
    }

    public PropCnr(Atom name) {
        super(name);
    }

    /** Adds the predefined props once; the platform calls this when it creates a container. */
    public void initialize() {
        synchronized (this) {
            if (initialized) {
                return;
            }
            initialized = true;
        }
        try {
            addPredefinedProps();
        } catch (PropException e) {
            throw new InternalError("Failed adding predefined props of " + getReferencePropName(), e);
        }
    }

    protected void addPredefinedProps() throws PropException {
    }

    /** Called on a clone to re-point cached references to the clone's own children. */
    protected void getPredefinedProps() {
    }

    protected void updateCachedValues() {
    }

    /** The container that relative references below this one resolve under; null by default. */
    public PropCnr getPropBaseReference() {
        return null;
    }

    public VSParticipant getVSReference(Atom name) {
        return null;
    }

    @Override
    public PropCnr clone() throws CloneNotSupportedException {
        PropCnr c = (PropCnr) super.clone();
        ArrayList<GProp<?>> copy = new ArrayList<>();
        for (GProp<?> child : getProps()) {
            GProp<?> cc = child.clone();
            cc.parent = c;
            copy.add(cc);
        }
        c.children = copy;
        c.getPredefinedProps();
        c.updateCachedValues();
        return c;
    }

    @Override
    protected void onPropDispose() {
        for (GProp<?> child : getProps()) {
            child.dispose();
        }
    }

    /* children */

    synchronized int indexOf(GProp<?> child) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfName(Atom name) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getPropAtom() == name) {
                return i;
            }
        }
        return -1;
    }

    /** Appends a child; raises event 2 on this container. */
    public void addProp2(GProp<?> prop) {
        synchronized (this) {
            prop.parent = this;
            children.add(prop);
        }
        onEvent(new GEvent(GEvent.PROP_ADDED, prop));
    }

    /** Replaces the child of the same name (events 3 then 2), or appends it. */
    public void setProp(GProp<?> prop) {
        GProp<?> old = null;
        synchronized (this) {
            int i = indexOfName(prop.getPropAtom());
            prop.parent = this;
            if (i >= 0) {
                old = children.set(i, prop);
                old.parent = null;
            } else {
                children.add(prop);
            }
        }
        if (old != null) {
            onEvent(new GEvent(GEvent.PROP_REMOVED, old));
        }
        onEvent(new GEvent(GEvent.PROP_ADDED, prop));
    }

    /** Adds the prop unless a child of that name exists; returns the child of that name. */
    public GProp<?> maybeAddProp(GProp<?> prop) {
        synchronized (this) {
            int i = indexOfName(prop.getPropAtom());
            if (i >= 0) {
                return children.get(i);
            }
            prop.parent = this;
            children.add(prop);
        }
        onEvent(new GEvent(GEvent.PROP_ADDED, prop));
        return prop;
    }

    /** Removes the child of that name; raises event 3 on this container. */
    public boolean removeProp2(Atom name) {
        GProp<?> old;
        synchronized (this) {
            int i = indexOfName(name);
            if (i < 0) {
                return false;
            }
            old = children.remove(i);
            old.parent = null;
        }
        onEvent(new GEvent(GEvent.PROP_REMOVED, old));
        return true;
    }

    public boolean removeProp2(String name) {
        return removeProp2(Atom.get(name));
    }

    public synchronized GProp<?> getProp(Atom name) {
        int i = indexOfName(name);
        return i >= 0 ? children.get(i) : null;
    }

    public GProp<?> getProp(String name) {
        return getProp(Atom.get(name));
    }

    /** The child of that name if it is of that class, else null. */
    public <X> X getProp(Atom name, Class<X> cls) {
        GProp<?> p = getProp(name);
        return cls.isInstance(p) ? cls.cast(p) : null;
    }

    public <X> X getProp(String name, Class<X> cls) {
        return getProp(Atom.get(name), cls);
    }

    public synchronized GProp<?>[] getProps() {
        return children.toArray(new GProp<?>[children.size()]);
    }

    /** The children of that class, in order. */
    @SuppressWarnings("unchecked")
    public synchronized <X> X[] getProps(Class<X> cls) {
        ArrayList<X> list = new ArrayList<>();
        for (GProp<?> p : children) {
            if (cls.isInstance(p)) {
                list.add(cls.cast(p));
            }
        }
        return list.toArray((X[]) Array.newInstance(cls, list.size()));
    }

    public synchronized int getPropCount() {
        return children.size();
    }

    /* typed values */

    public String getString(Atom name) {
        return getString(name, null);
    }

    public String getString(String name) {
        return getString(Atom.get(name), null);
    }

    public String getString(String name, String def) {
        return getString(Atom.get(name), def);
    }

    public String getString(Atom name, String def) {
        GProp<?> p = getProp(name);
        Object v = p != null ? p.getPropValue() : null;
        return v != null ? v.toString() : def;
    }

    public int getInt(Atom name) {
        return getInt(name, 0);
    }

    public int getInt(String name) {
        return getInt(Atom.get(name), 0);
    }

    public int getInt(String name, int def) {
        return getInt(Atom.get(name), def);
    }

    public int getInt(Atom name, int def) {
        GProp<?> p = getProp(name);
        Object v = p != null ? p.getPropValue() : null;
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public boolean getBool(Atom name) {
        return getBool(name, false);
    }

    public boolean getBool(String name) {
        return getBool(Atom.get(name), false);
    }

    public boolean getBool(String name, boolean def) {
        return getBool(Atom.get(name), def);
    }

    public boolean getBool(Atom name, boolean def) {
        GProp<?> p = getProp(name);
        Object v = p != null ? p.getPropValue() : null;
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            }
            if (s.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return def;
    }

    public boolean setString(String name, String value) {
        return setString(Atom.get(name), value);
    }

    public boolean setString(Atom name, String value) {
        return setValue(name, String.class, value);
    }

    public boolean setInt(String name, int value) {
        return setInt(Atom.get(name), value);
    }

    public boolean setInt(Atom name, int value) {
        return setValue(name, Integer.class, value);
    }

    public boolean setBool(String name, boolean value) {
        return setBool(Atom.get(name), value);
    }

    public boolean setBool(Atom name, boolean value) {
        return setValue(name, Boolean.class, value);
    }

    /** Updates a value child of the same type, or replaces the child of that name. */
    @SuppressWarnings("unchecked")
    private <T> boolean setValue(Atom name, Class<T> type, T value) {
        GProp<?> p = getProp(name);
        if (p instanceof ValueProp && ((ValueProp<?>) p).getType() == type) {
            return ((ValueProp<T>) p).setValue(value);
        }
        setProp(new ValueProp<>(name, type, value));
        return true;
    }
}
