/*
 * Jackson fills the access key, secret key and bucket name from same-named JSON keys; other keys
 * are ignored.
 */
package com.syvinia.videomessenger.WebServices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where and how uploads are stored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class S3Info {
    public String access_key;
    public String secret_key;
    public String bucket_name;
}
