/*
 * Jackson fills error from the key of the same name; any other key is ignored.
 */
package com.syvinia.videomessenger.WebServices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer of calls that only succeed or fail; error is empty on success.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SuccessOrErrorResponse {
    public String error;
}
