/*
 * Shows the message briefly as a toast over the given context.
 */
package com.Ralvatro.gid.utils;

import android.content.Context;
import android.widget.Toast;

public class UIUtils {
    public static void ShowToast(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
