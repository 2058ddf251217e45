/*
 * Maps a saved video draft to an ORMLite table holding file and thumbnail paths, text, capture
 * settings and a creation time, with column names kept as constants for queries.
 */
package com.syvinia.videomessenger.DB;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * No tableName is given, so ORMLite derives the table name from the class name.
 */
@DatabaseTable
public class DraftMessage {

    @DatabaseField(columnName = ID, generatedId = true)
    public int id;

    /**
     * Unique, so two drafts cannot point at the same video file; SQLite still allows several
     * NULLs, which blank drafts from newDraftMessage have.
     */
    @DatabaseField(columnName = VIDEO_FILE_FIELD, unique = true)
    public String videoFile;
    
    @DatabaseField(columnName = VIDEO_THUMBNAIL_FIELD)
    public String videoThumbnail;

    @DatabaseField(columnName = TEXT_FIELD)
    public String text;

    @DatabaseField(columnName=ORIENTATION_FIELD)
    public String orientation;

    @DatabaseField(columnName=CAMERA_FIELD)
    public String camera;

    @DatabaseField(columnName=IS_UNIVERSAL_RECORDING_FIELD)
    public Boolean isUniversalRecording;

    @DatabaseField(columnName=CREATED_AT_FIELD)
    public long createdAt;


    // ///////////////////////////////////////////////
    // FIELD NAMES

    public static final String ID = "_id";
    public static final String VIDEO_FILE_FIELD = "video_file";
    public static final String VIDEO_THUMBNAIL_FIELD = "video_thumbnail";
    public static final String TEXT_FIELD = "text_field";
    public static final String ORIENTATION_FIELD = "orientation";
    public static final String CAMERA_FIELD = "camera";
    public static final String IS_UNIVERSAL_RECORDING_FIELD = "is_universal_recording";
    public static final String CREATED_AT_FIELD = "created_at";
}
