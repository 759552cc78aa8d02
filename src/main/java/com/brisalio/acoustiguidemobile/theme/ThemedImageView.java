/*
 * An ImageView subclass with the code and XML-inflation constructors that adds no behaviour of its
 * own.
 */
package com.brisalio.acoustiguidemobile.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ThemedImageView extends ImageView {
    public ThemedImageView(Context context) {
        super(context);
    }

    public ThemedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
