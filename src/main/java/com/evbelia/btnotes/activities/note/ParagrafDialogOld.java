/*
 * Edits one paragraph's rich text, pictures and color in a dialog, and lists the Bible references
 * found in the text below the editor. The constructor loads paragraf.text as HTML into the
 * RichEditText, restores saved pictures and wires every toolbar button. Each text change schedules
 * checkContent one second after typing stops; it rewrites the paragraph's Verse rows and refills
 * the shared ReferencesArrayAdapter. The ok, next and nextRight buttons turn the editor content
 * into XHTML, save the paragraph, tell the ParagrafManager, then dismiss. Cancel only drops
 * unsaved text edits, because Image and Verse rows are written as soon as they occur.
 */
package com.evbelia.btnotes.activities.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import com.commonsware.cwac.richedit.ColorPicker;
import com.commonsware.cwac.richedit.ColorPickerOperation;
import com.commonsware.cwac.richedit.Effect;
import com.commonsware.cwac.richedit.RichEditText;
import com.commonsware.cwac.richtextutils.SpannedXhtmlGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Class that manage paragraph edit
 */
public class ParagrafDialogOld extends Dialog implements ParagraDialogInterface, PicResultListener, ColorPicker {

    /**
     * Instance of Paragraf on which this dialog is working on
     */
    private final Paragraf paragraf;
    /**
     * the Context
     */
    private final Context context;
    /**
     * Layout for add pictures
     */
    private final LinearLayout imgContainer;
    /**
     * Edittext where edit paragraph content
     */
    private final RichEditText editText;
    /**
     * Textwatcher that is attached to editext and reagister change on it
     */
    private final TextWatcher textWatcher;
    /**
     * Clipboard on editText is for copy&paste
     */
    private final ClipboardManager myClipboard;
    /**
     * Utils used for reference detection and WOL lookups
     */
    private NwtUtils utils;
    /**
     * Container of texteditor style
     */
    private final LinearLayout formatToolbar;
    /**
     * View that contain drop shadow under references content
     */
    private final View dropshadow;
    /**
     * Adapter that display references found in editText
     */
    private final ReferencesArrayAdapter adapter;
    /**
     * handler on textwatcher that check reference in the paragraph
     */
    private Runnable myRunnable;
    /**
     * Extra key under which the dict button passes the selected word to the dictionary intent.
     */
    public static final String EXTRA_QUERY = "EXTRA_QUERY";
    /**
     * Action of the intent sent by the dict button; if no installed app handles it, an alert is
     * shown instead.
     */
    public static final String SEARCH_ACTION = "colordict.intent.action.SEARCH";


    /**
     * Ctor of dialog
     *
     * @param mainContext     the context
     * @param paragraf        on which dialog is working on
     * @param paragrafManager called on save for pass data to it
     */
    public ParagrafDialogOld(final Context mainContext, final Paragraf paragraf, final ParagrafManager paragrafManager) {
        super(mainContext);
        // Read from a static field of NoteActivity, so that field must be set before this dialog
        // is built; getCurrentLang is called on it later in this constructor.
        utils = NoteActivity.utils;
        this.context = mainContext;
        this.paragraf = paragraf;
        final View v = LayoutInflater.from(context).inflate(R.layout.edit_paraf_dialog, null, false);
        // Must come before setContentView, because Android refuses window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the window resize rather than pan when the soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(v);
        // With both flags off, Back and outside taps do not close the dialog, so it can only be
        // left through its buttons.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        myClipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        imgContainer = (LinearLayout) v.findViewById(R.id.imgContainer);

        editText = (RichEditText) v.findViewById(R.id.editText);


        // Font sizes come from the private BTNOTES preferences and fall back to 16sp when unset.
        final SharedPreferences settings = context.getSharedPreferences("BTNOTES", Context.MODE_PRIVATE);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getFloat("editTextSize", 16));

        // The dialog's own findViewById works here because setContentView has already run.
        formatToolbar = (LinearLayout) findViewById(R.id.format_toolbar);


        // The stored text is HTML; if parsing throws, the raw string is shown instead. Trailing
        // whitespace is trimmed, such as newlines left after closing paragraph tags.
        try {
            editText.setText(Utils.trimTrailingWhitespace(Html.fromHtml(paragraf.text)));
        } catch (Exception ex) {
            editText.setText(Utils.trimTrailingWhitespace(paragraf.text));
        }
        List<Image> images = Image.getImages(paragraf);
        if (images.size() > 0) restoreImages(images);
        // The format toolbar is visible only while a non-empty range is selected. For example,
        // start 3 and end 7 shows it, while a caret at 5 (start equals end) hides it.
        editText.setOnSelectionChangedListener(new RichEditText.OnSelectionChangedListener() {
            @Override
            public void onSelectionChanged(int start, int end, List<Effect<?>> activeEffects) {
                if (end - start > 0) formatToolbar.setVisibility(View.VISIBLE);
                else formatToolbar.setVisibility(View.GONE);
            }
        });

