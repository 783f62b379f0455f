/* Stand-in for the platform class com.galvedor.SystemConfig: system settings. */
package com.galvedor;

public final class SystemConfig {
    public static final String LINE_SEPARATOR = System.lineSeparator();

    private SystemConfig() {
    }
}
