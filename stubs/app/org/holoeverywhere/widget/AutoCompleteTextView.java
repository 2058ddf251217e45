/*
 * Stand-in for HoloEverywhere's AutoCompleteTextView (not served by any registry): the platform AutoCompleteTextView under this
 * name, so layouts can name it.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {

	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
