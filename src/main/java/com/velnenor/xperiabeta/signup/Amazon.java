package com.velnenor.xperiabeta.signup;

import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Used for interfacing with the Amazon backend.
 *
 */
public class Amazon {
    private static final boolean LOGS_ENABLED = BuildConfig.LOGS_ENABLED;
    private static final String TAG = "Amazon";

    private static final String BUCKET_NAME = BuildConfig.BUCKET_NAME;
    private static final String FAILURE_BUCKET_NAME = BuildConfig.FAILURE_BUCKET_NAME;

    /**
     * Request the backend config file.
     *
     * @return the InputStream to be read to get the backend config.
     */
    public InputStream getJsonConfigInputStream() {
        AWSCredentials credentials = null;
        AmazonS3Client amazonS3Client = null;
        S3ObjectInputStream s3ObjectInputStream = null;
        try {
            // The key id is built from parts two, one and three, in that order, and the secret
            // from parts five, seven, six and four. The call order, not the method numbering,
            // decides the joined value. The same order is repeated in putRecord and
            // putFailingRecord, so all three must change together.
            credentials = new BasicAWSCredentials(getPartTwo() + getPartOne()+ getPartThree(),
                    getPartFive() + getPartSeven() + getPartSix() + getPartFour());
            amazonS3Client = new AmazonS3Client(credentials);
            // The backend config is always read from the object named "config" in BUCKET_NAME.
            S3Object object = amazonS3Client.getObject(BUCKET_NAME, "config");
            s3ObjectInputStream = object.getObjectContent();
        } catch (Exception e) {
            if (LOGS_ENABLED) {
                Log.e(TAG, "Failed to get object", e);
            }
        }
        // Null if any step in the try block threw. Otherwise it is the open S3 content stream,
        // which the caller must read and close.
        return s3ObjectInputStream;
    }

    /**
     * Sends the signup record to the backend.
     * @param objectName the name of the object in the backend.
     * @param signupRecord the signup record to be transferred to backend.
     * @return true if the transmission succeeded, otherwise false.
     */
    public boolean putRecord(String objectName, SignupRecord signupRecord) {
        AWSCredentials credentials = null;
        AmazonS3Client amazonS3Client = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            credentials = new BasicAWSCredentials(getPartTwo() + getPartOne() + getPartThree(),
                    getPartFive() + getPartSeven() + getPartSix() + getPartFour());
            amazonS3Client = new AmazonS3Client(credentials);

            String jsonRecordString = signupRecord.getDataAsJson();
            byteArrayInputStream = new ByteArrayInputStream(jsonRecordString.getBytes(StandardCharsets.UTF_8));
            // Stored in BUCKET_NAME under objectName. An existing object with the same name is
            // replaced.
            amazonS3Client.putObject(BUCKET_NAME, objectName, byteArrayInputStream, null);
        } catch (Exception e) {
            if (LOGS_ENABLED) {
                Log.e(TAG, " Failed to get object", e);
            }
            // Any failure, including a null record, is reported as false rather than thrown.
            return false;
        } finally {
            // Runs on both outcomes. byteArrayInputStream is still null when the failure came
            // before it was created.
            closeSilently(byteArrayInputStream);
        }
        return true;
    }

    /**
     * Sends the failed signup record to the backend.
     * @param objectName the name of the object in the backend.
     * @param signupRecord the failed signup record to be transferred to backend.
     * @return true if the transmission succeeded, otherwise false.
     */
    public boolean putFailingRecord(String objectName, FailedSignupRecord signupRecord) {
        AWSCredentials credentials = null;
        AmazonS3Client amazonS3Client = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            credentials = new BasicAWSCredentials(getPartTwo() + getPartOne() + getPartThree(),
                    getPartFive() + getPartSeven() + getPartSix() + getPartFour());
            amazonS3Client = new AmazonS3Client(credentials);

            String jsonRecordString = signupRecord.getDataAsJson();
            byteArrayInputStream = new ByteArrayInputStream(jsonRecordString.getBytes(StandardCharsets.UTF_8));
            // Same as putRecord except that the target is FAILURE_BUCKET_NAME.
            amazonS3Client.putObject(FAILURE_BUCKET_NAME, objectName, byteArrayInputStream, null);
        } catch (Exception e) {
            if (LOGS_ENABLED) {
                Log.e(TAG, "Failed to get object", e);
            }
            return false;
        } finally {
            closeSilently(byteArrayInputStream);
        }
        return true;
    }

    /**
     * Ignores null and drops close errors, so finally blocks can call it unconditionally.
     */
    private void closeSilently(Closeable closable) {
        if (closable != null) {
            try {
                closable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * The access keys are split into parts that are joined at runtime.
     */
    private String getPartTwo()
    {
        return "YOUR_AWS_";
    }
    private String getPartOne()
    {
        return "ACCESS_KEY_";
    }
    private String getPartThree()
    {
        return "ID";
    }
    private String getPartFive()
    {
        return "YOUR_AWS_";
    }
    private String getPartSeven()
    {
        return "SECRET_";
    }
    private String getPartSix()
    {
        return "ACCESS_";
    }
    private String getPartFour()
    {
        return "KEY";
    }
}
