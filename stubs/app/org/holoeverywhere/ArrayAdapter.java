/*
 * Stand-in for HoloEverywhere's ArrayAdapter (not served by any registry): the platform
 * ArrayAdapter under this name.
 */
package org.holoeverywhere;

import android.content.Context;

import java.util.List;

public class ArrayAdapter<T> extends android.widget.ArrayAdapter<T> {

	public ArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}
}
