/*
 * Stand-in for HoloEverywhere's LayoutInflater (not served by any registry): wraps the platform
 * LayoutInflater it is made from (keeping its factories) and hands every inflation on to it.
 */
package org.holoeverywhere;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.xmlpull.v1.XmlPullParser;

public class LayoutInflater extends android.view.LayoutInflater {
	private final android.view.LayoutInflater inflater;

	protected LayoutInflater(android.view.LayoutInflater inflater, Context context) {
		super(inflater, context);
		this.inflater = inflater;
	}

	public static LayoutInflater from(Context context) {
		return from(android.view.LayoutInflater.from(context));
	}

	public static LayoutInflater from(android.view.LayoutInflater inflater) {
		if (inflater instanceof LayoutInflater) {
			return (LayoutInflater) inflater;
		}
		return new LayoutInflater(inflater, inflater.getContext());
	}

	@Override
	public View inflate(XmlPullParser parser, ViewGroup root, boolean attachToRoot) {
		// Inflation goes straight to the wrapped platform inflater, so widgets are not swapped for
		// HoloEverywhere's own as the library does.
		return inflater.inflate(parser, root, attachToRoot);
	}

	@Override
	public android.view.LayoutInflater cloneInContext(Context newContext) {
		return from(inflater.cloneInContext(newContext));
	}
}
