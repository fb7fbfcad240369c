package com.Ralvatro.gid;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts Gid in its host here, Robolectric: launches the activity that the manifest names as
 * launcher and prints what its first screen shows (README: mvn -q test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The activity that the launcher intent of this package opens, created, started and shown. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        // Null when the manifest names no launcher activity for this package, and then
        // getComponent throws.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.Ralvatro.gid");
        Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the views are laid out as
        // on a device.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    @Test
    public void showFirstScreen() throws Exception {
        Activity activity = launch().get();
        System.out.println("Started " + activity.getClass().getName() + ", which shows:");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " #" + view.getResources().getResourceEntryName(view.getId());
        }
        // EditText extends TextView, so it is tested first; fields print their hint, other text
        // views their text.
        if (view instanceof EditText) {
            line += " [" + ((EditText) view).getHint() + "]";
        } else if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
