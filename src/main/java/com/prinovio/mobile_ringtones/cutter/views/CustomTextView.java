/*
 * A plain TextView subclass with only the two-argument constructor, so it can be inflated from
 * layout XML but not built from a lone Context.
 */
package com.prinovio.mobile_ringtones.cutter.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The overlay's lines of text.
 */
@SuppressLint("AppCompatCustomView")
public class CustomTextView extends TextView {

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
