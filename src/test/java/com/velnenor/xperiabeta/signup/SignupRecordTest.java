/*
 * Checks the JSON text of SignupRecord and FailedSignupRecord by exact string. Keys come out in a
 * fixed order, and unset or blank values take a default: "NULL" for most keys, "0" for enrolled
 * and "true" for notify. Quotes and backslashes in values are escaped.
 */
package com.velnenor.xperiabeta.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SignupRecordTest {

    @Test
    public void signupRecordWritesEveryKeyInOrderWithDefaults() {
        // All thirteen keys are written in this order even when nothing was put.
        assertEquals("{\"imei\":\"NULL\",\"email\":\"NULL\",\"age\":\"NULL\",\"cdf\":\"NULL\","
                + "\"model\":\"NULL\",\"gender\":\"NULL\",\"tech_maturity\":\"NULL\",\"enrolled\":\"0\","
                + "\"sim_country\":\"NULL\",\"notify\":\"true\",\"operator_name\":\"NULL\","
                + "\"phone_number\":\"NULL\",\"software_version\":\"NULL\"}",
                new SignupRecord().getDataAsJson());
    }

    @Test
    public void blankValuesTakeTheDefaultAndQuotesAndBackslashesAreEscaped() {
        SignupRecord record = new SignupRecord();
        record.putData(SignupRecord.KEY_IMEI, "a\"b\\c");
        // A whitespace-only value counts as blank, and an empty enrolled value takes its own
        // default, "0".
        record.putData(SignupRecord.KEY_EMAIL, "  ");
        record.putData(SignupRecord.KEY_ENROLLED, "");
        String json = record.getDataAsJson();
        // The raw value a"b\c is written into the JSON as a\"b\\c.
        assertTrue(json.startsWith("{\"imei\":\"a\\\"b\\\\c\",\"email\":\"NULL\","));
        assertTrue(json.contains("\"enrolled\":\"0\""));
    }

    @Test
    public void failedRecordWritesOnlyItsFiveKeys() {
        FailedSignupRecord record = new FailedSignupRecord();
        record.putData("imei", "123");
        record.putData(FailedSignupRecord.KEY_BLACKLIST_CDF, "1");
        // The email put here is dropped; only imei, cdf, blacklist_cdf, model and sim_country are
        // written, with "NULL" for any that were never put.
        record.putData(SignupRecord.KEY_EMAIL, "tester@example.com");
        assertEquals("{\"imei\":\"123\",\"cdf\":\"NULL\",\"blacklist_cdf\":\"1\",\"model\":\"NULL\","
                + "\"sim_country\":\"NULL\"}", record.getDataAsJson());
    }
}
