/*
 * Edits one paragraf's rich-text HTML in a modal dialog, together with its attached photos and a
 * live list of references found in the text. The constructor loads the stored HTML and saved
 * images, and wires the buttons and editor listeners. Each edit schedules a delayed checkContent,
 * which rewrites the paragraf's Verse rows and refills the reference list. Saving mutates the
 * shared Paragraf object, calls save(), then hands control to the ParagrafManager and dismisses.
 * Photos come back through onPictureResult from a PicPicker stored on the host activity; they are
 * saved as Image rows and shown as thumbnails.
 */
package com.evbelia.btnotes.activities.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.activeandroid.query.Delete;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.common.Utils;
import com.evbelia.btnotes.common.picpicker.PicPicker;
import com.evbelia.btnotes.common.picpicker.PicResultListener;
import com.evbelia.btnotes.common.views.SquareImageView;
import com.evbelia.btnotes.common.views.calendarstock.ColorPickerDialog;
import com.evbelia.btnotes.common.views.calendarstock.ColorPickerSwatch;
import com.evbelia.btnotes.model.Image;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.Verse;
import com.evbelia.nwtutils.NwtUtils;
import com.evbelia.nwtutils.Reference;
import com.fiberlink.maas360.android.richtexteditor.RichEditText;
import com.fiberlink.maas360.android.richtexteditor.RichTextActions;
import com.fiberlink.maas360.android.richtexteditor.RichWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implementing ParagraDialogInterface exposes the editor's HTML through getDialogData and
 * setEditText. Implementing PicResultListener lets the PicPicker built in the image click handlers
 * report the chosen picture back to onPictureResult.
 */
public class ParagrafDialog extends Dialog implements ParagraDialogInterface, PicResultListener {
    private final ClipboardManager myClipboard;
    private final Context context;
    private final RichEditText editText;
    /**
     * Receives control after the paragraf is saved; which of saveCurrent, saveCurrentAndNext or
     * saveCurrentAndNextRight is called depends on the button or key used.
     */
    private final ParagrafManager manager;
    /**
     * Starts with an empty list and is refilled only through updateReferencesFound.
     */
    private final ReferencesArrayAdapter adapter;
    /**
     * Its text, created and color fields are changed in place, and save() writes them to the
     * database.
     */
    private final Paragraf paragraf;
    /**
     * Visible only while the reference list has at least one entry.
     */
    private final View dropshadow;
    private final LinearLayout imgContainer;
    private final LinearLayout formatToolbar;
    private NwtUtils utils;
    /**
     * Holds the pending delayed scan so that the next edit can cancel it before posting a new one.
     */
    private Runnable myRunnable;

