/*
 * Stand-in for the chips library's BaseRecipientAdapter (not served by any registry): suggests
 * contacts whose name or address matches the typed text, from the contacts provider's email
 * addresses (query mode 0) or phone numbers (query mode 1), at most preferredMaxResultCount of
 * them. A picked suggestion is entered as "Name <address>".
 */
package com.android.ex.chips;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BaseRecipientAdapter extends BaseAdapter implements Filterable {
	private static final int QUERY_TYPE_PHONE = 1;

	private final int queryMode;
	private final Context context;
	private final int preferredMaxResultCount;
	/** Each entry is { display name, email address or phone number }. */
	private List<String[]> entries = new ArrayList<String[]>();

	public BaseRecipientAdapter(int queryMode, Context context, int preferredMaxResultCount) {
		this.queryMode = queryMode;
		this.context = context;
		this.preferredMaxResultCount = preferredMaxResultCount;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	/**
	 * Items are {display name, address} arrays in this stub, while the chips library gives
	 * RecipientEntry objects and also searches the contact directories of other accounts besides
	 * the local contacts.
	 */
	@Override
	public String[] getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) view.findViewById(android.R.id.text1)).setText(entries.get(position)[0]);
		((TextView) view.findViewById(android.R.id.text2)).setText(entries.get(position)[1]);
		return view;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<String[]> found = new ArrayList<String[]>();
				if (constraint != null) {
					Uri filterUri = queryMode == QUERY_TYPE_PHONE ? ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI
							: ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI;
					Uri uri = filterUri.buildUpon().appendPath(constraint.toString())
							.appendQueryParameter(ContactsContract.LIMIT_PARAM_KEY, String.valueOf(preferredMaxResultCount)).build();
					Cursor cursor = context.getContentResolver().query(uri,
							new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA1 }, null, null, null);
					if (cursor != null) {
						while (cursor.moveToNext() && found.size() < preferredMaxResultCount) {
							found.add(new String[] { cursor.getString(0), cursor.getString(1) });
						}
						cursor.close();
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				entries = (List<String[]>) results.values;
				notifyDataSetChanged();
			}

			@Override
			public CharSequence convertResultToString(Object resultValue) {
				String[] entry = (String[]) resultValue;
				return entry[0] + " <" + entry[1] + ">";
			}
		};
	}
}
