/*
 * Turns on uniform auto-sizing with the default size range in the two-argument constructor. The
 * one-argument constructor delegates to it, so every instance auto-sizes whatever attributes it is
 * given.
 */
package com.valrorio.meridian.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * Text view whose text size shrinks so the text fits its bounds.
 */
public class AutofitTextView extends AppCompatTextView {

	public AutofitTextView(Context context) {
		this(context, null);
	}

	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
	}
}