    public ParagrafDialog(final Context context, Paragraf paragraf, final ParagrafManager manager) {
        super(context);
        this.context = context;
        this.manager = manager;
        // Read from a static field of NoteActivity, so that field must be set before the dialog is
        // built; checkContent and the "wol" action both depend on it.
        this.utils = NoteActivity.utils;
        this.paragraf = paragraf;
        final View v = LayoutInflater.from(context).inflate(R.layout.edit_paraf_dialog, null, false);

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog resizes when the keyboard appears, so the toolbar and buttons stay on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(v);
        // With both cancel paths off, the dialog closes only through its buttons or the keys
        // handled in onKeyUp.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        this.myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        this.imgContainer = (LinearLayout) v.findViewById(R.id.imgContainer);


        editText = (RichEditText) v.findViewById(R.id.editText);
        RichTextActions richTextActions = (RichTextActions) findViewById(R.id.rich_text_actions);
        editText.setRichTextActionsView(richTextActions);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is turned on only for debuggable builds, and only on KitKat
            // or later where the call exists.
            if (0 != (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        SharedPreferences settings = context.getSharedPreferences("BTNOTES", Context.MODE_PRIVATE);
        // The preference is a float with a default of 16 and is passed on as a CSS pixel string,
        // so 16 becomes "16.0px".
        this.editText.setBaseFontSize(settings.getFloat("editTextSize", 16) + "px");
        formatToolbar = (LinearLayout) findViewById(R.id.format_toolbar);
        // If loading the stored HTML throws, it is retried once with trailing whitespace trimmed.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                editText.setHtml(paragraf.text);
            } else {
                editText.setHtml(paragraf.text);
            }
        } catch (Exception e) {
            editText.setHtml(Utils.trimTrailingWhitespace(paragraf.text).toString());
        }
        // Images already saved for this paragraf are shown again as thumbnails, in the order
        // getImages returns them, which fixes the positions passed to the full-screen viewer.
        List<Image> images = Image.getImages(paragraf);
        if (images.size() > 0) {
            restoreImages(images);
        }

        findViewById(R.id.imgPicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera opens only when the permission check passes; otherwise the click does
                // nothing. Both handlers require the context to be a BaseNoteActivity.
                if (((BaseNoteActivity) context).isCameraPermissionGranted()) {
                    ((BaseNoteActivity) context).picPicker = new PicPicker((Activity) context, ParagrafDialog.this);
                    ((BaseNoteActivity) context).picPicker.camera();
                }
            }
        });
        findViewById(R.id.imgPickerGalery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseNoteActivity) context).picPicker = new PicPicker((Activity) context, ParagrafDialog.this);
                ((BaseNoteActivity) context).picPicker.gallery();
            }
        });
        // The editor reports a selected text together with a function name. "dict" starts a
        // dictionary search intent; "wol" opens a URL, but only when a language is set. Any other
        // name is ignored.
        editText.addTextAnalyserListener(new RichWebView.TextAnalyseListener() {
            @Override
            public void onTextAnalyse(String funct, final String text) {
                if (funct.equals("dict")) {
                    final Intent intent = new Intent(SEARCH_ACTION);
                    intent.putExtra(EXTRA_QUERY, text);
                    intent.putExtra(EXTRA_DICID, 1);

                    PackageManager packageManager = context.getPackageManager();

                    // A null result means no installed app handles the action, and startActivity
                    // would throw, so a message is shown instead.
                    if (intent.resolveActivity(packageManager) != null) {
                        context.startActivity(intent);
                    } else {
                        new AlertDialog.Builder(context)
                                .setMessage("Please install a colordict compatible dictionary")
                                .create().show();
                    }
                } else if (funct.equals("wol") && utils.getCurrentLang() != -1) {
                    ((BaseNoteActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Uri.encode escapes the selected text, so "John 3:16" is appended as
                            // "John%203%3A16".
                            final String url = utils.getWolUrl(getContext()) + Uri.encode(text);
                            final Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            getContext().startActivity(i);
                        }
                    });


                }

            }
        });

        dropshadow = findViewById(R.id.drop_shadow);


        ListView listView = (ListView) findViewById(R.id.search_result_list);
        // The adapter starts empty and is filled by the first checkContent.
        adapter = new ReferencesArrayAdapter(getContext(), paragraf.talk, new ArrayList<Reference>());
        adapter.setBibleTextSize(settings.getFloat("bibleTextSize", 16));
        listView.setAdapter(adapter);


        final ImageView tag = (ImageView) findViewById(R.id.color);

        final ImageView ok = (ImageView) findViewById(R.id.buttonOk);
        final ImageView cancel = (ImageView) findViewById(R.id.buttonCancel);
        final ImageView next = (ImageView) findViewById(R.id.next);
        final ImageView nextRight = (ImageView) findViewById(R.id.nextRight);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reopening and pressing OK without changes leaves created as it was, because the
                // cleaned HTML is compared with the text from before editing.
                String oldText = paragraf.text;
                // The HTML is run through cleanText before it is stored.
                String html = cleanText(editText.getHtml());
                paragraf.text = html;
                if (paragraf.text != null && !html.equals(oldText)) {

                    paragraf.created = new Date();
                }
                paragraf.save();
                manager.saveCurrent();
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike OK, this stores the editor HTML without cleanText and leaves created
                // unchanged, then hands over to manager.saveCurrentAndNext.
                paragraf.text = editText.getHtml();
                paragraf.save();
                manager.saveCurrentAndNext();
                dismiss();
            }
        });
        nextRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the handler above, but hands over to manager.saveCurrentAndNextRight.
                paragraf.text = editText.getHtml();
                paragraf.save();
                manager.saveCurrentAndNextRight();
                dismiss();
            }
        });
        tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });

        // Re-scan the text for references one second after the last change
        editText.addChangeListener(new RichEditText.ChangeListener() {
            @Override
            public void onChange() {
                // The callback is removed from editText because that is the view it was posted to.
                // For example, changes at 0, 400 and 900 ms produce a single scan at 1900 ms.
                if (myRunnable != null) {
                    editText.removeCallbacks(myRunnable);
                }
                myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        checkContent();
                    }
                };
                editText.postDelayed(myRunnable, 1000);
            }
        });


        // An initial scan fills the reference list when the dialog opens; null or empty text skips
        // it.
        if (paragraf.text != null && paragraf.text.length() > 0) {
            checkContent();
        }
    }

    @Override
    public void show() {
        super.show();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is forced open after super.show(), and dismiss hides it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void dismiss() {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden before super.dismiss(), while the editor's window token is still
        // valid.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        super.dismiss();
    }

    /**
     * Strips markup the editor adds, and the order matters: div boundaries become line breaks
     * before closing divs are deleted. For example, "<div dir="ltr">a</div><div>b</div>" becomes
     * "a<br/><div>b". Trailing br tags in list items, empty paragraphs and the editor's state span
     * are also removed.
     */
    private String cleanText(String html) {
        String result;
        result = html.replace("</div><div", "</div><br/><div");
        result = result.replace("<div dir=\"ltr\">", "");
        result = result.replace("</div>", "");
        result = result.replace("<br></li>", "</li>");
        result = result.replace("<p></p>", "");
        result = result.replace("<p dir=\"ltr\"></p>", "");
        result = result.replace("<span id=\"CFMaaS360ARState\"></span>", "");
        return result;
    }

    private void restoreImages(List<Image> images) {
        for (Image img : images
                ) {
            addImage(img.imageid);
        }
    }

    /**
     * Adds a 500 by 500 placeholder at 60% opacity right away. The real bitmap is decoded from the
     * file path one second later, with a retry every second until the file's bounds can be read.
     */
    private void addImage(final String imageid) {
        final SquareImageView image = new SquareImageView(getContext());
        image.setImageResource(R.drawable.ic_add_a_photo_black_48dp);
        image.setAlpha(0.6f);
        image.setAdjustViewBounds(true);

        imgContainer.addView(image);

        // The child count after this view is added, so the first thumbnail gets 1; the value is
        // sent to the full-screen viewer as "position".
        final int position = imgContainer.getChildCount();
        ((LinearLayout.LayoutParams) image.getLayoutParams()).leftMargin = 5;
        ((LinearLayout.LayoutParams) image.getLayoutParams()).rightMargin = 5;
        ((LinearLayout.LayoutParams) image.getLayoutParams()).height = 500;
        ((LinearLayout.LayoutParams) image.getLayoutParams()).width = 500;
        final Runnable getImageRun = new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // Reading only the bounds gets the photo size without allocating pixels.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageid, bmOptions);
                if (bmOptions.outWidth == 0) {
                    // File not readable yet, try again later
                    image.postDelayed(this, 1000);
                } else {
                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;

                    // Integer division targets about 500 pixels of width: a 4000-pixel photo gives
                    // 8 and decodes to 500 wide. Photos under 500 pixels give 0, which the decoder
                    // treats like 1. Non-power-of-two factors are rounded down, so 3000 gives 6,
                    // decoded as 4, or 750 wide.
                    int scaleFactor = photoW / 500;

                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    Log.d("PHOTO", "photoW : " + photoW + " photoH : " + photoH);
                    Log.d("PHOTO", "scaleFactor : " + scaleFactor);
                    bmOptions.inPurgeable = true;
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    image.setAlpha(1f);
                    image.setImageBitmap(BitmapFactory.decodeFile(imageid, bmOptions));
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A tap opens FullScreenViewActivity with this thumbnail's position
                            // and the paragraf id.
                            Intent i = new Intent(context, FullScreenViewActivity.class);
                            i.putExtra("position", position);
                            i.putExtra("paragraf_id", paragraf.getId());
                            context.startActivity(i);
                        }
                    });
                }
            }
        };


        image.postDelayed(getImageRun, 1000);
    }

    /**
     * Runs only when a language is set. It converts the HTML to plain text, finds references,
     * deletes every Verse row of this paragraf, then inserts one row per verse id. Because the old
     * rows are gone first, the getVerses check only stops a verse id that appears in several
     * references from being stored twice.
     */
    private void checkContent() {
        if (utils.getCurrentLang() != -1) {
            List<Reference> refs = utils.handleSendTextMultiple(HtmlCompat.fromHtml(editText.getHtml()).toString(), editText.getResources().getInteger(R.integer.data_version));

            new Delete().from(Verse.class).where("paragraf = ?", paragraf.getId()).execute();
            for (Reference ref : refs) {
                for (String verseId : ref.getVerseIds()
                        ) {
                    List<Verse> verseList = Verse.getVerses(verseId, paragraf);
                    if (verseList == null || verseList.size() == 0) {
                        Verse v = new Verse(verseId, paragraf, ref.toString());
                        v.save();
                    }
                }
            }

            updateReferencesFound(refs);
        }
    }

    private void detectWolRef() {
    }

    /**
     * Replaces the list contents rather than appending, and toggles the drop shadow with the
     * result count.
     */
    public void updateReferencesFound(List<Reference> refs) {
        adapter.clear();
        adapter.addAll(refs);
        if (refs.size() > 0) dropshadow.setVisibility(View.VISIBLE);
        else dropshadow.setVisibility(View.GONE);
    }

    public void showPopup(View v) {
        // paragraf.color must hold a decimal integer string, because it is parsed to preselect the
        // current color; otherwise parseInt throws. Tablets get the large picker size.
        int[] mColor = com.evbelia.btnotes.common.views.calendarstock.Utils.ColorUtils.colorChoice(getContext());
        ColorPickerDialog colorcalendar = ColorPickerDialog.newInstance(
                R.string.color_picker_default_title,
                mColor,
                Integer.parseInt(paragraf.color),
                4,
                com.evbelia.btnotes.common.views.calendarstock.Utils.isTablet(getContext()) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL);


        colorcalendar.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {

                // Only the in-memory field changes here; it reaches the database at the next
                // paragraf.save() call.
                paragraf.color = String.valueOf(color);
            }

        });
        colorcalendar.show(((NoteActivity) context).getFragmentManager(), "cal");
    }

    @Override
    public String getDialogData() {
        // Returns the editor's raw HTML, without cleanText.
        return editText.getHtml();
    }

    @Override
    public void setEditText(String editText) {
        try {
            // The argument is parsed as HTML and flattened to plain text before it is loaded, so
            // its markup is not kept. If that throws, the raw string is trimmed and loaded as
            // given.
            this.editText.setHtml(Utils.trimTrailingWhitespace(HtmlCompat.fromHtml(editText)).toString());
        } catch (Exception e) {
            this.editText.setHtml(Utils.trimTrailingWhitespace(editText).toString());
        }

    }

    /**
     * Creates a new JPEG file in a BTNotes folder under the app's external pictures directory. The
     * name carries a timestamp to the second, and createTempFile adds a unique part so calls
     * within the same second do not collide. An IOException here makes onPictureResult drop the
     * picture.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);
        File appPicturesDir = new File(storageDir, "BTNotes");
        if (appPicturesDir.exists() == false) {
            appPicturesDir.mkdir();
        }
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                appPicturesDir   /* directory */
        );

        return image;
    }

    @Override
    public void onPictureResult(Uri uri) {
        Log.d("PicPicker", "onPictureResult: ");
        if (uri != null) {
            // Content URIs are copied into an app-owned file and replaced by that file's URI,
            // while file URIs are used as they are. If copying fails, no image is stored.
            if ("content".equals(uri.getScheme())) {
                InputStream inputStream = null;
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                    File out = createImageFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(out);
                    copyStream(inputStream, fileOutputStream);
                    fileOutputStream.close();
                    inputStream.close();
                    uri = Uri.fromFile(out);
                } catch (IOException ignored) {
                    return;
                }
            }
            // The file path from the URI is stored as the image id, and addImage later decodes
            // from that same path.
            Image img = new Image(uri.getPath(), paragraf);
            img.save();
            addImage(img.imageid);

        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * does that.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Reads the whole stream into memory and returns it as one array; an empty stream gives a
     * zero-length array. The stream is left open.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        boolean handled = true;
        switch(keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                if (event.isCtrlPressed()) {
                    String oldText = paragraf.text;
                    String html = cleanText(editText.getHtml());
                    paragraf.text = html;
                    if (paragraf.text != null && !html.equals(oldText)) {

                        paragraf.created = new Date();
                    }
                    paragraf.save();

                    if(event.isShiftPressed())
                        manager.saveCurrentAndNextRight();
                    else
                        manager.saveCurrentAndNext();
                    dismiss();
                    handled = true;
                } else {
                    handled = super.onKeyUp(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_ESCAPE:
            // Escape and Back close without saving and count as handled.
            case KeyEvent.KEYCODE_BACK:
                dismiss();
                break;
            // Every other key goes to the default Dialog handling.
            default:
                handled = super.onKeyUp(keyCode, event);
        }
        return handled;
    }


    /**
     * Action and extra keys for the dictionary search intent built in the text-analysis listener.
     */
    public static final String SEARCH_ACTION = "colordict.intent.action.SEARCH";
    public static final String EXTRA_QUERY = "EXTRA_QUERY";
    public static final String EXTRA_DICID = "dicID";


}
