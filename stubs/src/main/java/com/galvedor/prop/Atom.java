/* Stand-in for the platform class com.galvedor.prop.Atom: an interned property name. */
package com.galvedor.prop;

import java.util.concurrent.ConcurrentHashMap;

public final class Atom {
    private static final ConcurrentHashMap<String, Atom> ATOMS = new ConcurrentHashMap<>();

    public static final Atom DESCR = get("descr");
    public static final Atom FILENAME = get("filename");
    public static final Atom HOST = get("host");
    public static final Atom PORT = get("port");
    public static final Atom SSL = get("ssl");
    public static final Atom USER = get("user");
    public static final Atom BIND = get("bind");
    public static final Atom PROXYHOST = get("proxyHost");
    public static final Atom PROXYPORT = get("proxyPort");
    public static final Atom VALUE = get("value");
    public static final Atom REFERENCE = get("reference");
    public static final Atom CLASS = get("class");
    public static final Atom IDS = get("ids");
    public static final Atom FIELDS = get("fields");
    public static final Atom ACTIONS = get("actions");
    public static final Atom POPUP = get("popup");
    public static final Atom WIDTH = get("width");
    public static final Atom HEIGHT = get("height");
    public static final Atom PRIMARY = get("primary");
    public static final Atom VIRTUALSPACE = get("virtualSpace");

    private final String name;

    private Atom(String name) {
        this.name = name;
    }

    /** Returns the one Atom of that name. */
    public static Atom get(String name) {
        return ATOMS.computeIfAbsent(name, Atom::new);
    }

    public String getAtomName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
