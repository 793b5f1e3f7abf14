/*
 * CheckBox that widens its left padding by 10dp when built with XML attributes; the context-only
 * constructor adds no padding.
 */
package com.ixtator.eisentasks.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CheckBoxPlus extends CheckBox {

	public CheckBoxPlus(Context context) {
		super(context);
	}

	public CheckBoxPlus(Context context, AttributeSet attrs) {
		super(context, attrs);
		addPadding(context, attrs);
	}

	public CheckBoxPlus(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		addPadding(context, attrs);
	}

	private void addPadding(Context ctx, AttributeSet attrs) {
		final float scale = getResources().getDisplayMetrics().density;
		// Converts 10dp to pixels, rounded: at density 1.5, 10*1.5+0.5 = 15.5, truncated to 15.
		int dpAsPixels = (int) (10*scale + 0.5f);
		setPadding(getPaddingLeft() + dpAsPixels, getPaddingTop(), 
				getPaddingRight(), getPaddingBottom());
	}
}
