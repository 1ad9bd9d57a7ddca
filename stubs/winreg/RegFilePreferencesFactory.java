// STAND-IN for the Windows registry, which these Linux machines lack; not part of DraleMex.
// Chosen with -Djava.util.prefs.PreferencesFactory=winreg.RegFilePreferencesFactory, its roots
// declare the three private registry calls that WinRegistry reaches by reflection and answer them
// from a regedit export (.reg) named by the system property registry.file. Only
// HKEY_CURRENT_USER is served; key names compare without case, as in the registry.
package winreg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegFilePreferencesFactory implements PreferencesFactory {
    private static final Preferences ROOT = new RegistryPreferences();

    @Override
    public Preferences systemRoot() {
        // Gives the same node as userRoot, unlike the JDK's Windows factory, which has separate
        // user and system roots.
        return ROOT;
    }

    @Override
    public Preferences userRoot() {
        return ROOT;
    }

    static class RegistryPreferences extends AbstractPreferences {
        static final long HKEY_CURRENT_USER = 0x80000001; // an int, sign-extended
        static final long ERROR_FILE_NOT_FOUND = 2;
        static final Pattern VALUE = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"=\"((?:[^\"\\\\]|\\\\.)*)\"");
        static final List<Map<String, String>> openKeys = new ArrayList<>();

        RegistryPreferences() {
            super(null, "");
        }

        /**
         * The security mask is ignored here, unlike the registry, which checks the requested
         * access.
         */
        private static long[] WindowsRegOpenKey(long hKey, byte[] subKey, int securityMask) {
            if (hKey != HKEY_CURRENT_USER) {
                return new long[]{0, ERROR_FILE_NOT_FOUND};
            }
            String wanted = "HKEY_CURRENT_USER\\" + fromCString(subKey);
            Map<String, String> key = null, values = null;
            try {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("registry.file")))) {
                    line = line.trim();
                    Matcher value = VALUE.matcher(line);
                    if (line.startsWith("[") && line.endsWith("]")) {
                        values = line.substring(1, line.length() - 1).equalsIgnoreCase(wanted) ? (key = new HashMap<>()) : null;
                    } else if (values != null && value.matches()) {
                        values.put(unescape(value.group(1)), unescape(value.group(2)));
                    }
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            if (key == null) {
                return new long[]{0, ERROR_FILE_NOT_FOUND};
            }
            openKeys.add(key);
            return new long[]{openKeys.size(), 0};
        }

        private static byte[] WindowsRegQueryValueEx(long hKey, byte[] valueName) {
            // Value names match with case here, unlike the registry, where value names ignore
            // case.
            String value = openKeys.get((int) hKey - 1).get(fromCString(valueName));
            return value == null ? null : (value + "\0").getBytes();
        }

        private static int WindowsRegCloseKey(long hKey) {
            openKeys.set((int) hKey - 1, null);
            return 0;
        }

        private static String fromCString(byte[] s) {
            return new String(s, 0, s.length - 1);
        }

        private static String unescape(String s) {
            return s.replaceAll("\\\\(.)", "$1");
        }

        // this root holds no preferences of its own and no children
        @Override
        protected void putSpi(String key, String value) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected String getSpi(String key) {
            return null;
        }

        @Override
        protected void removeSpi(String key) {
        }

        @Override
        protected void removeNodeSpi() {
        }

        @Override
        protected String[] keysSpi() {
            return new String[0];
        }

        @Override
        protected String[] childrenNamesSpi() {
            return new String[0];
        }

        @Override
        protected AbstractPreferences childSpi(String name) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void syncSpi() {
        }

        @Override
        protected void flushSpi() {
        }
    }
}
