/*
 * Draws exactly as ImageView does; the AttributeSet constructor lets layout XML inflate it.
 */
package com.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The header's avatar.
 */
public class RoundedImageView extends ImageView {
    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
