/*
 * Picks one AccessibilityOverride once, at class load, from Gson's detected Java major version:
 * the pre-Java-9 variant below 9, otherwise the Java 9 one.
 */
package app.reflect;

import com.google.gson.internal.JavaVersion;

import java.lang.reflect.AccessibleObject;

public abstract class AccessibilityOverride {
    private static final AccessibilityOverride INSTANCE = JavaVersion.getMajorJavaVersion() < 9 ? new PreJava9AccessibilityOverride() : new Java9AccessibilityOverride();

    public static AccessibilityOverride getInstance() {
        return INSTANCE;
    }

    public abstract void makeAccessible(AccessibleObject ao);
}
