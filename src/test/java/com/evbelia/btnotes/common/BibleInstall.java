package com.evbelia.btnotes.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.evbelia.nwtutils.LanguageXml;

import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.concurrent.Callable;

import biblehost.BibleHost;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the Bible host's language list, and a language installed as the app does it. */
public class BibleInstall {

    public static void importHostLangs(Context context) throws Exception {
        BibleHost.start();
        LanguageXml.importFile(new URL("http://www.langhost.example/FloatingBible/langs.xml").openStream(), context);
    }

    /** BibleDownload for lang with its dialog confirmed, until afterDownload. */
    public static void install(Activity activity, int lang) throws Exception {
        final boolean[] done = {false};
        new BibleDownload(activity) {
            @Override
            public void afterDownload() {
                done[0] = true;
            }
        }.startDownload(lang);
        confirm();
        waitFor(() -> done[0]);
    }

    public static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!condition.call() && System.currentTimeMillis() < end);
        assertTrue(condition.call());
    }
}
