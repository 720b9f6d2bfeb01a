/*
 * Adds nothing to AppCompatTextView: its three constructors pass their arguments straight to the
 * superclass, so it behaves as a plain text view that layouts can name.
 */
package com.velvinex.tongchengservice.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * The text view of the order page's fields.
 */
public class LoaderTextView extends AppCompatTextView {

    public LoaderTextView(Context context) {
        super(context);
    }

    public LoaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoaderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
