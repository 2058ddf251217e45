/*
 * Stand-in for HoloEverywhere's Fragment (not served by any registry): a thin layer over
 * ActionBarSherlock's SherlockFragment whose onCreateView takes org.holoeverywhere.LayoutInflater.
 */
package org.holoeverywhere.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import org.holoeverywhere.LayoutInflater;

public class Fragment extends SherlockFragment {

	@Override
	public View onCreateView(android.view.LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(LayoutInflater.from(inflater), container, savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
}
