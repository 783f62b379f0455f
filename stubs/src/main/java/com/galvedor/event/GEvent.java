/* Stand-in for the platform class com.galvedor.event.GEvent: an event raised on a prop and passed up to its parents. */
package com.galvedor.event;

import com.galvedor.prop.GProp;

public class GEvent {
    /** A prop's value changed. */
    public static final int PROP_VALUE = 1;
    /** A child was added to a container. */
    public static final int PROP_ADDED = 2;
    /** A child was removed from a container. */
    public static final int PROP_REMOVED = 3;

    private final int eventID;
    private final GProp<?> eventTarget;

    public GEvent(int eventID, GProp<?> eventTarget) {
        this.eventID = eventID;
        this.eventTarget = eventTarget;
    }

    public int getEventID() {
        return eventID;
    }

    public GProp<?> getEventTarget() {
        return eventTarget;
    }

    /** Whether values cached from the props may be stale: true for value, add and remove events. */
    public boolean isClearCacheEvent() {
        return eventID == PROP_VALUE || eventID == PROP_ADDED || eventID == PROP_REMOVED;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + eventID + ", " + eventTarget + "]";
    }
}
