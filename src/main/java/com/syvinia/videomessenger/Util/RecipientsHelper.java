/*
 * Parsing splits the raw text on commas and semicolons, keeps the text inside the last angle
 * brackets when there is any, and trims it. It then normalises each item either as an email (lower
 * case) or as a phone (digits only, with a leading 1 dropped from 11 digits). The validators check
 * the parsed arrays. The add methods skip values already known, in the app's contact database or
 * in the system Contacts provider.
 */
package com.syvinia.videomessenger.Util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.syvinia.videomessenger.DB.Contact;
import com.syvinia.videomessenger.DB.ContactDatabaseManager;
import com.syvinia.videomessenger.RavidApplication;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Turns the recipient field's text ("Name <address>, 650 555 1234, ...") into addresses, checks
 * them, and records them in the app's contacts and in the phone's address book.
 */
public class RecipientsHelper {

    /**
     * Lower-cases with Locale.US, so "ABC" in an address becomes "abc" whatever the device
     * language.
     */
    public static String[] parseRawListIntoEmails(String rawList) {
        return parseRawList(rawList, false);
    }

    /**
     * Numbers come back without separators, and an 11-digit number starting with 1 loses the 1.
     */
    public static String[] parseRawListIntoPhones(String rawList) {
        return parseRawList(rawList, true);
    }

    private static String[] parseRawList(String rawList, boolean phones) {
        ArrayList<String> items = new ArrayList<String>();
        // Example: "Name <(650) 555-1234>; +1 650.555.1234" splits into two items. The first keeps
        // "(650) 555-1234" from inside its brackets. Both end as 6505551234; the second reaches
        // 16505551234 first and loses its leading 1.
        for (String item : rawList.split("[,;]")) {
            int open = item.lastIndexOf('<');
            int close = item.lastIndexOf('>');
            if (open >= 0 && close > open) {
                item = item.substring(open + 1, close);
            }
            item = item.trim();
            if (phones) {
                // Removes spaces, parentheses, hyphens, dots and plus signs; letters and other
                // symbols stay and later fail validation.
                item = item.replaceAll("[\\s()\\-.+]", "");
                if (item.length() == 11 && item.startsWith("1")) {
                    item = item.substring(1);
                }
            } else {
                item = item.toLowerCase(Locale.US);
            }
            // Empty pieces, as from "a,,b" or an empty field, are dropped, so an empty input gives
            // an empty array.
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return items.toArray(new String[items.size()]);
    }

    public static boolean allEmailsValid(String[] emails) {
        for (String email : emails) {
            if (!StringUtil.emailValid(email)) {
                return false;
            }
        }
        // An empty array counts as invalid, so an empty field cannot pass.
        return emails.length > 0;
    }

    // US and CA numbers: ten digits after parsing
    public static boolean allPhoneNumbersValid(String[] phones) {
        for (String phone : phones) {
            // matches needs the whole string to be exactly ten digits, so leftover letters, or 11
            // digits not starting with 1, fail.
            if (!phone.matches("\\d{10}")) {
                return false;
            }
        }
        return phones.length > 0;
    }

    public static void addRecipientEmailsToContactDB(String[] emails) {
        ContactDatabaseManager manager = ContactDatabaseManager.getInstance();
        for (String email : emails) {
            // Only an address with no existing contact gets a new one, filled in and passed to
            // updateContact.
            if (manager.getContactFromEmail(email) == null) {
                Contact contact = manager.newContact();
                contact.email = email;
                manager.updateContact(contact);
            }
        }
    }

    public static void addRecipientPhonesToContactDB(String[] phones) {
        ContactDatabaseManager manager = ContactDatabaseManager.getInstance();
        for (String phone : phones) {
            if (manager.getContactFromPhone(phone) == null) {
                Contact contact = manager.newContact();
                contact.phoneNumber = phone;
                manager.updateContact(contact);
            }
        }
    }

    public static void addRecipientEmailsToAndroid(String[] emails) {
        addToAndroid(emails, Email.CONTENT_LOOKUP_URI, Email.CONTENT_ITEM_TYPE, Email.TYPE_OTHER);
    }

    public static void addRecipientPhonesToAndroid(String[] phones) {
        addToAndroid(phones, ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Phone.CONTENT_ITEM_TYPE, Phone.TYPE_OTHER);
    }

    /**
     * Each value not yet in the address book becomes a new raw contact holding just that value.
     * A failure is logged and the next value is tried.
     */
    private static void addToAndroid(String[] values, Uri lookupUri, String mimeType, int type) {
        ContentResolver resolver = RavidApplication.getContext().getContentResolver();
        for (String value : values) {
            try {
                // The value is Uri.encode'd and appended as one path segment, so characters such
                // as @ or spaces do not break the lookup URI.
                Cursor cursor = resolver.query(Uri.withAppendedPath(lookupUri, Uri.encode(value)), new String[] { BaseColumns._ID }, null, null, null);
                // Any row means the value is already known; the cursor is closed before the skip,
                // so continue leaves none open.
                boolean known = cursor != null && cursor.moveToFirst();
                if (cursor != null) {
                    cursor.close();
                }
                if (known) {
                    continue;
                }
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                // A null account type and name create a raw contact that is kept only on the
                // device.
                ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, mimeType)
                        .withValue(ContactsContract.Data.DATA1, value)
                        .withValue(ContactsContract.Data.DATA2, type).build());
                // DATA1 holds the address or number and DATA2 its type; both inserts go to the
                // provider in one batch.
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            } catch (Exception e) {
                RavidLog.e("Could not add " + value + " to the address book", e);
            }
        }
    }
}
