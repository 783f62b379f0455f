/* Stand-in for the platform class com.galvedor.prop.PropMgr: creates containers and keeps the loaded root props for reference resolution. */
package com.galvedor.prop;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PropMgr {
    private static final CopyOnWriteArrayList<PropCnr> ROOTS = new CopyOnWriteArrayList<>();

    /** Instantiates the container with its (Atom) constructor and initializes it. */
    public static <X extends PropCnr> X create(Class<X> cls, String name) {
        X cnr;
        try {
            cnr = cls.getConstructor(Atom.class).newInstance(Atom.get(name));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + cls.getName(), e);
        }
        cnr.initialize();
        return cnr;
    }

    /** Makes a loaded root prop known to reference resolution. */
    public static void register(PropCnr root) {
        ROOTS.addIfAbsent(root);
    }

    public static void unregister(PropCnr root) {
        ROOTS.remove(root);
    }


    /**
     * Finds the prop of that reference name (names from the root joined with '/') among the
     * registered roots and the given own root; null when absent.
     */
    public static GProp<?> findByReferenceName(String ref, GProp<?> ownRoot) {
        if (ref == null) {
            return null;
        }
        String[] names = ref.split("/", -1);
        if (ownRoot != null) {
            GProp<?> p = walk(ownRoot, names);
            if (p != null) {
                return p;
            }
        }
        for (PropCnr root : ROOTS) {
            if (root != ownRoot) {
                GProp<?> p = walk(root, names);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    private static GProp<?> walk(GProp<?> root, String[] names) {
        String rootName = root.getPropName();
        if (!names[0].equals(rootName != null ? rootName : "")) {
            return null;
        }
        return walkRelative(root, names, 1);
    }

    /** Follows the names from index 'from' down the children of 'base'. */
    static GProp<?> walkRelative(GProp<?> base, String[] names, int from) {
        GProp<?> p = base;
        for (int i = from; i < names.length && p != null; i++) {
            p = p instanceof PropCnr ? ((PropCnr) p).getProp(names[i]) : null;
        }
        return p;
    }
}
