/*
 * Checks Treatment against the treatment() fixture: typed getters parse factor strings or fall
 * back to the given default, toJsonString and fromJsonString carry every field across, and
 * fromJsonString gives null for text without a treatment object.
 */
package com.amazon.gamelab.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TreatmentTest {

    /**
     * Builds a treatment with every identifying field set and five factors chosen to test parsing:
     * a hex int, a decimal, an upper-case boolean, plain text and a number too large for a short.
     */
    private static Treatment treatment() {
        Treatment treatment = new Treatment();
        treatment.setApplicationKey("game");
        treatment.setExperimentName("speed");
        treatment.setExperimentId(1L);
        treatment.setTreatmentId(11L);
        treatment.setUniqueId("user");
        treatment.setTreatmentGroup("fast");
        treatment.setExpirationDate(new Date(5000));
        treatment.getAllFactors().put("speed", "0x1F");
        treatment.getAllFactors().put("ratio", "0.5");
        treatment.getAllFactors().put("boost", "TRUE");
        treatment.getAllFactors().put("name", "turbo");
        treatment.getAllFactors().put("big", "40000");
        return treatment;
    }

    @Test
    public void typedGettersReadFactorsAndFallBackToTheirDefaults() {
        Treatment treatment = treatment();

        // 0x1F is expected to parse as hexadecimal, 1 * 16 + 15 = 31, for both int and long.
        assertEquals(31, treatment.getInt("speed", 1));
        assertEquals(31L, treatment.getLong("speed", 1L));
        assertEquals(0.5, treatment.getDouble("ratio", 1.0), 0.0);
        assertEquals(0.5f, treatment.getFloat("ratio", 1f), 0f);
        assertTrue(treatment.getBoolean("boost", false));
        assertEquals("turbo", treatment.getString("name", "plain"));
        assertTrue(treatment.containsFactor("name"));
        assertEquals(5, treatment.getAllFactors().size());

        // absent factors and values that do not parse give the defaults
        assertFalse(treatment.containsFactor("missing"));
        assertEquals(7, treatment.getInt("missing", 7));
        assertEquals("plain", treatment.getString("missing", "plain"));
        // 40000 is above Short.MAX_VALUE, 32767, so the short getter is expected to give the
        // default 3 rather than a wrapped value.
        assertEquals(3, treatment.getShort("big", (short) 3));
        assertEquals(2.0, treatment.getDouble("name", 2.0), 0.0);
        // Unlike the cases above, text that is not a boolean is expected to read as false, not as
        // the default true.
        assertFalse(treatment.getBoolean("name", true));
    }

    @Test
    public void theJsonRoundTripKeepsEveryField() {
        Treatment original = treatment();
        // The fixture leaves appliedDate unset, so it is set here for the round trip to cover it
        // too.
        original.setAppliedDate(new Date(4000));

        Treatment copy = Treatment.fromJsonString(original.toJsonString());

        assertEquals("game", copy.getApplicationKey());
        assertEquals("speed", copy.getExperimentName());
        assertEquals(Long.valueOf(1), copy.getExperimentId());
        assertEquals(Long.valueOf(11), copy.getTreatmentId());
        assertEquals("user", copy.getUniqueId());
        assertEquals("fast", copy.getTreatmentGroup());
        assertFalse(copy.isDefaultTreatment());
        assertEquals(new Date(5000), copy.getExpirationDate());
        assertEquals(new Date(4000), copy.getAppliedDate());
        assertEquals(original.getAllFactors(), copy.getAllFactors());
    }

    @Test
    public void fromJsonStringRejectsTextWithoutATreatment() {
        assertNull(Treatment.fromJsonString("not json"));
        // Valid JSON without a "treatment" key is refused just like text that isn't JSON.
        assertNull(Treatment.fromJsonString("{\"experimentName\":\"speed\"}"));

        // A treatment object holding only an empty factor list is accepted, but it is expected to
        // be the default treatment with no expiration date.
        Treatment empty = Treatment.fromJsonString("{\"treatment\":{\"factors\":[]}}");
        assertTrue(empty.isDefaultTreatment());
        assertNull(empty.getExpirationDate());
    }
}
