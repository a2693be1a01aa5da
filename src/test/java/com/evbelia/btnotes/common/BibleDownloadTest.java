/*
 * Robolectric tests that drive the language dialog the way the note screen wires it: onAddLang
 * starts a BibleDownload and onRemoveLang deletes the unpacked Bible folder. setUp builds a
 * resumed activity and imports the host language list, which supplies the "Español" row. Each test
 * clicks a row and confirms the alert with confirm(). waitFor then runs the main looper until
 * afterDownload sets the downloaded flag or a toast appears. The bible field is the folder both
 * the install check and the removal look at.
 */
package com.evbelia.btnotes.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.evbelia.btnotes.R;
import com.evbelia.nwtutils.LanguageDialog;
import com.evbelia.nwtutils.NwtUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static com.evbelia.btnotes.common.BibleInstall.confirm;
import static com.evbelia.btnotes.common.BibleInstall.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BibleDownloadTest {
    private Activity activity;
    /**
     * The epub name without ".epub" under FloatingBible; onRemoveLang builds the same path from
     * getBibleFileName, so adding and removing agree on it.
     */
    private final File bible = new File(Environment.getExternalStorageDirectory(), "FloatingBible/bi7_S");
    /**
     * Set only by afterDownload. JUnit makes a new instance per test, so it starts false, and the
     * failure and offline tests assert that it stays false.
     */
    private boolean downloaded;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BibleInstall.importHostLangs(activity);
    }

    /** The dialog as the note screen runs it: add = BibleDownload, remove = delete its data. */
    private ListView showLanguages() throws Exception {
        // NwtUtils caches the installed languages for the process; a new start reads them again
        Field cache = NwtUtils.class.getDeclaredField("availableLangs");
        // The field is looked up as declared, so access must be opened before it can be written;
        // the first null in set is the receiver of a static field.
        cache.setAccessible(true);
        cache.set(null, null);
        LanguageDialog dialog = new LanguageDialog(activity) {
            @Override
            protected void onAddLang(int newLang) {
                new BibleDownload(activity) {
                    @Override
                    public void afterDownload() {
                        downloaded = true;
                    }
                }.startDownload(newLang);
            }

            @Override
            protected void onRemoveLang(int oldLang) {
                // For example, "bi7_S.epub" becomes FloatingBible/bi7_S, the same folder as the
                // bible field.
                NwtUtils.deleteRecursive(new File(Environment.getExternalStorageDirectory(),
                        "FloatingBible/" + NwtUtils.getBibleFileName(activity, oldLang).replace(".epub", "")));
            }
        };
        dialog.show();
        return (ListView) dialog.findViewById(R.id.list);
    }

    /**
     * Asks the adapter for a fresh row view (no convertView) and returns one child of it; clicking
     * that child runs whatever listeners getView attached.
     */
    private View row(ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void addingALanguageDownloadsAndUnpacksItsBible() throws Exception {
        ListView list = showLanguages();
        assertEquals("Español", list.getAdapter().getItem(1));
        // No delete button before the install, since nothing is installed for this row yet.
        assertEquals(View.GONE, row(list, 1, R.id.delete).getVisibility());
        row(list, 1, R.id.text).performClick();
        confirm();
        // The download and unpack run off the main thread, so the flag is only polled here, not
        // checked once.
        waitFor(() -> downloaded);
        // The latest dialog shown during the download must be closed once afterDownload has run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(new File(bible, "OEBPS/b43-split3.xhtml").isFile());
        // The unpacked OEBPS file is present while the downloaded epub next to it is gone, so the
        // archive is removed after unpacking.
        assertFalse(new File(bible.getParent(), "bi7_S.epub").exists());
        assertTrue(NwtUtils.checkInstallation(activity, 2, 1));

        // A new dialog, with the cache cleared again, so rows reflect the installation that just
        // finished.
        list = showLanguages();
        assertEquals(View.GONE, row(list, 0, R.id.delete).getVisibility());
        // The click goes through onRemoveLang, which deletes the whole unpacked folder.
        row(list, 1, R.id.delete).performClick();
        assertFalse(bible.exists());
    }

    @Test
    public void aFailedDownloadOrUnpackSaysSoAndInstallsNothing() throws Exception {
        // a file in the way of the download's folder, then of the unpacked Bible's folder
        for (File blocker : new File[]{bible.getParentFile(), bible}) {
            // In the first pass this makes external storage and puts a file named FloatingBible
            // there; in the second it makes the folder FloatingBible (freed by the first pass's
            // delete) and puts a file named bi7_S in it.
            blocker.getParentFile().mkdirs();
            blocker.createNewFile();
            // Cleared so the wait below cannot be satisfied by a toast from the previous pass.
            ShadowToast.reset();
            row(showLanguages(), 1, R.id.text).performClick();
            confirm();
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(activity.getString(R.string.downloading_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(downloaded);
            // Removing the blocker lets the next pass create FloatingBible as a folder and keeps
            // later tests unaffected.
            blocker.delete();
        }
    }

    @Test
    public void offlineOnlyAsksForAConnection() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the click shows only the connection alert, so no confirm() or
        // waitFor is needed.
        shadowOf(cm).setActiveNetworkInfo(null);
        row(showLanguages(), 1, R.id.text).performClick();
        assertEquals(activity.getString(R.string.need_internet_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(downloaded);
    }
}
