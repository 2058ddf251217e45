/*
 * Jackson binds same-named keys. recipients is read as a JSON array of MessageContact objects and
 * stays null when the key is absent, just as an absent sent_at stays 0.
 */
package com.syvinia.videomessenger.WebServices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A message the user sent, as the sent sync lists it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SentMessage {
    public String guid;
    public long sent_at;
    public String video_url;
    public String postprocess_path;
    public String universal_smartphone_file;
    public String thumbnail_file;
    public String text_content;
    public String orientation;
    public MessageContact[] recipients;
}
