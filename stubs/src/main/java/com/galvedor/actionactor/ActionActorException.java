/* Stand-in for the platform class com.galvedor.actionactor.ActionActorException: an action actor failed. */
package com.galvedor.actionactor;

public class ActionActorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ActionActorException(String message) {
        super(message);
    }

    public ActionActorException(String message, Throwable cause) {
        super(message, cause);
    }
}
