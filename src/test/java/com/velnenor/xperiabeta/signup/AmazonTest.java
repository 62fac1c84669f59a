/*
 * Checks Amazon against sStandIn, the in-process S3 server that BackendTestBase starts once per
 * class and empties before each test. Each record is stored under its IMEI key in its own bucket
 * as exactly its JSON text, and the "config" object is read back byte for byte. A missing object
 * or bucket gives null or false rather than an exception.
 */
package com.velnenor.xperiabeta.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest extends BackendTestBase {

    @Test
    public void recordsAndConfigGoThroughTheBackend() throws Exception {
        SignupRecord record = new SignupRecord();
        record.putData(SignupRecord.KEY_EMAIL, "tester@example.com");
        assertTrue(new Amazon().putRecord("imei-1", record));
        // The stored object equals getDataAsJson's string, so the upload adds no wrapping or
        // encoding.
        assertEquals(record.getDataAsJson(), sStandIn.read(BuildConfig.BUCKET_NAME, "imei-1"));

        FailedSignupRecord failedRecord = new FailedSignupRecord();
        failedRecord.putData(FailedSignupRecord.KEY_BLACKLIST_CDF, "1");
        assertTrue(new Amazon().putFailingRecord("imei-2", failedRecord));
        assertEquals(failedRecord.getDataAsJson(), sStandIn.read(BuildConfig.FAILURE_BUCKET_NAME, "imei-2"));

        // The config object must be written here because every test starts with both buckets
        // empty.
        sStandIn.put(BuildConfig.BUCKET_NAME, "config", "{\"a\":[]}");
        try (InputStream config = new Amazon().getJsonConfigInputStream()) {
            assertEquals("{\"a\":[]}", new String(config.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void missingBucketOrObjectGivesFalseOrNull() {
        // The bucket exists but holds no "config" object, so this null comes from a missing
        // object, not a missing bucket.
        assertNull(new Amazon().getJsonConfigInputStream());

        // With both buckets gone each upload fails, and putRecord and putFailingRecord report that
        // as false.
        sStandIn.deleteBucket(BuildConfig.BUCKET_NAME);
        sStandIn.deleteBucket(BuildConfig.FAILURE_BUCKET_NAME);
        assertFalse(new Amazon().putRecord("imei-1", new SignupRecord()));
        assertFalse(new Amazon().putFailingRecord("imei-1", new FailedSignupRecord()));
    }
}
