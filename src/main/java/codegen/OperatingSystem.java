/*
 * Reads os.name once, lowercased with the root locale, and tests it for substrings; when the
 * property is absent, "unknown" makes every check false.
 */
package codegen;

import java.util.Locale;

public class OperatingSystem {

    private static String osName = System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT);

    public static boolean isWindows() {
        return osName.contains("win");
    }

    public static boolean isMac() {
        return osName.contains("mac") || osName.contains("darwin");
    }

    public static boolean isLinux() {
        return osName.contains("nux");
    }
}
