/* Stand-in for the platform class com.galvedor.GenericListener: a list of listeners of one type. */
package com.galvedor;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class GenericListener<L> {
    private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<>();

    public GenericListener(Class<L> type) {
    }

    /** Adds the listener unless present; returns whether it was added. */
    public boolean addListener(L listener) {
        return listeners.addIfAbsent(listener);
    }

    public boolean removeListener(L listener) {
        return listeners.remove(listener);
    }

    public void clear() {
        listeners.clear();
    }

    /** Calls the action for each listener, in the order added. */
    public void forEach(Consumer<? super L> action) {
        for (L l : listeners) {
            action.accept(l);
        }
    }
}
