/*
 * Checks how pictures join a paragraph through its editor dialog. The gallery and camera buttons
 * start picker and capture intents, and the test feeds their results back by hand. Saved Image
 * rows must point at files in the app's external pictures folder under BTNotes. It also checks
 * that the thumbnails load, that a tapped thumbnail starts the full-screen pager on that picture,
 * and that cancelled picks leave neither rows nor files. Each picture is a blank PNG of its own
 * width, so the tests tell pictures apart by decoding that width.
 */
package com.evbelia.btnotes.activities.note;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evbelia.btnotes.R;
import com.evbelia.btnotes.model.Image;
import com.evbelia.btnotes.model.Paragraf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParagrafImagesTest {

    /** FileProvider keeps the first test's folder for good; each test has its own. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static map, reached by reflection; clearing it before every test
        // makes FileProvider read its roots again against this test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * A blank image 40 pixels high in ARGB_8888, encoded as PNG; only the width differs between
     * the tests' pictures.
     */
    private static byte[] png(int width) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void write(File file, int width) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(png(width));
        out.close();
    }

    /** Lets the thumbnails load their files (they first try after a second). */
    private static void loadThumbnails() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void galleryAndCameraAddPicturesToTheParagraph() throws Exception {
        NoteScreen screen = new NoteScreen(-1, 0, "Text");
        NoteActivity activity = screen.activity();
        ParagrafDialog editor = screen.edit(0);
        // External files dir, then Pictures, then BTNotes: the folder both pictures are expected
        // to end up in.
        File folder = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "BTNotes");

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The shadow resolver will hand this 60-wide PNG to whatever opens the picked URI.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(60)));
        NoteScreen.click(editor, R.id.imgPickerGalery);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // No real picker runs: the result goes straight to the activity with the URI as its data.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        // The camera asks for its permission first, then writes its picture where the intent says.
        NoteScreen.click(editor, R.id.imgPicker);
        // Without the CAMERA permission the first click starts only the permission request; once
        // it is granted, the second click starts the capture.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        NoteScreen.click(editor, R.id.imgPicker);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A content URI; the test takes its last path segment as the file name in the pictures
        // folder and writes a 70-wide PNG there, as a camera would.
        assertEquals("content", output.getScheme());
        write(new File(folder, output.getLastPathSegment()), 70);
        // RESULT_OK with null data, since the picture has already been written to the EXTRA_OUTPUT
        // location.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // Both pictures lie in the app's pictures folder, the gallery's one copied there.
        Set<Integer> widths = new HashSet<>();
        // Images may come back in any order, so widths go into a set. Expecting {60, 70} means one
        // picture is the gallery stream's copy and the other the camera file.
        for (Image image : Image.getImages(screen.paragrafs().get(0))) {
            assertEquals(folder, new File(image.imageid).getParentFile());
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes only the header, which fills outWidth without reading the pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.imageid, options);
            widths.add(options.outWidth);
        }
        assertEquals(new HashSet<>(asList(60, 70)), widths);

        // Every thumbnail is expected at full alpha once the load delay has passed: first in the
        // editor, then after OK in the paragraph's row.
        loadThumbnails();
        assertEquals(asList(1f, 1f), alphas((LinearLayout) editor.findViewById(R.id.imgContainer)));
        NoteScreen.click(editor, R.id.buttonOk);
        loadThumbnails();
        assertEquals(asList(1f, 1f), alphas((LinearLayout) screen.row(0).findViewById(R.id.imgContainer)));
    }

    @Test
    public void aThumbnailOpensThePicturesFullScreenAtItself() throws Exception {
        NoteScreen screen = new NoteScreen(-1, 0, "Text");
        Paragraf paragraf = screen.paragrafs().get(0);
        // Three files 50, 51 and 52 pixels wide, saved as the paragraph's images in that order.
        for (int width : new int[]{50, 51, 52}) {
            File file = new File(screen.activity().getFilesDir(), "p" + width + ".png");
            write(file, width);
            new Image(file.getPath(), paragraf).save();
        }
        screen.tap(0);
        loadThumbnails();
        ((LinearLayout) screen.row(0).findViewById(R.id.imgContainer)).getChildAt(1).performClick();

        // Child 1 of the row's thumbnails was clicked, so the pager should open on the 51-wide
        // picture.
        Intent shown = shadowOf(screen.activity()).getNextStartedActivity();
        // Robolectric only records the started intent, so the test builds FullScreenViewActivity
        // from it to see what it shows.
        ViewPager pager = (ViewPager) Robolectric.buildActivity(FullScreenViewActivity.class, shown).setup().get().findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(51, shownWidth(pager));
        // setCurrentItem without smooth scroll jumps straight there; idling then lets the pager
        // lay out the new page before its width is read.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(52, shownWidth(pager));
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, shownWidth(pager));
    }

    @Test
    public void aCancelledPickAddsNothing() {
        NoteScreen screen = new NoteScreen(-1, 0, "Text");
        NoteActivity activity = screen.activity();
        // Granted up front so the camera button starts its capture intent at once rather than a
        // permission request.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        ParagrafDialog editor = screen.edit(0);
        // Camera first, then gallery; each started intent is answered with RESULT_CANCELED and no
        // data.
        for (int button : new int[]{R.id.imgPicker, R.id.imgPickerGalery}) {
            NoteScreen.click(editor, button);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        }
        // Neither cancelled result may add an Image row.
        assertEquals(0, Image.getImages(screen.paragrafs().get(0)).size());
        // the camera's empty file goes too
        assertEquals(0, new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "BTNotes").list().length);
    }

    /**
     * Alpha of each child in order, boxed as Float so the list compares equal to asList(1f, 1f).
     */
    private static List<Float> alphas(LinearLayout thumbnails) {
        Float[] alphas = new Float[thumbnails.getChildCount()];
        for (int i = 0; i < alphas.length; i++) alphas[i] = thumbnails.getChildAt(i).getAlpha();
        return asList(alphas);
    }

    /** Width of the picture on the page in view. */
    private static int shownWidth(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge equals the pager's scroll offset is the one in view; for
            // example, with 100-pixel pages, page 2 sits at left 200 when scrollX is 200. If no
            // page matches, the result is -1.
            if (page.getLeft() == pager.getScrollX()) {
                return ((BitmapDrawable) ((ImageView) page).getDrawable()).getBitmap().getWidth();
            }
        }
        return -1;
    }
}
