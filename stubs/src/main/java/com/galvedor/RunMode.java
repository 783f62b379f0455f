/* Stand-in for the platform class com.galvedor.RunMode: how the server runs, from the system property com.galvedor.runMode ("server" by default, or "development"). */
package com.galvedor;

public final class RunMode {
    private RunMode() {
    }

    private static String mode() {
        return System.getProperty("com.galvedor.runMode", "server");
    }

    public static boolean isServerRunDevelopmentMode() {
        return "development".equals(mode());
    }

    public static boolean isServerRunMode() {
        return "server".equals(mode());
    }
}
