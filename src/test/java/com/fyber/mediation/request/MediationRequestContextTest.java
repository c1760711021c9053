/*
 * Checks that MediationRequestContext keeps no entry for an empty or null key, and that typed
 * lookups give null, or the supplied default, when the key is missing or the stored value has
 * another type.
 */
package com.fyber.mediation.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MediationRequestContextTest {
    @Test
    public void emptyKeysAreDroppedAndTypeMismatchGivesNullOrTheDefault() {
        MediationRequestContext context = new MediationRequestContext();
        assertNull(context.getValue("n"));

        // Of these four puts only "n" and "name" are expected to stay, hence a size of 2 below;
        // the chaining expects set and putValue to return the context.
        context.set("n", 5).set("", "dropped");
        context.putValue("name", "bob").putValue(null, "dropped");
        assertEquals(2, context.getValues().size());
        Integer n = context.getValue("n");
        assertEquals(5, (int) n);
        assertEquals(Integer.valueOf(5), context.getValue("n", Integer.class));
        assertNull(context.getValue("n", String.class));
        assertEquals("dflt", context.getValue("n", String.class, "dflt"));
        assertEquals("dflt", context.getValue("missing", String.class, "dflt"));
    }
}
