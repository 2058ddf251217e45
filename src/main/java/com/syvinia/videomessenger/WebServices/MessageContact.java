/*
 * Bound by Jackson by field name; it serves as ReceivedMessage's sender and as SentMessage's
 * recipients, and extra keys are ignored.
 */
package com.syvinia.videomessenger.WebServices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A sender or recipient: type "email" or "phone", name, value, and for phones the country code
 * in value2.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageContact {
    public String type;
    public String name;
    public String value;
    public String value2;
}
