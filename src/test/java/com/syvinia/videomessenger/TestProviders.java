/*
 * Content providers that tests register with Robolectric under the contacts and media store
 * authorities, so the app's queries get rows back. ReadOnly supplies do-nothing members for
 * everything but query. AddressBook keeps its rows in memory and picks the matching rule from the
 * query URI's path segments. MediaStoreWithOneVideo returns one row whatever it is asked.
 */
package com.syvinia.videomessenger;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The phone's content providers that Robolectric lacks. */
public final class TestProviders {

	/**
	 * Only a holder for the nested provider classes.
	 */
	private TestProviders() {
	}

	/** A provider that only answers queries. */
	public abstract static class ReadOnly extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * The phone's address book: rows of name and email or number, found by the lookup and filter
	 * URIs the app and the recipient field query, and added to by inserts.
	 */
	public static class AddressBook extends ReadOnly {
		/**
		 * Each row is {id, name, address}, and the id is the row's 1-based position as text.
		 */
		private final List<String[]> rows = new ArrayList<String[]>();

		public static AddressBook install() {
			// Registers a fresh, empty instance and returns it so that tests can add rows.
			return Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		}

		public AddressBook add(String name, String address) {
			// The first row gets id "1". Duplicate names or addresses are kept as separate rows.
			rows.add(new String[] { String.valueOf(rows.size() + 1), name, address });
			return this;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The searched value, or the id for a by-id lookup, is the last path segment
			// lowercased.
			String value = uri.getLastPathSegment().toLowerCase();
			// Any URI without an "emails" segment is read as a phone lookup.
			boolean phones = !uri.getPathSegments().contains("emails");
			boolean filter = uri.getPathSegments().contains("filter");
			// data/phones/<n> names a data row by its id, as in the platform's provider.
			boolean byId = uri.getPathSegments().size() == 3 && phones;
			MatrixCursor cursor = new MatrixCursor(projection);
			for (String[] row : rows) {
				// Rows holding '@' are emails. They are skipped for phone lookups, and rows
				// without '@' are skipped for email lookups.
				if (row[2].contains("@") == phones) {
					continue;
				}
				// A number filter matches on the digits, whatever the formatting, as the platform's does.
				boolean number = phones && filter && !digits(value).isEmpty() && digits(row[2]).startsWith(digits(value));
				// By id, the id must match. In a filter, a row matches on the number digits, on
				// its name by case-insensitive prefix, or on its address by prefix, so "ra" finds
				// "Rae". Otherwise the address must equal the value, ignoring case.
				if (byId ? row[0].equals(value) : filter ? number || row[1].toLowerCase().startsWith(value) || row[2].startsWith(value) : row[2].equalsIgnoreCase(value)) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						// Display name maps to the row's name and DATA1 to its address, and every
						// other requested column receives the id.
						values[i] = projection[i].equals(ContactsContract.Data.DISPLAY_NAME) ? row[1]
								: projection[i].equals(ContactsContract.Data.DATA1) ? row[2] : row[0];
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		private static String digits(String s) {
			// "(555) 0199" gives "5550199". A value with no digits gives an empty string, which
			// the caller treats as no number match.
			return s.replaceAll("[^0-9]", "");
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only an insert that carries DATA1 adds a row, and that row has an empty name.
			if (values.containsKey(ContactsContract.Data.DATA1)) {
				add("", values.getAsString(ContactsContract.Data.DATA1));
			}
			// Returns the new row's id appended to the URI. When nothing was added, this is the id
			// of the last existing row instead.
			return ContentUris.withAppendedId(uri, rows.size());
		}
	}

	/** The phone's media store: any video it is asked about lies at path. */
	public static class MediaStoreWithOneVideo extends ReadOnly {
		/**
		 * Set by the test after registration. Until it is set, queries return a row holding null.
		 */
		public String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Always a single DATA column, whatever projection the caller asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Video.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}
	}
}
