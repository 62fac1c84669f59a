package com.velnenor.xperiabeta.signup;

import com.velnenor.xperiabeta.signup.stubs.S3StandIn;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Runs the S3 stand-in of stubs/ for a test class, with both buckets empty before each test.
 */
public abstract class BackendTestBase {
    protected static S3StandIn sStandIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        sStandIn = new S3StandIn();
        sStandIn.start();
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        sStandIn.stop();
    }

    @Before
    public void emptyBuckets() {
        sStandIn.reset();
    }
}
