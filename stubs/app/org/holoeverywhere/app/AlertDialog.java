/*
 * Stand-in for HoloEverywhere's AlertDialog (not served by any registry): a thin layer over the
 * platform AlertDialog, with a Builder that gathers the parts and applies them in create().
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The Builder keeps a title, message, icon, item list and up to three buttons, and create()
 * applies them to a new platform AlertDialog, setting the message, icon and buttons only when
 * given. The items go in a ListView whose tap passes the position to the items listener and then
 * dismisses the dialog.
 */
public class AlertDialog extends android.app.AlertDialog {

	public AlertDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private int iconId;
		private CharSequence[] items;
		private DialogInterface.OnClickListener itemsListener;
		/** Indexed by -which - 1: positive, negative, neutral. */
		private final CharSequence[] buttonTexts = new CharSequence[3];
		private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setIcon(int iconId) {
			this.iconId = iconId;
			return this;
		}

		/** The dialog lists the items; a tap tells the listener which one and closes the dialog. */
		public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
			this.items = items;
			this.itemsListener = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
		}

		public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
		}

		public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
			return setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
		}

		private Builder setButton(int which, CharSequence text, DialogInterface.OnClickListener listener) {
			buttonTexts[-which - 1] = text;
			buttonListeners[-which - 1] = listener;
			return this;
		}

		public AlertDialog create() {
			final AlertDialog dialog = new AlertDialog(context);
			dialog.setTitle(title);
			if (message != null) {
				dialog.setMessage(message);
			}
			if (iconId != 0) {
				dialog.setIcon(iconId);
			}
			if (items != null) {
				ListView list = new ListView(context);
				list.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						itemsListener.onClick(dialog, position);
						dialog.dismiss();
					}
				});
				dialog.setView(list);
			}
			for (int i = 0; i < 3; i++) {
				if (buttonTexts[i] != null) {
					dialog.setButton(-i - 1, buttonTexts[i], buttonListeners[i]);
				}
			}
			return dialog;
		}

		public AlertDialog show() {
			AlertDialog dialog = create();
			dialog.show();
			return dialog;
		}
	}
}
