/*
 * Opens a member with a plain setAccessible(true); any refusal reaches the caller unchanged.
 */
package app.reflect;

import java.lang.reflect.AccessibleObject;

/** Before Java 9 a member is opened with setAccessible. */
final class PreJava9AccessibilityOverride extends AccessibilityOverride {
    @Override
    public void makeAccessible(AccessibleObject ao) {
        ao.setAccessible(true);
    }
}
