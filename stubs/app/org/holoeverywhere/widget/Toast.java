/*
 * Stand-in for HoloEverywhere's Toast (not served by any registry): the platform Toast under this
 * name; makeText and the LENGTH_ constants are the platform's.
 */
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {

	public Toast(Context context) {
		super(context);
	}
}
