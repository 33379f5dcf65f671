/*
 * Draws as a plain ImageView; having only the Context constructor, it is made in code, not
 * inflated.
 */
package com.app.ui;

import android.content.Context;
import android.widget.ImageView;

/**
 * An emoticon cell's image.
 */
public class CenteredImageView extends ImageView {
    public CenteredImageView(Context context) {
        super(context);
    }
}
