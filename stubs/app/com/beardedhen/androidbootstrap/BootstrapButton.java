/*
 * Stand-in for Android Bootstrap's BootstrapButton, which no registry here serves: a plain Button,
 * so that the layouts and the casts in the app work unchanged.
 */
package com.beardedhen.androidbootstrap;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class BootstrapButton extends Button {
    public BootstrapButton(Context context) {
        super(context);
    }

    public BootstrapButton(Context context, AttributeSet attrs) {
        // Bootstrap attributes go unread here; the library's button styles itself from them.
        super(context, attrs);
    }
}
