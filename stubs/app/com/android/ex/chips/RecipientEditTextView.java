/*
 * Stand-in for the chips library's RecipientEditTextView (not served by any registry): the
 * platform MultiAutoCompleteTextView, which completes each recipient of the list from its
 * adapter (a BaseRecipientAdapter) using the tokenizer the caller sets.
 */
package com.android.ex.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

/**
 * Completed recipients stay plain text in this stub, while the chips library draws each completed
 * recipient as a chip.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView {

	public RecipientEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
