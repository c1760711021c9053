package com.fyber.mediation.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Map;

public class MediationRequestContextTest {
    @Test
    public void typedValuesDefaultsAndLiveStringView() {
        MediationRequestContext context = new MediationRequestContext();
        assertTrue(context.getValuesAsStrings().isEmpty());
        assertNull(context.getValue("n"));

        context.set("n", 5).set("", "dropped");
        context.putValue("name", "bob").putValue(null, "dropped");
        Integer n = context.getValue("n");
        assertEquals(5, (int) n);
        assertEquals(Integer.valueOf(5), context.getValue("n", Integer.class));
        assertNull(context.getValue("n", String.class));
        assertEquals("dflt", context.getValue("n", String.class, "dflt"));
        assertEquals("dflt", context.getValue("missing", String.class, "dflt"));

        Map<String, String> strings = context.getValuesAsStrings();
        assertEquals(2, strings.size());
        assertEquals("5", strings.get("n"));
        context.putValue("ratio", 1.5);
        assertEquals("1.5", strings.get("ratio"));
    }
}
