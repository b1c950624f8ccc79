/*
 * Checks that reflective reads of a private final field fail with IllegalAccessException until
 * AccessibilityOverride's shared instance makes the Field accessible, and then return the stored
 * string.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.lang.reflect.Field;

public class AccessibilityOverrideTest {

    @Test
    public void makesAPrivateFieldReadable() throws Exception {
        Field f = Secret.class.getDeclaredField("value");
        assertThrows(IllegalAccessException.class, () -> f.get(new Secret()));
        AccessibilityOverride.getInstance().makeAccessible(f);
        assertEquals("hidden", f.get(new Secret()));
    }
}

class Secret {
    private final String value = "hidden";
}
