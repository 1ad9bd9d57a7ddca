/*
 * Reads one string value from the Windows registry by reflection on private registry methods of
 * the class behind Preferences.userRoot(). It opens the key, queries the value, then closes the
 * handle.
 */
package dralemex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

public class WinRegistry {
/**
 * Passed as the security mask when the key is opened.
 */
static final int KEY_READ = 0x20019;

    // reads a string value of the Windows registry through the private registry calls
    // of the class of Preferences.userRoot(); null when the key or the value is missing
    public static String readString(int hkey, String key, String valueName) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Class<?> prefs = Preferences.userRoot().getClass();
        Method regOpenKey, regQueryValueEx, regCloseKey;
        try {
            // The lookup fails on any Preferences class that lacks these private methods, and that
            // failure is reported as an IllegalArgumentException.
            regOpenKey = prefs.getDeclaredMethod("WindowsRegOpenKey", long.class, byte[].class, int.class);
            regQueryValueEx = prefs.getDeclaredMethod("WindowsRegQueryValueEx", long.class, byte[].class);
            regCloseKey = prefs.getDeclaredMethod("WindowsRegCloseKey", long.class);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("No Windows registry in " + prefs.getName(), ex);
        }
        regOpenKey.setAccessible(true);
        regQueryValueEx.setAccessible(true);
        regCloseKey.setAccessible(true);
        long[] handle = (long[]) regOpenKey.invoke(null, (long) hkey, toCString(key), KEY_READ);
        // The second element is a status code; a nonzero status means the open failed, so nothing
        // is queried.
        if (handle[1] != 0) {
            return null;
        }
        byte[] value = (byte[]) regQueryValueEx.invoke(null, handle[0], toCString(valueName));
        regCloseKey.invoke(null, handle[0]);
        // The returned bytes end with a NUL, so the last byte is dropped; this decoding and
        // toCString both use the platform default charset.
        return value == null ? null : new String(value, 0, value.length - 1);
    }

    static byte[] toCString(String s) {
        return (s + "\0").getBytes();
    }
}
