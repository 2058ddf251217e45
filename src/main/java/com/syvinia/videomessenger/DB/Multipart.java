/*
 * Stores one part of a file upload that is split into parts as an ORMLite row. The messageGUID
 * groups all the parts of one message, and each row records the part number, its byte offset and
 * size in the file, and the uploadID and eTag values. state holds one of the STATE_ constants, and
 * the not-uploaded queries treat every value except STATE_COMPLETED as still pending.
 */
package com.syvinia.videomessenger.DB;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class Multipart {

    public static final String ID = "_id";

    public static final String FILENAME_FIELD = "fileName";
    public static final String GUID_FIELD = "messageGUID";
    public static final String PART_FIELD = "part";
    public static final String STATE_FIELD = "state";
    public static final String INITIATED_FIELD = "initiated";
    public static final String FILEOFFSET_FIELD = "fileOffset";
    public static final String PARTSIZE_FIELD = "partSize";
    public static final String ETAG_FIELD = "eTag";
    public static final String UPLOADID_FIELD = "uploadID";

    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_COMPLETED = 2;
    public static final int STATE_ERROR = 3;

    /**
     * initiated is stored as an int and compared with this value rather than held as a boolean.
     */
    public static final int INITIATED_TRUE = 1;

    @DatabaseField(columnName = ID, generatedId = true)
    public int id;

    @DatabaseField(columnName = FILENAME_FIELD)
    public String fileName;

    @DatabaseField(columnName = GUID_FIELD)
    public String messageGUID;

    @DatabaseField(columnName = PART_FIELD)
    public int part;

    @DatabaseField(columnName = STATE_FIELD)
    public int state;

    @DatabaseField(columnName = INITIATED_FIELD)
    public int initiated;

    /**
     * long is used so offsets and sizes can pass the int range for large video files.
     */
    @DatabaseField(columnName = FILEOFFSET_FIELD)
    public long fileOffset;

    @DatabaseField(columnName = PARTSIZE_FIELD)
    public long partSize;

    @DatabaseField(columnName = UPLOADID_FIELD)
    public String uploadID;

    @DatabaseField(columnName = ETAG_FIELD)
    public String eTag;

    // empty constructor needed by ormlite
    public Multipart() {

    }

}
