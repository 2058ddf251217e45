/*
 * Bound by Jackson by field name; a key missing from the answer leaves its field null.
 */
package com.syvinia.videomessenger.WebServices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to a password reset: a message to show, or an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ForgotPasswordResponse {
    public String message;
    public String error;
}
