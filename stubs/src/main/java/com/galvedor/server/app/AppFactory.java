/* Stand-in for the platform class com.galvedor.server.app.AppFactory: the application being loaded or unloaded. */
package com.galvedor.server.app;

public class AppFactory {
    public AppFactory() {
    }
}
