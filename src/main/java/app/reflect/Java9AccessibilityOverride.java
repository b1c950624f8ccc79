/*
 * Makes a reflected member accessible, first the usual way and then by writing its internal flag
 * directly.
 */
package app.reflect;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;

/**
 * From Java 9 on, setAccessible may be refused across modules: then the member's "override" flag
 * is set through sun.misc.Unsafe, as setAccessible would have done.
 */
final class Java9AccessibilityOverride extends AccessibilityOverride {
    @Override
    public void makeAccessible(AccessibleObject ao) {
        try {
            ao.setAccessible(true);
        } catch (RuntimeException refused) {
            try {
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                // The Unsafe instance is read from its private static field, with null as the
                // receiver.
                Field f = unsafeClass.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                Object unsafe = f.get(null);
                // This is the offset of AccessibleObject's own override field; writing true at
                // that offset in ao gives the state setAccessible(true) would.
                long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class)
                        .invoke(unsafe, AccessibleObject.class.getDeclaredField("override"));
                unsafeClass.getMethod("putBoolean", Object.class, long.class, boolean.class)
                        .invoke(unsafe, ao, offset, true);
            } catch (Exception e) {
                // Any failure in the fallback rethrows the first refusal, so callers see the
                // setAccessible error rather than a reflective one.
                throw refused;
            }
        }
    }
}
