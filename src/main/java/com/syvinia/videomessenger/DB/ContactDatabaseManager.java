/*
 * Holds one lazily created manager that wraps its own DatabaseHelper and does all reads and writes
 * of the Contact table. init must run before getInstance returns anything but null. New rows are
 * inserted blank so their generated id exists, then filled in and saved with updateContact.
 * Lookups return the first match or null, logging errors instead of throwing.
 */
package com.syvinia.videomessenger.DB;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.WebServices.MessageContact;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.List;

public class ContactDatabaseManager {
    static private ContactDatabaseManager instance;
    private DatabaseHelper helper;

    /**
     * Only the first call creates the instance; contexts passed later are ignored.
     */
    public static void init(Context ctx) {
        if (null==instance) {
            instance = new ContactDatabaseManager(ctx);
        }
    }

    public static ContactDatabaseManager getInstance() {
        return instance;
    }

    private ContactDatabaseManager(Context ctx) {
        helper = new DatabaseHelper(ctx);
    }

    private DatabaseHelper getHelper() {
        return helper;
    }

    // Initialize a new Contact
    public Contact newContact() {

        Contact contact = new Contact();

        try {
            // The insert sets the generated id on this object; callers must call updateContact
            // after setting fields, or the row stays blank. A failed insert is only printed and
            // the unsaved object is still returned.
            getHelper().getContactDao().create(contact);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return contact;                
    }

    /**
     * Finds the signed-in user's row by email and creates a "Me" row on first use, so later calls
     * return that same record.
     */
    public Contact getCurrentUser() throws Exception {
        String email = AuthHelper.getUserEmail();
        Contact user = getContactFromEmail(email);
        if (user == null) {
            user = newContact();
            user.displayName = "Me";
            user.email = email;
            updateContact(user);
        }
        return user;
    }

    // Update the Contact in the database
    public void updateContact(Contact item) {
        try {
            getHelper().getContactDao().update(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }            
    }

    // Delete the Contact in the database
    public void deleteContact(Contact item) {
        try {
            getHelper().getContactDao().delete(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }                
    }

    public Contact getContactFromId(String id) {
        Contact contact = null;
        try {
            // The id is passed as a String because the Contact DAO is declared with a String key.
            contact = getHelper().getContactDao().queryForId(id);
        } catch (Exception ex) {
            RavidLog.e(ex.toString());
        }
        return contact;
    }

    public Contact getContactFromEmail(String email) {
        try {
            QueryBuilder<Contact, String> queryBuilder = getHelper().getContactDao().queryBuilder();
            // Exact match on the contactEmail column, so case matters; returns the first row when
            // several share an email, and null when none match or the query fails.
            queryBuilder.where().eq(Contact.EMAIL_FIELD, email);
            PreparedQuery<Contact> preparedQuery = queryBuilder.prepare();
            List<Contact> contacts = getHelper().getContactDao().query(preparedQuery);
            if (contacts.size() > 0) {
                return contacts.get(0);
            }
        } catch (Exception ex) {
            RavidLog.e(ex.toString());
        }
        return null;
    }

    public Contact getContactFromPhone(String phone) {
        try {
            QueryBuilder<Contact, String> queryBuilder = getHelper().getContactDao().queryBuilder();
            queryBuilder.where().eq(Contact.PHONE_FIELD, phone);
            PreparedQuery<Contact> preparedQuery = queryBuilder.prepare();
            List<Contact> contacts = getHelper().getContactDao().query(preparedQuery);
            if (contacts.size() > 0) {
                return contacts.get(0);
            }
        } catch (Exception ex) {
            RavidLog.e(ex.toString());
        }
        return null;
    }

    // gets or creates a contact from a MessageContact instance, matching by email only
    public Contact getOrCreateContactFromSender(MessageContact sender) {
        Contact contact = null;
        try {
            // Lowercasing keeps lookups and stored emails in one case. For a new row,
            // fetchContactDetails then saves it, replacing sender.name with the address-book name,
            // the "me" string or an empty name.
            contact = getContactFromEmail(sender.value.toLowerCase());
            if (null == contact) {
                RavidLog.v("Creating new contact " + sender.name + " from email " + sender.value.toLowerCase());
                contact = newContact();
                contact.email = sender.value.toLowerCase();
                contact.displayName = sender.name;
                contact.fetchContactDetails();
                // Posted only when a row was created, not when an existing contact was found.
                EventBus.getDefault().post("ADD,CONTACT");
            }
        } catch (Exception ex) {
            RavidLog.e(ex.toString());
        }
        return contact;
    }

}
