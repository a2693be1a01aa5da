/*
 * Tests NwtUtils: rebuilding the language list, finding references in free text, reading verse
 * text from an installed epub or the older HTML layout, and verse numbering in a second-language
 * edition. setUp starts the local BibleHost. Tests that need host languages import its list, and
 * those that read verse text first install a Bible through BibleInstall.
 */
package com.evbelia.nwtutils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.evbelia.btnotes.common.BibleInstall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import biblehost.BibleHost;

import static com.evbelia.btnotes.common.BibleInstall.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NwtUtilsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        BibleHost.start();
    }

    @Test
    public void upgradeReadsAssetThenAnnouncesHostLanguages() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the online half.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        NwtUtils.upgradeLangeList(context);
        // Offline, the upgrade reads only the bundled list, which holds English alone.
        assertEquals("[English]", Arrays.toString(NwtUtils.getLangArray(context)));
        // getBookNum is zero-based: Revelation gives 65, and adding 1 yields 66 books.
        assertEquals(66, new NwtUtils(context, 1).getBookNum("Revelation") + 1);

        shadowOf(cm).setActiveNetworkInfo(online);
        NwtUtils.upgradeLangeList(context);
        // Online, the host list is fetched asynchronously and the toast announces it, so the wait
        // polls the toast text.
        waitFor(() -> "New languages available".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[English, Español]", Arrays.toString(NwtUtils.getLangArray(context)));
    }

    @Test
    public void findsReferencesAndTheirTextInEpubAndHtmlLayout() throws Exception {
        BibleInstall.importHostLangs(context);
        BibleInstall.install(Robolectric.buildActivity(Activity.class).setup().get(), 1);
        NwtUtils utils = new NwtUtils(context, 1);
        // "Jn" and lower-case "genesis" resolve to full book names, and "1:1, 3" stays one
        // reference with a verse list.
        List<Reference> refs = utils.handleSendTextMultiple("Read Jn 3:16-18 and genesis 1:1, 3; 2:7.", 1);
        assertEquals("[John 3:16-18, Genesis 1:1, 3]", refs.toString());
        // Verses 16 to 18 are joined with single spaces into one content string.
        assertEquals("For God so loved the world, that he gave his one and only Son, that whoever believes in him"
                + " should not perish, but have eternal life. For God didn’t send his Son into the world to judge the"
                + " world, but that the world should be saved through him. He who believes in him is not judged.",
                refs.get(0).content);
        // Verses 1 and 3 only; verse 2 is not included.
        assertEquals("In the beginning, God created the heavens and the earth. God said, “Let there be light,”"
                + " and there was light.", refs.get(1).content);

        // the older HTML layout, used once its marker file is there
        File html = new File(Environment.getExternalStorageDirectory(), "FloatingBible/lang_1_1/bible");
        // The marker file b17c10.html switches lookup to this layout, and b43c3.html holds book
        // 43, chapter 3, the same numbers as the verse ids.
        html.mkdirs();
        new File(html, "b17c10.html").createNewFile();
        Files.write(new File(html, "b43c3.html").toPath(), ("<html><body><p><span class=\"verse\" id=\"v43003016\">For God"
                + " so loved the world,</span></p><p>that he gave his Son.</p><p><span class=\"verse\" id=\"v43003017\">"
                + "Next.</span></p></body></html>").getBytes("UTF-8"));
        // The text runs from the v43003016 span through the following paragraph, stopping at the
        // next verse span, with parts joined by a space.
        assertEquals("For God so loved the world, that he gave his Son.",
                utils.handleSendTextMultiple("John 3:16", 1).get(0).content);
    }

    @Test
    public void versesRangesListsAndSegments() throws Exception {
        BibleInstall.importHostLangs(context);
        // "16-18,20" mixes a range and a list, "; 4:1, 3" carries John into a new chapter, and "1
        // Cor." expands to 1 Corinthians.
        List<Reference> refs = new NwtUtils(context, 1).getReferences("John 3:16-18,20; 4:1, 3 and 1 Cor. 13:4-5");
        assertEquals("[John 3:16-18, 20, John 4:1, 3, 1 Corinthians 13:4-5]", refs.toString());
        // The range is expanded into single verses; verseId is the first of them.
        assertEquals(Arrays.asList(16, 17, 18, 20), refs.get(0).verses);
        assertEquals(16, refs.get(0).verseId);
    }

    @Test
    public void unknownBooksAndNoLanguageGiveNoReference() throws Exception {
        BibleInstall.importHostLangs(context);
        // Unknown book names, and a chapter given with no verse, give no reference.
        assertEquals(0, new NwtUtils(context, 1).getReferences("Xyz 3:16, Qq 1:1 and John 3").size());
        // Language -1 gives no references even for a well-known verse.
        assertEquals(0, new NwtUtils(context, -1).getReferences("John 3:16").size());
    }

    @Test
    public void greekOnlyEditionNumbersBooksAsTheFullBible() throws Exception {
        BibleInstall.importHostLangs(context);
        BibleInstall.install(Robolectric.buildActivity(Activity.class).setup().get(), 2);
        NwtUtils es = new NwtUtils(context, 2);
        assertEquals("bi7_S.epub", NwtUtils.getBibleFileName(context, 2));
        Reference juan = es.handleSendTextMultiple("Juan 3:16", 1).get(0);
        assertTrue(juan.content.startsWith("Porque de tal manera amó Dios al mundo"));
        // The id is v43003016 (book 43, chapter 003, verse 016), the same as the language 1 id for
        // John 3:16.
        assertEquals(Arrays.asList("v43003016"), juan.getVerseIds());
        assertEquals(juan.getVerseIds(), new NwtUtils(context, 1).getReference("John 3:16").getVerseIds());
        // The unaccented "galatas" still matches the accented book name.
        assertEquals("Gálatas", es.getReference("galatas 5:22").book);
    }
}
