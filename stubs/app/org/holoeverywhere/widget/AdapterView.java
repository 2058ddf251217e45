/*
 * Stand-in for HoloEverywhere's AdapterView (not served by any registry). The code only takes it
 * as the parent handed to an item-selected listener, so it is the view type such listeners are
 * given (this package's Spinner is one): the selected item, and the listener that receives it.
 */
package org.holoeverywhere.widget;

import android.view.View;
import android.widget.Adapter;

public interface AdapterView<T extends Adapter> {

	Object getSelectedItem();

	interface OnItemSelectedListener {
		void onItemSelected(AdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AdapterView<?> parent);
	}
}
