package com.velnenor.xperiabeta.signup.stubs;

import com.velnenor.xperiabeta.signup.BuildConfig;

import org.gaul.s3proxy.S3Proxy;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.blobstore.BlobStore;
import org.gaul.s3proxy.nio2blob.TransientNio2BlobStore;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import software.amazon.awssdk.services.s3.model.PutObjectRequest;

/**
 * S3 stand-in, on the test class path only: the served s3proxy server, in process, with a
 * transient store, on a free loopback port and with no authorization, holding the app's two
 * buckets. start() points the AWS SDK at it through S3EndpointHandler's system property.
 */
public class S3StandIn {
    private final BlobStore mBlobStore = new TransientNio2BlobStore();
    private S3Proxy mS3Proxy;

    public void start() throws Exception {
        mS3Proxy = S3Proxy.builder()
                .blobStore(mBlobStore)
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.NONE, null, null)
                .build();
        mS3Proxy.start();
        while (!"STARTED".equals(mS3Proxy.getState())) {
            Thread.sleep(10);
        }
        createBuckets();
        System.setProperty(S3EndpointHandler.ENDPOINT_PROPERTY, "http://127.0.0.1:" + mS3Proxy.getPort());
    }

    public void stop() throws Exception {
        System.clearProperty(S3EndpointHandler.ENDPOINT_PROPERTY);
        mS3Proxy.stop();
    }

    /**
     * Empties the store and creates both buckets anew.
     */
    public void reset() {
        for (String bucket : new String[] {BuildConfig.BUCKET_NAME, BuildConfig.FAILURE_BUCKET_NAME}) {
            if (mBlobStore.containerExists(bucket)) {
                deleteBucket(bucket);
            }
        }
        createBuckets();
    }

    public void deleteBucket(String bucket) {
        mBlobStore.deleteContainer(bucket);
    }

    public void put(String bucket, String key, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        mBlobStore.putBlob(PutObjectRequest.builder().bucket(bucket).key(key)
                .contentLength((long) bytes.length).build(), new ByteArrayInputStream(bytes));
    }

    /**
     * @return the object's content, or null when the bucket or the object is missing.
     */
    public String read(String bucket, String key) throws Exception {
        if (!mBlobStore.containerExists(bucket) || !mBlobStore.blobExists(bucket, key)) {
            return null;
        }
        try (InputStream in = mBlobStore.getBlob(bucket, key)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void createBuckets() {
        mBlobStore.createContainer(BuildConfig.BUCKET_NAME);
        mBlobStore.createContainer(BuildConfig.FAILURE_BUCKET_NAME);
    }
}
