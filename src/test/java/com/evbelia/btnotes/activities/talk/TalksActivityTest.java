/*
 * Tests the launcher screen's two pages through its UI. The folders page covers browsing, the
 * breadcrumb, locked folders, folder and talk menus, moves, exports and new items; the tags page
 * lists talks by the tags picked. Each test saves Folder, Talk, Tag and TagParagraf rows, calls
 * start() for the page it needs, then clicks cards, popup menus and dialog buttons and reads back
 * titles and database rows. Exports, imports and backups go through files in external storage,
 * which the tests write or read directly. The helpers idle the main looper before reading views,
 * and most take the latest dialog or popup as the one just opened.
 */
package com.evbelia.btnotes.activities.talk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.activities.note.MindMapActivity;
import com.evbelia.btnotes.activities.note.NoteActivity;
import com.evbelia.btnotes.activities.search.SearchResultActivity;
import com.evbelia.btnotes.common.XmlExporter;
import com.evbelia.btnotes.model.Folder;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Tag;
import com.evbelia.btnotes.model.TagParagraf;
import com.evbelia.btnotes.model.Talk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TalksActivityTest {
    /**
     * Set by start(); the menu and assertOpened helpers act on it.
     */
    private TalksActivity activity;

    @Test
    public void foldersPageBrowsesFoldersBreadcrumbAndLockedFolder() throws Exception {
        Folder alpha = folder("Alpha", null, null);
        folder("Inner", alpha, null);
        talk("Inside", alpha);
        Folder locked = folder("Locked", null, "pw");
        talk("Secret", locked);
        talk("Zeal", null);
        RecyclerView list = start(0);
        // Top level only, since Inner and Inside lie in Alpha and Secret in Locked; titles come in
        // alphabetical order throughout these tests.
        assertEquals(Arrays.asList("Alpha", "Locked", "Zeal"), titles(list));

        card(list, "Alpha").performClick();
        idle();
        assertEquals(Arrays.asList("Inner", "Inside"), titles(list));
        ViewGroup breadcrumb = (ViewGroup) activity.findViewById(R.id.breadcrumb);
        // Child 2 of the breadcrumb shows the open folder's name; clicking child 0 brings back the
        // top level.
        assertEquals("Alpha", ((TextView) breadcrumb.getChildAt(2)).getText().toString());
        breadcrumb.getChildAt(0).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "Locked", "Zeal"), titles(list));

        // A locked folder asks for its password before opening; the right one shows its contents.
        card(list, "Locked").performClick();
        type("pw");
        ok();
        assertEquals(Arrays.asList("Secret"), titles(list));

        // Saved while the list is showing, so only the refresh below can bring it in.
        talk("Late", locked);
        // The refresh listener is a private field of SwipeRefreshLayout; calling it through
        // reflection does what a pull-to-refresh would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.activity_main_swipe_refresh_layout))).onRefresh();
        idle();
        assertEquals(Arrays.asList("Late", "Secret"), titles(list));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysPut() {
        talk("Secret", folder("Locked", null, "pw"));
        RecyclerView list = start(0);
        card(list, "Locked").performClick();
        // The password check is case-sensitive: "PW" must fail against "pw".
        type("PW");
        ok();
        // The wrong-password alert is now the latest dialog, and the folder stays closed.
        assertEquals(activity.getString(R.string.wrong_password), shadowOf(dialog()).getTitle().toString());
        assertEquals(Arrays.asList("Locked"), titles(list));
    }

    @Test
    public void newFolderAndNewTalkGoIntoTheOpenFolder() {
        Folder alpha = folder("Alpha", null, null);
        RecyclerView list = start(0);
        card(list, "Alpha").performClick();
        idle();
        // The new-folder dialog has a single field, the name.
        activity.findViewById(R.id.fabFolder).performClick();
        type("Sub");
        ok();
        assertEquals(Arrays.asList("Sub"), titles(list));
        // The new folder's parent is the folder that was open, Alpha.
        assertEquals(alpha, new Select().from(Folder.class).where("name = ?", "Sub").<Folder>executeSingle().parent);

        activity.findViewById(R.id.fabNote).performClick();
        // The new-talk dialog has two fields, title then speaker; an empty speaker is saved as
        // "Unknown".
        type("Hope", "");
        ok();
        Talk talk = new Select().from(Talk.class).executeSingle();
        assertEquals("Hope", talk.title);
        assertEquals("Unknown", talk.speaker);
        assertEquals(alpha, talk.folder);
        // A new talk starts with one empty paragraph and is opened on its note screen straight
        // away.
        assertEquals(1, talk.paragrafs().size());
        assertEquals("", talk.paragrafs().get(0).text);
        assertOpened(NoteActivity.class, talk);
    }

    @Test
    public void folderMenuRenamesSetsAndRemovesPasswordAndDeletes() {
        Folder alpha = folder("Alpha", null, null);
        talk("Deep", folder("Inner", alpha, null));
        folder("Beta", null, null);
        RecyclerView list = start(0);
        // Renaming keeps the id, and the list re-sorts so Gamma follows Beta.
        menu(card(list, "Alpha"), R.id.btn_modify);
        type("Gamma");
        ok();
        assertEquals(Arrays.asList("Beta", "Gamma"), titles(list));

        menu(card(list, "Gamma"), R.id.btn_password);
        type("pw");
        ok();
        assertEquals("pw", Folder.load(Folder.class, alpha.getId()).password);
        // Asking again on a folder that has a password: after the right one is given, the negative
        // button of the alert that follows removes it.
        menu(card(list, "Gamma"), R.id.btn_password);
        type("pw");
        ok();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(Folder.load(Folder.class, alpha.getId()).password);

        // Deleting takes the subtree along: Inner and its talk Deep go with Gamma, leaving only
        // Beta in the database.
        menu(card(list, "Gamma"), R.id.btn_delete);
        assertEquals(Arrays.asList("Beta"), titles(list));
        assertEquals(1, new Select().from(Folder.class).execute().size());
        assertEquals(0, new Select().from(Talk.class).execute().size());
    }

    @Test
    public void folderMenuMovesAndExportsAFolder() throws Exception {
        Folder alpha = folder("Alpha", null, null);
        Folder beta = folder("Beta", null, null);
        RecyclerView list = start(0);
        // Moving Beta into Alpha leaves Alpha alone at the top level.
        menu(card(list, "Beta"), R.id.btn_change_folder);
        pickFolder("Alpha");
        ok();
        assertEquals(alpha, Folder.load(Folder.class, beta.getId()).parent);
        assertEquals(Arrays.asList("Alpha"), titles(list));

        menu(card(list, "Alpha"), R.id.action_share);
        // button1 is the positive button of the confirm dialog; the export file is named after the
        // folder's id.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        File exportFile = new File(Environment.getExternalStorageDirectory(), "Folder_" + alpha.getId() + "_export.btnotes");
        assertTrue(read(exportFile).contains("Beta"));
        assertEquals(activity.getString(R.string.export_ok), ShadowToast.getTextOfLatestToast());

        // a folder standing in the file's place makes the export fail: the error shows, no crash
        exportFile.delete();
        exportFile.mkdir();
        menu(card(list, "Alpha"), R.id.action_share);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Only the start of the toast is checked, as the error text is followed by more.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.export_error)));
    }

    @Test
    public void aLockedFolderIsSharedOnlyWithItsPassword() throws Exception {
        Folder locked = folder("Locked", null, "pw");
        talk("Secret", locked);
        RecyclerView list = start(0);
        // Sharing a locked folder asks for its password first.
        menu(card(list, "Locked"), R.id.action_share);
        type("PW");
        ok();
        assertEquals(activity.getString(R.string.wrong_password), shadowOf(dialog()).getTitle().toString());
        // After a wrong password the error alert is still the latest dialog, so no confirm dialog
        // has opened.
        assertEquals(dialog(), ShadowDialog.getLatestDialog());

        menu(card(list, "Locked"), R.id.action_share);
        type("pw");
        ok();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(read(new File(Environment.getExternalStorageDirectory(), "Folder_" + locked.getId() + "_export.btnotes")).contains("Secret"));
    }

    @Test
    public void aFolderCannotMoveIntoItselfOrBelowIt() {
        Folder alpha = folder("Alpha", null, null);
        folder("Inner", alpha, null);
        RecyclerView list = start(0);
        // Alpha is moved onto itself, then onto its own child; picking Inner means tapping Alpha
        // and then Inner. Each move must be refused and Alpha must keep a null parent.
        for (String target : new String[]{"Alpha", "Inner"}) {
            menu(card(list, "Alpha"), R.id.btn_change_folder);
            pickFolder("Alpha");
            if (target.equals("Inner")) pickFolder("Inner");
            ok();
            assertEquals(activity.getString(R.string.impossible_move), shadowOf(dialog()).getMessage().toString());
            assertNull(Folder.load(Folder.class, alpha.getId()).parent);
        }
    }

    @Test
    public void aFolderMovesToTheTopLevelWhenNoFolderIsPicked() {
        Folder inner = folder("Inner", null, null);
        folder("Alpha", null, null);
        RecyclerView list = start(0);
        menu(card(list, "Inner"), R.id.btn_change_folder);
        // Inner first goes into Alpha.
        pickFolder("Alpha");
        ok();
        // Opens Alpha so that Inner's card is on screen.
        card(list, "Alpha").performClick();
        menu(card(list, "Inner"), R.id.btn_change_folder);
        // OK with nothing picked moves Inner to the top level, leaving it a null parent.
        ok();
        assertNull(Folder.load(Folder.class, inner.getId()).parent);
    }

    @Test
    public void talkMenuMovesOpensAsMapAndDeletes() {
        Folder alpha = folder("Alpha", null, null);
        Talk faith = talk("Faith", null);
        Talk hope = talk("Hope", null);
        RecyclerView list = start(0);
        menu(card(list, "Faith"), R.id.action_set_folder);
        pickFolder("Alpha");
        ok();
        // Faith now lies in Alpha, so the top level shows Alpha and Hope.
        assertEquals(alpha, Talk.load(Talk.class, faith.getId()).folder);
        assertEquals(Arrays.asList("Alpha", "Hope"), titles(list));

        menu(card(list, "Hope"), R.id.action_open_as_map);
        // Checked before the delete below, since assertOpened consumes the next started intent.
        assertOpened(MindMapActivity.class, hope);
        menu(card(list, "Hope"), R.id.action_delete);
        assertEquals(Arrays.asList("Alpha"), titles(list));
        assertNull(Talk.load(Talk.class, hope.getId()));
    }

    @Test
    public void tagsPageListsTheTaggedTalksAndOpensOne() {
        Tag love = new Tag("love");
        love.save();
        // tag() tags the talk through its first paragraph.
        tag(love, talk("Faith", null));
        Talk hope = talk("Hope", null);
        tag(love, hope);
        talk("Plain", null);
        RecyclerView list = start(1);
        // No tag is active yet, so the list is empty.
        assertEquals(0, titles(list).size());
        tagView("love").performClick();
        idle();
        assertEquals(Arrays.asList("Faith", "Hope"), titles(list));
        card(list, "Hope").performClick();
        assertOpened(NoteActivity.class, hope);
    }

    @Test
    public void tagsPageListsOnlyTalksCarryingEveryActiveTag() {
        Tag love = new Tag("love");
        love.save();
        Tag hope = new Tag("hope");
        hope.save();
        Talk both = talk("Both", null);
        tag(love, both);
        tag(hope, both);
        tag(love, talk("Love only", null));
        tag(hope, talk("Hope only", null));
        RecyclerView list = start(1);
        // Tags toggle. With both active only Both shows; tapping love again turns it off, leaving
        // hope's two talks.
        tagView("love").performClick();
        tagView("hope").performClick();
        idle();
        assertEquals(Arrays.asList("Both"), titles(list));
        tagView("love").performClick();
        idle();
        assertEquals(Arrays.asList("Both", "Hope only"), titles(list));
    }

    @Test
    public void talkMenuOnTheTagsPageCopiesAndExports() throws Exception {
        Tag love = new Tag("love");
        love.save();
        Talk faith = talk("Faith", null);
        tag(love, faith);
        RecyclerView list = start(1);
        tagView("love").performClick();
        idle();
        menu(card(list, "Faith"), R.id.action_copy);
        // A copy keeps the title, so there are now two Faith talks; the note screen started
        // carries the first Faith's id.
        assertEquals(2, new Select().from(Talk.class).where("title = ?", "Faith").execute().size());
        assertOpened(NoteActivity.class, faith);

        menu(card(list, "Faith"), R.id.action_share);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        File exportFile = new File(Environment.getExternalStorageDirectory(), "Talk_" + faith.getId() + "_export.btnotes");
        String exported = read(exportFile);
        // The file must hold both the title and the paragraph text.
        assertTrue(exported.contains("Faith") && exported.contains("text 0"));

        // a folder standing in the file's place makes the export fail: the error shows, no crash
        exportFile.delete();
        exportFile.mkdir();
        menu(card(list, "Faith"), R.id.action_share);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // As with the folder export, the failed write ends in an error toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.export_error)));
    }

    @Test
    public void optionsMenuSearchesAndImportsAFile() throws Exception {
        Folder alpha = folder("Alpha", null, null);
        talk("Faith", alpha);
        File file = new File(Environment.getExternalStorageDirectory(), "alpha.btnotes");
        FileWriter writer = new FileWriter(file);
        // The folder is exported and then deleted, so only the import below can bring it back.
        XmlExporter.exportFolder(writer, alpha);
        writer.close();
        alpha.delete();
        RecyclerView list = start(0);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("grace", true);
        // Submitting the search view's query starts SearchResultActivity with the text under
        // "query".
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("grace", search.getStringExtra("query"));

        FileWriter bad = new FileWriter(new File(Environment.getExternalStorageDirectory(), "bad.btnotes"));
        bad.write("not xml");
        bad.close();
        // Runs the import item as a tap would, then pickFile answers the chooser dialog.
        toolbar.getMenu().performIdentifierAction(R.id.action_import, 0);
        pickFile("bad.btnotes");
        // Content that is not XML ends in a toast beginning "Import failed: ".
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed: "));

        toolbar.getMenu().performIdentifierAction(R.id.action_import, 0);
        pickFile("alpha.btnotes");
        assertEquals(activity.getString(R.string.import_ok), ShadowToast.getTextOfLatestToast());
        // The import brings Alpha back at the top level.
        assertEquals(Arrays.asList("Alpha"), titles(list));
    }

    @Test
    public void optionsMenuBacksUpAndRestoresTheDatabase() throws Exception {
        talk("Faith", folder("Alpha", null, null));
        RecyclerView list = start(0);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_backup, 0);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // The backup is expected to be the only file in external storage.
        String[] backups = Environment.getExternalStorageDirectory().list();
        assertEquals(1, backups.length);
        assertTrue(backups[0].startsWith("Backup_"));

        // Folders are cleared, so the restore must bring Alpha back; the talk's title is checked
        // as well.
        new Delete().from(Folder.class).execute();
        toolbar.getMenu().performIdentifierAction(R.id.action_restore, 0);
        pickFile(backups[0]);
        assertEquals(Arrays.asList("Alpha"), titles(list));
        assertEquals("Faith", new Select().from(Talk.class).<Talk>executeSingle().title);
    }

    /** Starts the launcher screen and returns the list of page 0 (folders) or 1 (tags). */
    private RecyclerView start(int page) {
        activity = Robolectric.buildActivity(TalksActivity.class).setup().get();
        idle();
        // Page 0 is the TalkFolderListFragment, and page 1 is the first fragment that is not one.
        // If none fits, an AssertionError is thrown.
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if ((page == 0) == (f instanceof TalkFolderListFragment)) {
                return (RecyclerView) f.getView().findViewById(R.id.my_recycler_view);
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Titles of the cards currently laid out, in screen order; rows scrolled off screen are not
     * counted.
     */
    private static List<String> titles(RecyclerView list) {
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.talk_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Idles first so that a list changed by the last action has rebound its cards.
     */
    private static View card(RecyclerView list, String title) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (((TextView) card.findViewById(R.id.talk_title)).getText().toString().equals(title)) return card;
        }
        throw new AssertionError("no card " + title);
    }

    /** Opens the card's popup menu and taps the item. */
    private void menu(View card, int itemId) {
        card.findViewById(R.id.threedots).performClick();
        idle();
        // The latest popup's content view is taken to be the ListView of the menu, with each item
        // a MenuItem.
        ListView items = (ListView) shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the edit fields of the latest dialog. */
    private static void type(String... texts) {
        // A dialog with one field has the EditText as its view; otherwise its view is a group
        // whose first children are the fields, filled in order. More texts than fields throws.
        View view = shadowOf(dialog()).getView();
        if (view instanceof EditText) {
            ((EditText) view).setText(texts[0]);
        } else {
            for (int i = 0; i < texts.length; i++) ((EditText) ((ViewGroup) view).getChildAt(i)).setText(texts[i]);
        }
    }

    private static void ok() {
        // Clicks the positive button of the latest alert, then idles.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps a row of the folder chooser. */
    private static void pickFolder(String name) {
        ListView folders = (ListView) dialog().findViewById(R.id.folderList);
        for (int i = 0; i < folders.getAdapter().getCount(); i++) {
            // Null items are skipped; the row is picked by clicking a view built by the adapter,
            // not through an item click.
            Folder f = (Folder) folders.getAdapter().getItem(i);
            if (f != null && name.equals(f.name)) {
                folders.getAdapter().getView(i, null, folders).performClick();
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** Taps a file in the file chooser. */
    private static void pickFile(String name) {
        ListView files = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // Items are compared to the name with equals, so a file is found by its name alone.
            if (name.equals(files.getAdapter().getItem(i))) {
                files.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    private View tagView(String name) {
        ViewGroup flow = (ViewGroup) activity.findViewById(R.id.flow_layout);
        for (int i = 0; i < flow.getChildCount(); i++) {
            // Each child of the flow layout is taken to be a TextView showing one tag's name.
            if (((TextView) flow.getChildAt(i)).getText().toString().equals(name)) return flow.getChildAt(i);
        }
        throw new AssertionError("no tag " + name);
    }

    private void assertOpened(Class<?> screen, Talk talk) {
        // Takes the next started intent, so each call consumes one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(talk.getId().longValue(), intent.getLongExtra("TALK_ID", -1));
    }

    private static String read(File file) throws Exception {
        // Decoded as UTF-8.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static Folder folder(String name, Folder parent, String password) {
        Folder folder = new Folder(name, parent);
        // A null password leaves the folder unlocked.
        folder.password = password;
        folder.save();
        return folder;
    }

    private static Talk talk(String title, Folder folder) {
        Talk talk = new Talk();
        talk.title = title;
        talk.speaker = "Sam";
        talk.folder = folder;
        talk.save();
        // Every talk gets one paragraph, "text 0", which tag() tags and the talk export is
        // expected to contain.
        new Paragraf(0, 0, "text 0", talk).save();
        return talk;
    }

    private static void tag(Tag tag, Talk talk) {
        // Tags the talk through its first paragraph, which talk() always creates.
        new TagParagraf(tag, talk.paragrafs().get(0)).save();
    }
}
