/*
 * Jackson binds keys to same-named fields: an absent sent_at stays 0, absent strings stay null,
 * and sender is read as a nested MessageContact.
 */
package com.syvinia.videomessenger.WebServices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A message sent to the user, as the received sync lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReceivedMessage {
    public String guid;
    public long sent_at;
    public MessageContact sender;
    public String postprocess_path;
    public String universal_smartphone_file;
    public String thumbnail_file;
    public String text_content;
    public String is_private;
}
