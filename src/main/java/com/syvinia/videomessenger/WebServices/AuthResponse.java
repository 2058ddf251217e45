/*
 * Jackson fills the public fields from JSON keys of the same names; keys without a field are
 * skipped rather than failing.
 */
package com.syvinia.videomessenger.WebServices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to sign-up and log-in: a token and its expiry, or an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthResponse {
    public String ravid_token;
    public long expires_at;
    public String error;
}
