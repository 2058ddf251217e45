/*
 * Holds the body of a message create request as public fields that Jackson maps by name. When JSON
 * is read into it, properties with no matching field are skipped instead of failing.
 */
package com.syvinia.videomessenger.WebServices;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The body of a message create call, written by Jackson.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoUploadMessage {
    public String ravid_token;
    public String device_id;
    public String guid;
    /**
     * Boxed, so it can be left null, while the primitive fields fall back to 0 or false.
     */
    public Long video_duration_ms;
    public int numparts;
    public String fileextension;
    public List<MessageContact> recipients;
    public long sent_at;
    public String orientation;
    public String location;
    public long upload_start_at;
    public long upload_file_size;
    public String user_agent;
    public String camera;
    public boolean universal_smartphone_file;
    public String text_content;
    public boolean is_private;
}
