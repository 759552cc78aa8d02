/*
 * A TextView subclass that only forwards the code and layout constructors, adding no behaviour.
 */
package com.brisalio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TristanTextView extends TextView {
    public TristanTextView(Context context) {
        super(context);
    }

    public TristanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