        // On API levels above LOLLIPOP_MR1 the system cut/copy/paste menu is emptied, leaving this
        // dialog's toolbar as the only text actions. Returning true still starts the action mode,
        // so the selection handles stay.
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) menu.clear();
                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) menu.clear();
                return true;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        // The dialog serves as the editor's color picker through the pick method at the end of the
        // class.
        editText.setColorPicker(this);
        // Each style button toggles its effect: it applies the effect when the selection lacks it
        // and removes it when it is present.
        findViewById(R.id.bold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.applyEffect(RichEditText.BOLD, !editText.hasEffect(RichEditText.BOLD));
            }
        });

        findViewById(R.id.italic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.applyEffect(RichEditText.ITALIC, !editText.hasEffect(RichEditText.ITALIC));
            }
        });

        findViewById(R.id.underline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.applyEffect(RichEditText.UNDERLINE, !editText.hasEffect(RichEditText.UNDERLINE));
            }
        });

        findViewById(R.id.strikethrough).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.applyEffect(RichEditText.STRIKETHROUGH, !editText.hasEffect(RichEditText.STRIKETHROUGH));
            }
        });

        // The picker is stored on the host activity, which must be a BaseNoteActivity. This dialog
        // is passed as the listener that receives onPictureResult.
        findViewById(R.id.imgPicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseNoteActivity) context).picPicker = new PicPicker((Activity) context, ParagrafDialogOld.this);
                ((BaseNoteActivity) context).picPicker.camera();
            }
        });
        // When the editor is not focused the whole text is copied; when it is focused only the
        // selection is copied. Focus is then cleared.
        findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int min = 0;
                int max = editText.getText().length();
                if (editText.isFocused()) {
                    final int selStart = editText.getSelectionStart();
                    final int selEnd = editText.getSelectionEnd();

                    // Ordering and clamping at 0 keeps the range valid for reversed or missing
                    // selections. For example, selStart 9 and selEnd 4 copy characters 4 to 9, and
                    // -1/-1 copies nothing.
                    min = Math.max(0, Math.min(selStart, selEnd));
                    max = Math.max(0, Math.max(selStart, selEnd));
                }
                CharSequence selectedTxt = editText.getText().subSequence(min, max);
                String selectedTxtString = selectedTxt.toString();
                ClipData clip = ClipData.newPlainText("text", selectedTxtString);
                myClipboard.setPrimaryClip(clip);
                editText.clearFocus();
            }
        });
        findViewById(R.id.dict).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SEARCH_ACTION);
                // A selection dragged right to left is ordered, as for copy
                String dictword = editText.getText().subSequence(Math.min(editText.getSelectionStart(), editText.getSelectionEnd()), Math.max(editText.getSelectionStart(), editText.getSelectionEnd())).toString();
                intent.putExtra(EXTRA_QUERY, dictword);
                PackageManager manager = context.getPackageManager();
                // Checking resolveActivity first avoids an ActivityNotFoundException when no
                // handler is installed.
                if (intent.resolveActivity(manager) != null) {
                    context.startActivity(intent);
                } else {
                    new AlertDialog.Builder(context).setMessage("Please install a colordict compatible dictionary").create().show();
                }
            }
        });
        // The WOL lookup is offered only when a language is set; a value of -1 hides the button.
        if (!(utils.getCurrentLang() == -1)) {
            findViewById(R.id.wol).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String query = editText.getText().subSequence(Math.min(editText.getSelectionStart(), editText.getSelectionEnd()), Math.max(editText.getSelectionStart(), editText.getSelectionEnd())).toString();
                    // A new WebView is built on each tap and shown inside an AlertDialog. The
                    // client returns false so links keep loading inside that WebView.
                    WebView webview = new WebView(getContext());
                    webview.setWebViewClient(new WebViewClient() {

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return false;
                        }
                    });
                    webview.getSettings().setJavaScriptEnabled(true);
                    String wolUrl = utils.getWolUrl(getContext());
                    // The selected text is URL-encoded and appended to the base URL.
                    webview.loadUrl(wolUrl + Uri.encode(query));
                    new AlertDialog.Builder(getContext()).setView(webview).create().show();
                }
            });
        } else {
            findViewById(R.id.wol).setVisibility(View.GONE);
        }
        dropshadow = findViewById(R.id.drop_shadow);
        ListView mainListView = (ListView) findViewById(R.id.search_result_list);
        // The adapter starts with an empty list that it keeps; updateReferencesFound refills it
        // later.
        adapter = new ReferencesArrayAdapter(getContext(), paragraf.talk, new ArrayList<Reference>());
        adapter.setBibleTextSize(settings.getFloat("bibleTextSize", 16));
        mainListView.setAdapter(adapter);
        ImageView color = (ImageView) findViewById(R.id.color);
        ImageView okButton = ((ImageView) findViewById(R.id.buttonOk));
        ImageView cancelButton = (ImageView) findViewById(R.id.buttonCancel);
        ImageView next = (ImageView) findViewById(R.id.next);
        ImageView nextRight = (ImageView) findViewById(R.id.nextRight);

        // Ok drops IME composing spans so they are not written into the XHTML. The created date is
        // bumped only when the text changed, so reopening and confirming unchanged text keeps the
        // old date. The paragraph is saved before the manager is notified.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SpannedXhtmlGenerator sbXhtmlGen = new SpannedXhtmlGenerator();
                editText.clearComposingText();
                String old_testo = paragraf.text;
                paragraf.text = sbXhtmlGen.toXhtml(editText.getText());
                if (paragraf.text != null && !paragraf.text.equals(old_testo)) {
                    paragraf.created = new Date();
                }
                paragraf.save();
                paragrafManager.saveCurrent();
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Same save path as ok, but created is not updated. The manager is then asked to move on
        // to the next paragraph.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpannedXhtmlGenerator sbXhtmlGen = new SpannedXhtmlGenerator();
                editText.clearComposingText();
                paragraf.text = sbXhtmlGen.toXhtml(editText.getText());
                paragraf.save();
                paragrafManager.saveCurrentAndNext();
                dismiss();
            }
        });

        // Same save path as next, but the manager moves on through saveCurrentAndNextRight.
        nextRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpannedXhtmlGenerator sbXhtmlGen = new SpannedXhtmlGenerator();
                editText.clearComposingText();
                paragraf.text = sbXhtmlGen.toXhtml(editText.getText());
                paragraf.save();
                paragrafManager.saveCurrentAndNextRight();
                dismiss();
            }
        });

        color.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(v);
            }
        });
        // The watcher only acts in onTextChanged; the other two callbacks are empty.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // debounce reference detection until typing pauses
                if (myRunnable != null) {
                    editText.removeCallbacks(myRunnable);
                }
                myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        checkContent();
                    }
                };

                // Posted to the view, so it runs on the UI thread. For example, edits at 0 s, 0.4
                // s and 0.9 s produce a single check at 1.9 s.
                editText.postDelayed(myRunnable, 1000);
            }

            @Override
            public void afterTextChanged(Editable editable) {


            }
        };
        editText.addTextChangedListener(textWatcher);
        // Runs an immediate check on open so references for existing text show without waiting for
        // an edit.
        if (paragraf.text != null && paragraf.text.length() > 0) checkContent();
    }


    /**
     * Restore and set image from db if exist
     *
     * @param images list of images in db on this paragraph
     */
    private void restoreImages(final List<Image> images) {
        // Pictures are added in list order, which sets the position each thumbnail passes to the
        // full-screen view.
        for (Image img : images) {
            addImage(img.imageid);
        }
    }

    /**
     * Add imageview to image layout
     *
     * @param imageid path of the image file
     */
    private void addImage(final String imageid) {
        // A placeholder icon is shown at 60% alpha until the file can be decoded.
        final SquareImageView image = new SquareImageView(getContext());
        image.setImageResource(R.drawable.ic_add_a_photo_black_48dp);
        image.setAlpha(0.6f);
        image.setAdjustViewBounds(true);
        imgContainer.addView(image);
        // Read after addView, so it counts from 1: the first picture gets 1, the second gets 2.
        final int position = imgContainer.getChildCount();
        ((LinearLayout.LayoutParams) image.getLayoutParams()).leftMargin = 5;
        ((LinearLayout.LayoutParams) image.getLayoutParams()).rightMargin = 5;
        ((LinearLayout.LayoutParams) image.getLayoutParams()).height = 500;
        ((LinearLayout.LayoutParams) image.getLayoutParams()).width = 500;

        // A bounds-only decode comes first; an outWidth of 0 means the file is not readable yet,
        // so the check repeats every second. inSampleSize is the width divided by 500, so a 4000
        // px wide photo decodes at one eighth of its size. Widths under 1000 give 0 or 1, and both
        // decode at full size.
        Runnable getImageRun = new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageid, bmOptions);
                // retry until the file is readable
                if (bmOptions.outWidth == 0) {
                    image.postDelayed(this, 1000);
                } else {
                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;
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
                            Intent intent = new Intent(context, FullScreenViewActivity.class);
                            intent.putExtra("position", position);
                            intent.putExtra("paragraf_id", paragraf.getId());
                            context.startActivity(intent);
                        }
                    });
                }
            }
        };
        // The first attempt runs one second after the thumbnail is added.
        image.postDelayed(getImageRun, 1000);

    }

    /**
     * Check Reference content in text
     */
    private void checkContent() {
        // Does nothing when no language is set. Otherwise it parses references from the plain
        // text, deletes all Verse rows of this paragraph, and inserts one row per verse id. The
        // getVerses check skips an id already inserted in this pass, for example when two
        // references share a verse. These database writes run on the UI thread.
        if (!(utils.getCurrentLang() == -1)) {
            List<Reference> refList = utils.handleSendTextMultiple(editText.getText().toString(), editText.getResources().getInteger(R.integer.data_version));
            new Delete()
                    .from(Verse.class)
                    .where("paragraf = ?", paragraf.getId())
                    .execute();
            for (Reference ref : refList) {
                for (String verseId : ref.getVerseIds()) {
                    List<Verse> verseList = Verse.getVerses(verseId, paragraf);
                    if (verseList == null || verseList.size() == 0) {
                        Verse v = new Verse(verseId, paragraf, ref.toString());
                        v.save();
                    }
                }
            }
            updateReferencesFound(refList);
        }
    }

    private void detectWolRef() {
    }

    /**
     * Update list of references and highlight on bottom
     *
     * @param list of references that had been find in text
     */
    public void updateReferencesFound(final List<Reference> list) {
        // ArrayAdapter's clear and addAll update the list it was built with and refresh the
        // ListView.
        this.adapter.clear();
        this.adapter.addAll(list);
        // The drop shadow shows only when at least one reference was found.
        if (list.size() > 0) dropshadow.setVisibility(View.VISIBLE);
        else dropshadow.setVisibility(View.GONE);
    }

    public void showPopup(View view) {
        int[] mColor;
        // paragraf.color must hold a decimal integer string, or parseInt throws. The grid has 4
        // columns, with SIZE_LARGE on tablets and SIZE_SMALL otherwise.
        mColor = com.evbelia.btnotes.common.views.calendarstock.Utils.ColorUtils.colorChoice(getContext());
        ColorPickerDialog colorcalendar = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                mColor,
                Integer.parseInt(paragraf.color),
                4,
                com.evbelia.btnotes.common.views.calendarstock.Utils.isTablet(getContext()) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL);
        // The chosen color is only set on the object in memory; it is written to the database by
        // the next paragraf.save, such as from ok or next.
        colorcalendar.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            public void onColorSelected(int color) {
                paragraf.color = String.valueOf(color);
            }
        });
        // The context must be a NoteActivity to supply the FragmentManager.
        colorcalendar.show(((NoteActivity) context).getFragmentManager(), "cal");
    }

    /**
     * Returns the same XHTML that ok would store, but saves nothing.
     */
    @Override
    public String getDialogData() {
        SpannedXhtmlGenerator sbXhtmlGen = new SpannedXhtmlGenerator();
        editText.clearComposingText();
        return sbXhtmlGen.toXhtml(editText.getText());
    }

    /**
     * Replacing the text fires the watcher, so references are checked again one second later.
     */
    @Override
    public void setEditText(String str) {
        try {
            editText.setText(Utils.trimTrailingWhitespace(Html.fromHtml(str)));
        } catch (Exception ex) {
            editText.setText(Utils.trimTrailingWhitespace(str));
        }
    }

    @Override
    public void onPictureResult(Uri result) {
        Log.d("PicPicker", "onPictureResult: ");
        // A null result, such as a cancelled capture, is ignored. Otherwise the picture's path is
        // stored as an Image row right away and then shown.
        if (result != null) {
            Image img = new Image(result.getPath(), paragraf);
            img.save();
            addImage(img.imageid);
        }
    }

    @Override
    public boolean pick(ColorPickerOperation operation) {
        return false;
    }
}
