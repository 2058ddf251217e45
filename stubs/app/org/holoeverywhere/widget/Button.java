/*
 * Stand-in for HoloEverywhere's Button (not served by any registry): the platform Button under this
 * name, so layouts can name it.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
