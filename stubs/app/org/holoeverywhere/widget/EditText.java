/*
 * Stand-in for HoloEverywhere's EditText (not served by any registry): the platform EditText under this
 * name, so layouts can name it.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends android.widget.EditText {

	public EditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
