/*
 * Maps one row of the Contacts table through ORMLite and fills its name and address-book id from
 * the Android contacts provider. getDisplayName picks a label in a fixed priority order.
 * fetchContactDetails looks up the device's contacts by email, or by phone when email is empty. It
 * writes the result into displayName and contactId, then saves the row through the
 * ContactDatabaseManager singleton, which must already be initialised.
 */
package com.syvinia.videomessenger.DB;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.StringUtil;

/**
 * SQLite style ORMLite
 */
@DatabaseTable(tableName="Contacts")
public class Contact {
    /**
     * Assigned by SQLite on insert, which is why ContactDatabaseManager.newContact creates the row
     * before callers fill it in.
     */
    @DatabaseField(columnName=ID, generatedId = true)
    public int id;

    /**
     * Id of the matching Android address-book contact; it stays 0 when no match was found, so
     * fetchContactDetails treats any value above 0 as already resolved.
     */
    @DatabaseField(columnName=USER_ID)
    public long contactId;

    @DatabaseField(columnName=LAST_SENT_AT)
    public long lastSentAt;

    @DatabaseField(columnName=DISPLAY_NAME)
    public String displayName;

    @DatabaseField(columnName=EMAIL_FIELD)
    public String email;

    @DatabaseField(columnName=PHONE_FIELD)
    public String phoneNumber;

    public Contact() { }
    
    public String getDisplayName() {
        if (!StringUtil.isNullOrEmptyOrParsedToNull(AuthHelper.getUserEmail()) &&
                (AuthHelper.getUserEmail().equalsIgnoreCase(email) ||
                 AuthHelper.getUserEmail().equalsIgnoreCase(phoneNumber))) {
            return "Me";
        } else if (!StringUtil.isNullOrEmptyOrParsedToNull(AuthHelper.getUserAltEmail()) &&
                (AuthHelper.getUserAltEmail().equalsIgnoreCase(email) ||
                 AuthHelper.getUserAltEmail().equalsIgnoreCase(phoneNumber))) {
            return "Me";
        } else if (!StringUtil.isNullOrEmptyOrParsedToNull(displayName)) {
            return displayName;
        } else if (StringUtil.isNullOrEmptyOrParsedToNull(email)) {
            return phoneNumber;
        } else if (AuthHelper.looksLikeSMSGatewayEmail(email)) {
            return AuthHelper.getPhoneFromSMSGatewayEmail(email);
        }

        return email;
    }

    /**
     * Takes the text before the first single space of getDisplayName, so "Ann Lee" gives "Ann" and
     * a name without spaces comes back whole.
     */
    public String getFirstName() {
        String displayName = this.getDisplayName();
        String names[] = displayName.split(" ");
        String firstName = names[0];
        return firstName;
    }

    /**
     * A lookup that finds nothing leaves contactId at 0, so later calls query the provider again;
     * email is tried first, phone only when email is empty.
     */
    public void fetchContactDetails() {
        if (contactId > 0) {
            return;
        }

        if (!StringUtil.isNullOrEmptyOrParsedToNull(email)) {
            fetchContactDetailsByEmail(email);
        } else if (!StringUtil.isNullOrEmptyOrParsedToNull(phoneNumber)) {
            fetchContactDetailsByPhoneNumber(phoneNumber);
        }
    }

    private void fetchContactDetailsByEmail(String email) {
        String displayName = "";
        Long userID = 0L;

        String myEmail = AuthHelper.getUserEmail();
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Contactables.CONTACT_ID,
                                             ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
                                             ContactsContract.CommonDataKinds.Email.DATA};
        Cursor cursor = null;
        try {
            cursor = RavidApplication.getContext().getContentResolver().query(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                userID = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.CONTACT_ID));
                if (!StringUtil.isNullOrEmptyOrParsedToNull(name)) {
                    displayName = name;
                }
            } else {
                // No address-book entry: the user's own address gets the localised "me" string,
                // and every other miss leaves the name empty.
                if (email.equals(myEmail)) {
                    displayName = RavidApplication.getContext().getString(R.string.me);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Both fields are overwritten even on a miss, so any earlier displayName is replaced
        // before saving.
        this.displayName = displayName;
        this.contactId = userID;
        ContactDatabaseManager.getInstance().updateContact(this);
    }

    private void fetchContactDetailsByPhoneNumber(String phoneNumber) {
        String displayName = "";
        Long userID = 0L;

        String myPhoneNumber = "";
        // The user's own number exists only when one of their emails is an SMS-gateway address;
        // the alternate email is checked second, so it wins when both qualify.
        if (AuthHelper.looksLikeSMSGatewayEmail(AuthHelper.getUserEmail())) {
            myPhoneNumber = AuthHelper.getPhoneFromSMSGatewayEmail(AuthHelper.getUserEmail());
        }
        if (AuthHelper.looksLikeSMSGatewayEmail(AuthHelper.getUserAltEmail())) {
            myPhoneNumber = AuthHelper.getPhoneFromSMSGatewayEmail(AuthHelper.getUserAltEmail());
        }

        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] { ContactsContract.CommonDataKinds.Contactables.CONTACT_ID,
                                             ContactsContract.CommonDataKinds.Contactables.DISPLAY_NAME,
                                             ContactsContract.CommonDataKinds.Phone.NUMBER};
        Cursor cursor = null;
        try {
            cursor = RavidApplication.getContext().getContentResolver().query(uri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                userID = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables.CONTACT_ID));
                if (!name.equals("") && name.length() != 0) {
                    displayName = name;
                }
            } else {
                // myPhoneNumber stays empty when neither user email is a gateway address, and the
                // caller passes a non-empty number, so no contact is then labelled "me".
                if (phoneNumber.equals(myPhoneNumber)) {
                    displayName = RavidApplication.getContext().getString(R.string.me);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        this.displayName = displayName;
        this.contactId = userID;
        ContactDatabaseManager.getInstance().updateContact(this);
    }

    // ///////////////////////////////////////////////
    // FIELD NAMES

    public static final String ID = "_id";
    /**
     * Column names shared by the field annotations above and by ContactDatabaseManager's queries;
     * renaming one changes the schema.
     */
    public static final String USER_ID = "user_id";
    public static final String LAST_SENT_AT = "last_sent_at";
    public static final String DISPLAY_NAME = "display_name";
    public static final String EMAIL_FIELD = "contactEmail";
    public static final String PHONE_FIELD = "phone_number";
    public static final String COUNTRY_CODE_FIELD = "country_code";
}
