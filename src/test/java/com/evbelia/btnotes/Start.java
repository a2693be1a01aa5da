/*
 * A Robolectric test that walks the launched activity's view tree and prints every visible view
 * that shows text or a content description. It opens the floating action menu first so its buttons
 * are on screen. The main looper is idled after setup and again after opening, so posted work has
 * run before anything is printed.
 */
package com.evbelia.btnotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biblehost.BibleHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app's launcher activity as the launcher would and prints what the
 * screen shows (README: mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        BibleHost.start();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the launch intent, so the test follows the manifest's launcher
        // without naming it; setup() drives create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the folders page's + button, tapped to show its new-talk and new-folder buttons
        ((FloatingActionMenu) activity.findViewById(R.id.fabMenu)).open(false);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) System.out.println(indent + view.getClass().getSimpleName() + ": " + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), text != null && text.length() > 0 ? indent + "  " : indent);
    }
}
