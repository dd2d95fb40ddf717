package com.quadebex.common.aws;

import java.io.File;
import java.util.Vector;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectSummary;

/**
 * The S3 client of the service: keeps result files in a bucket. The system property
 * {@code s3.endpoint}, when set, points it at an S3-compatible server with path-style addresses.
 */
public class S3ClientUtil {
    /** the client */
    private AmazonS3 s3;

    /**
     * Creates the client.
     *
     * @param accessKey the access key
     * @param secretKey the secret key
     */
    public S3ClientUtil(String accessKey, String secretKey) {
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)));
        String endpoint = System.getProperty("s3.endpoint");
        if (endpoint == null || endpoint.trim().equals("")) {
            builder.withRegion("us-east-1");
        } else {
            builder.withEndpointConfiguration(new EndpointConfiguration(endpoint.trim(), "us-east-1"))
                    .withPathStyleAccessEnabled(true).withChunkedEncodingDisabled(true);
        }
        s3 = builder.build();
    }

    /** the key of a name under a prefix, without a leading slash */
    private static String key(String prefix, String name) {
        String p = prefix.replaceAll("^/+", "");
        if (p.equals("")) return name;
        return p.endsWith("/") ? p + name : p + "/" + name;
    }

    /**
     * Tells whether the bucket exists.
     *
     * @param bucket the bucket
     * @return true when it exists
     */
    public boolean doesBucketExist(String bucket) {
        return s3.doesBucketExist(bucket);
    }

    /**
     * Tells whether the object exists.
     *
     * @param bucket the bucket
     * @param key the key
     * @return true when it exists
     */
    public boolean doesObjectExist(String bucket, String key) {
        return s3.doesObjectExist(bucket, key("", key));
    }

    /**
     * Uploads a file as prefix/name.
     *
     * @param bucket the bucket
     * @param prefix the folder in the bucket
     * @param file the file
     */
    public void fileUpload(String bucket, String prefix, File file) {
        s3.putObject(bucket, key(prefix, file.getName()), file);
    }

    /**
     * Uploads every file of a folder under the prefix.
     *
     * @param bucket the bucket
     * @param prefix the folder in the bucket
     * @param localDir the local folder
     */
    public void fileUploadAll(String bucket, String prefix, String localDir) {
        File[] files = new File(localDir).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile()) fileUpload(bucket, prefix, files[i]);
        }
    }

    /**
     * Downloads prefix/name into the local folder.
     *
     * @param bucket the bucket
     * @param prefix the folder in the bucket
     * @param name the file name
     * @param localDir the local folder
     */
    public void fileDownload(String bucket, String prefix, String name, String localDir) {
        s3.getObject(new GetObjectRequest(bucket, key(prefix, name)), new File(localDir, name));
    }

    /**
     * Downloads every object under the prefix into the local folder, keeping the rest of its key.
     *
     * @param bucket the bucket
     * @param prefix the folder in the bucket
     * @param localDir the local folder
     */
    public void fileDownloadAll(String bucket, String prefix, String localDir) {
        String p = key(prefix, "");
        for (S3ObjectSummary o : S3Objects.withPrefix(s3, bucket, p)) {
            if (!o.getKey().endsWith("/")) {
                s3.getObject(new GetObjectRequest(bucket, o.getKey()), new File(localDir, o.getKey().substring(p.length())));
            }
        }
    }

    /**
     * Deletes the objects under the prefix last modified before a time.
     *
     * @param bucket the bucket
     * @param prefix the prefix
     * @param before the time in milliseconds
     * @return the deleted keys
     */
    public Vector deleteOlderThan(String bucket, String prefix, long before) {
        Vector deleted = new Vector();
        for (S3ObjectSummary o : S3Objects.withPrefix(s3, bucket, prefix.replaceAll("^/+", ""))) {
            if (o.getLastModified().getTime() < before) {
                s3.deleteObject(bucket, o.getKey());
                deleted.add(o.getKey());
            }
        }
        return deleted;
    }
}
