/* Stand-in for the platform class com.galvedor.server.prop.ServerApplicationSetupException: a plug-in failed to set up an application. */
package com.galvedor.server.prop;

public class ServerApplicationSetupException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServerApplicationSetupException(String message) {
        super(message);
    }

    public ServerApplicationSetupException(String message, Throwable cause) {
        super(message, cause);
    }
}
