/*
 * Jackson fills the one field from the key of the same name and ignores any other key.
 */
package com.syvinia.videomessenger.WebServices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The server's current datetime, as an HTTP date without its zone.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CurrentDatetimeResponse {
    public String current_date_time;
}
