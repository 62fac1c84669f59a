package com.velnenor.xperiabeta.signup.stubs;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.handlers.RequestHandler2;

import java.net.URI;

/**
 * Stand-in setting, on the test class path only: the setting that points the AWS SDK at the S3
 * stand-in on this machine. It is named in com/amazonaws/services/s3/request.handler2s, which
 * every AmazonS3Client loads. When the system property s3.endpoint holds a URL, each request is
 * sent there, path-style; when it is unset, nothing changes.
 */
public class S3EndpointHandler extends RequestHandler2 {
    public static final String ENDPOINT_PROPERTY = "s3.endpoint";

    @Override
    public void beforeRequest(Request<?> request) {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint == null) {
            return;
        }
        // A virtual-hosted request names its bucket as the first part of the host.
        String host = request.getEndpoint().getHost();
        int s3Start = host.indexOf(".s3");
        if (s3Start > 0) {
            String path = request.getResourcePath() == null ? "" : request.getResourcePath();
            request.setResourcePath(host.substring(0, s3Start) + "/" + path.replaceFirst("^/", ""));
        }
        request.setEndpoint(URI.create(endpoint));
    }

    @Override
    public void afterResponse(Request<?> request, Response<?> response) {
    }

    @Override
    public void afterError(Request<?> request, Response<?> response, Exception e) {
    }
}
