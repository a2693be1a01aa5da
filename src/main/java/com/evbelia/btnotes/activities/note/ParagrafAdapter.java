/*
 * Binds a note's Paragraf records to RecyclerView rows and keeps the in-memory list, the stored
 * records and the screen in step. One row at a time can be selected through currentViewIndex: the
 * selected row gets a highlight border and its image strip, and a second tap on it opens a
 * paragraph editor dialog, which is kept in the dialog field so its text can be read back and
 * restored later. Inserts, removals and drag moves change the values list, then renumber every
 * orden to match list order and save each record whose orden changed. Swipes and the move methods
 * change indent, which sets each row's text size, weight and left margin. A listener must be set
 * before any selection change or save, because those paths call it unchecked, and the Snackbar in
 * onItemDismiss needs the adapter attached to a RecyclerView first.
 */
package com.evbelia.btnotes.activities.note;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.evbelia.btnotes.R;
import com.evbelia.btnotes.common.FontDefinition;
import com.evbelia.btnotes.common.Utils;
import com.evbelia.btnotes.common.helper.ItemTouchHelperAdapter;
import com.evbelia.btnotes.common.helper.ItemTouchHelperViewHolder;
import com.evbelia.btnotes.common.helper.OnStartDragListener;
import com.evbelia.btnotes.common.views.SquareImageView;
import com.evbelia.btnotes.common.views.calendarstock.ColorPickerDialog;
import com.evbelia.btnotes.common.views.calendarstock.ColorPickerSwatch;
import com.evbelia.btnotes.model.Image;
import com.evbelia.btnotes.model.Paragraf;
import com.evbelia.btnotes.model.TagParagraf;
import com.evbelia.nwtutils.Reference;
import com.commonsware.cwac.richtextutils.SpannedXhtmlGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ParagrafAdapter extends RecyclerView.Adapter<ParagrafAdapter.ViewHolder>
        implements ParagrafManager,ItemTouchHelperAdapter {


    /**
     * Toast height in dp used by showCheatSheet to decide placement; it is scaled by screen
     * density, so a density of 2 gives 96 px.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;
    private final Context context;
    public static final String TAG = "ParagrafAdapter";
    private final BaseNoteActivity noteActivity;
    /**
     * The list object passed in by the caller, changed in place; after each add, remove or move,
     * each element's orden equals its index.
     */
    private List<Paragraf> values;
    OnParagrafInteractionListener mListener;
    private final OnStartDragListener mDragStartListener;
    /**
     * -1 means no row is selected; any other value is an index into values.
     */
    private int currentViewIndex = -1;
    private ActionMode mActionMode;
    /**
     * These three are filled from integer resources by every ViewHolder constructor and read in
     * setMarginFromIndent, so they hold values only once a holder has been created.
     */
    private int MAX_TEXT_SIZE;
    private int MIN_TEXT_SIZE;
    private int REDUCE_FACTOR;
    /**
     * Multiplier for the resource text sizes; it stays 0 until setTextSizeFactor is called.
     */
    private float textSizeFactor;
    private boolean presentationMode;
    /**
     * When true, each indent level takes reduceFactor more off the text size; when false, every
     * indented row is reduced by reduceFactor once.
     */
    private boolean reduceIndent = true;
    private final int  themeId;
    private final String fontPath;
    private Typeface typeface;
    private final SharedPreferences settings;
    /**
     * Row background resolved from the theme on the first bind and then reused to clear the
     * highlight of rows that are not selected.
     */
    private Drawable background;
    /**
     * The editor most recently opened by a click, addParagrafFramentAfter or restoreDialog;
     * isDialogShown and getDialogData read it.
     */
    private ParagraDialogInterface dialog;
    /**
     * Undo state for the last swipe dismissal: the old index and a copy made before the record was
     * deleted.
     */
    private int lastRemovedPos;
    private Paragraf lastRemovedParagraf;

    public int getCurrentViewIndex(){return currentViewIndex;}

    /**
     * The activity serves both as the context and as noteActivity. A typeface is loaded from
     * assets only when fontPath is not null; the "BTNOTES" preferences supply the comment viewer's
     * text size.
     */
    public ParagrafAdapter(BaseNoteActivity context,List<Paragraf> items,OnStartDragListener dragListener,int theme,String fontPath){
        this.context = context;
        this.noteActivity = context;
        mDragStartListener = dragListener;
        values = items;
        this.themeId = theme;
        this.fontPath = fontPath;
        if(fontPath!=null && context!=null)
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);

        settings = context.getSharedPreferences("BTNOTES", Context.MODE_PRIVATE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept as the Snackbar anchor for onItemDismiss.
        mRecyclerView = recyclerView;
    }

     RecyclerView mRecyclerView;

    public void setOnParagrafInteractionListener(OnParagrafInteractionListener listener) {
            mListener = listener;
    }

    /**
     * Replaces the list reference and rebinds everything; currentViewIndex is left as it was.
     */
    public void setParagraf(List<Paragraf> paragraf) {
        values = paragraf;
        notifyDataSetChanged();
    }
    /**
     * Inserts, renumbers, selects the new row and announces the insert. Inserting N at 1 into [A0,
     * B1, C2] gives N orden 1, B 2 and C 3; A is not saved because its orden is unchanged.
     */
    public void add(int position, Paragraf item) {
        values.add(position, item);
        // update position
        int i=0;
        for(Paragraf p:values){
            if(p.orden!=i) {
                p.orden = i;
                p.save();
            }
            i++;
        }

        setCurrentViewIndex(position);
        notifyItemInserted(position);
    }

    /**
     * Locates the item with indexOf (equals), drops it and closes the gap in orden. The stored
     * record is not deleted here; onItemDismiss does that.
     */
    public void remove(Paragraf item) {
        int position = values.indexOf(item);
        values.remove(position);
        // adjust new position

        int i=0;
        for(Paragraf p:values){
            if(p.orden!=i) {
                p.orden = i;
                p.save();
            }
            i++;
        }


        notifyItemRemoved(position);
    }


    @Override
    public long getItemId (int position){
        Log.d(TAG,"getItemId : "+values.get(position).getId());
        return values.get(position).getId();
    }

    @Override
    public void saveCurrent() {
        notifyItemChanged(getCurrentViewIndex());
        if(getCurrentViewIndex()<values.size()) {
            checkContent(values.get(getCurrentViewIndex()).text);
        }
        mListener.scrollToPosition(getCurrentViewIndex());
    }

    @Override
    public void saveCurrentAndNext() {
        notifyItemChanged(getCurrentViewIndex());
        addParagrafFramentAfter(false);
    }


    /**
     * The new paragraph is based on the selected one, or on the last one when nothing is selected.
     * It copies talk, goes right after the base and keeps the base indent or adds one level. It is
     * saved first, inserted (which renumbers), selected and opened for editing. Example: base at
     * index 2 with indent 1 and indent true gives orden 3, indent 2.
     */
    public void addParagrafFramentAfter(boolean indent){

        int newPos ;
        Paragraf p ;
        if(getCurrentViewIndex()==-1) {
            p = values.get(values.size() - 1);
            newPos = values.size();
        }else {
            p = values.get(getCurrentViewIndex());
            newPos = getCurrentViewIndex()+1;
        }

        Paragraf paragraf = new Paragraf();
        paragraf.talk = p.talk;
        paragraf.orden = newPos;
        paragraf.indent = indent?p.indent+1:p.indent;
        paragraf.created = new Date();
        paragraf.save();

        add(paragraf.orden,paragraf);

        setCurrentViewIndex(paragraf.orden);
        // Devices above KITKAT (API 19) get ParagrafDialog, older ones ParagrafDialogOld; the
        // click handler and restoreDialog make the same choice.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            dialog = new ParagrafDialog(context,values.get(paragraf.orden),this);
        } else {
            dialog = new ParagrafDialogOld(context,values.get(paragraf.orden),this);
        }

        dialog.show();
    }

    @Override
    public void saveCurrentAndNextRight() {
        notifyItemChanged(getCurrentViewIndex());
        addParagrafFramentAfter(true);
    }

    /**
     * Runs only when NoteActivity.utils reports a language other than -1; the data_version
     * resource is passed to the scan, and the references found are reported against the selected
     * index.
     */
    public void checkContent(String text) {
        if(NoteActivity.utils.getCurrentLang()!=-1) {
            List<Reference> refs = NoteActivity.utils.handleSendTextMultiple(text, context.getResources().getInteger(R.integer.data_version));
            mListener.updateReferencesFound(refs, getCurrentViewIndex());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_paragraf, parent, false);
        return new ViewHolder(v);

    }
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Resolved once, on the first bind, and cached in the field.
        if(background==null){
            int[] attrs = new int[] { R.attr.paragraf_background};
            TypedValue typedValue = new TypedValue();
            background = context.obtainStyledAttributes(typedValue.data, attrs).getDrawable(0);
        }

        Paragraf paragraf = values.get(position);

        Log.d(TAG, "bind view :" + position);


        // The text is stored as HTML; if parsing throws anything, the raw string is shown instead.
        // The image strip starts hidden on every bind because holders are recycled.
        try {
            holder.textView.setText(Utils.trimTrailingWhitespace(HtmlCompat.fromHtml(paragraf.text, null, new HtmlTagHandler())));
        }catch (Exception e){
            holder.textView.setText(Utils.trimTrailingWhitespace(paragraf.text));
        }
        holder.setMarginFromIndent(paragraf);
        holder.imgContainer.setVisibility(View.GONE);

        // The selected row gets the pink border and its images. imgContainer's tag records which
        // paragraph's thumbnails it holds, so rebinding the same selected row does not rebuild
        // them; the tag is set only when images exist, so a paragraph without images is cleared
        // again on each bind.
        if (position == getCurrentViewIndex()) {
            holder.onItemViewed();

                List<Image> imgs = Image.getImages(paragraf);
                if(imgs.size()>0){
                    holder.imgContainer.setVisibility(View.VISIBLE);


                }

                if (!paragraf.getId().equals(holder.imgContainer.getTag())) {
                if(imgs.size()>0){
                    holder.imgContainer.setTag(paragraf.getId());

                }
                    holder.imgContainer.removeAllViews();
                for (Image img :imgs) {
                    addImage(img.imageid,paragraf.getId(),holder.imgContainer);
                }
            }
        } else {
            holder.imgContainer.setTag(null);
            Utils.setViewBackgroundWithoutResettingPadding(holder.relativeLayout, background);
        }

        // The tag icon shows when at least one TagParagraf row points at this paragraph id; this
        // database query runs on every bind.
        if(new Select().from(TagParagraf.class).where("paragraf = ?",paragraf.getId()).execute().size()>0) {
            //Coloco el tag
                holder.tag.setVisibility(View.VISIBLE);
        }else{
            holder.tag.setVisibility(View.GONE);
        }

        if(paragraf.comment!=null && paragraf.comment.trim().length()>0) {
            holder.comment.setVisibility(View.VISIBLE);
        }else{
            holder.comment.setVisibility(View.GONE);
        }

        // color is stored as the decimal string of an ARGB int.
        setColor(holder.relativeLayout, Integer.parseInt(paragraf.color));
    }
    /**
     * Works on a new drawable built from the mutated background's constant state, so other views
     * are not recoloured. In the night theme white becomes transparent and other colours get half
     * alpha: 0xFFFF0000 gives alpha round(127.5) = 128, that is 0x80FF0000.
     */
    private void setColor(View view,int color){
        GradientDrawable dr = ((GradientDrawable) view.getBackground().mutate().getConstantState().newDrawable());
        if(themeId== R.style.AppThemeNight){
            color = (color==Color.WHITE?Color.TRANSPARENT:adjustAlpha(color,0.5f));
        }
        dr.setColor(color);
        Utils.setViewBackgroundWithoutResettingPadding(view,dr);

    }

    /**
     * Only alpha is scaled; the red, green and blue channels are kept.
     */
    private int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }
    /**
     * Stroke width is 2 dp rounded up to whole pixels; at density 1.5 that is 3 px.
     */
    private void setHighLightBorderColor(View view,String color){
        GradientDrawable dr = ((GradientDrawable) view.getBackground().mutate().getConstantState().newDrawable());
        final float scale = view.getResources().getDisplayMetrics().density;
        dr.setStroke( (int)Math.ceil(2 * scale), Color.parseColor(color));
        Utils.setViewBackgroundWithoutResettingPadding(view, dr);

    }
    @Override
    public int getItemCount() {
        return values.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        private final TextView textView;
        private final RelativeLayout relativeLayout;
        private final LinearLayout imgContainer;
        private final ImageView tag;
        private final ImageView comment;


        public ViewHolder(View view) {
            super(view);

            // Each holder writes these adapter-wide fields again from resources.
            MAX_TEXT_SIZE = view.getContext().getResources().getInteger(R.integer.MAX_TEXT_SIZE);
            MIN_TEXT_SIZE = view.getContext().getResources().getInteger(R.integer.MIN_TEXT_SIZE);
            REDUCE_FACTOR = view.getContext().getResources().getInteger(R.integer.REDUCE_FACTOR);

            textView = (TextView) view.findViewById(R.id.textView);

            relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
            imgContainer = (LinearLayout) view.findViewById(R.id.imgContainer);
            // A tap on the selected row opens the editor unless presentation mode is on; a tap on
            // any other row only selects it, and the reference scan is posted so it runs after the
            // click has been handled.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips clicks on a holder that has no adapter position, such as one being
                    // removed.
                    if(getAdapterPosition()!=RecyclerView.NO_POSITION) {
                        if (getCurrentViewIndex() == getAdapterPosition() &&!presentationMode) {

                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {

                                dialog = new ParagrafDialog(context, values.get(getAdapterPosition()), ParagrafAdapter.this);
                            } else {
                                dialog = new ParagrafDialogOld(context, values.get(getAdapterPosition()), ParagrafAdapter.this);
                            }
                            dialog.show();
                        } else {
                            Log.d(TAG, "textView  clicked (" + getAdapterPosition() + ")--> Select");
                            setCurrentViewIndex(getAdapterPosition());
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    checkContent(textView.getText().toString());
                                }
                            });

                        }
                    }
                }
            });


            textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Starts a drag through the activity's listener; returning false leaves the long
                // click unconsumed.
                mDragStartListener.onStartDrag(ViewHolder.this);
                return false;
                }
            });

            tag =  (ImageView) view.findViewById(R.id.tag);

            comment =  (ImageView) view.findViewById(R.id.comment);
            // Opens the read-only comment viewer for this row's paragraph.
            comment.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View view) {
                                               showCommentPopup(values.get(getAdapterPosition()));
                                           }
                                       }
            );
        }

        @Override
        public void onItemSelected() {
            // Green border shown while the row is being dragged or swiped.
            setHighLightBorderColor(relativeLayout,"#B1FFBE");
        }

        @Override
        public void onItemClear() {
            setCurrentViewIndex(getAdapterPosition());
            if(getAdapterPosition()!=RecyclerView.NO_POSITION) {
                onItemViewed();
                setColor(relativeLayout, Integer.parseInt(values.get(getAdapterPosition()).color));
            }
        }

        public void onItemViewed() {
            setHighLightBorderColor(relativeLayout,"#FFBCBE");
        }

        /**
         * Sizes are in points. With resource values 10, 6 and 1 and factor 1.5: max 15, min 9,
         * reduce max(2, 1) = 2. Indent 0 gives 13 pt bold; indent 2 with reduceIndent gives 11;
         * indent 4 bottoms out at 9. The left margin is 20 dp per level: density 2 and indent 3
         * give 120 px.
         */
        private void setMarginFromIndent(final Paragraf paragraf) {
            int maxTextSize = Math.round(MAX_TEXT_SIZE*textSizeFactor);
            int minTextSize = Math.round(MIN_TEXT_SIZE*textSizeFactor);
            // Scaling can raise the reduction step but never push it below REDUCE_FACTOR.
            int reduceFactor = Math.max(Math.round(REDUCE_FACTOR * textSizeFactor), REDUCE_FACTOR);


            final float scale = itemView.getResources().getDisplayMetrics().density;
            int topMarg = (int) (TOP_MARGIN * scale + 0.5f);

            int leftMarg = (int) (INDENT_VAL * scale * paragraf.indent + 0.5f);

            if(paragraf.indent==0){
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PT,Math.max(maxTextSize - reduceFactor,minTextSize));
                textView.setTypeface(typeface,Typeface.BOLD);
                // All caps applies only to top-level rows, and only for fonts that FontDefinition
                // marks as all caps.
                if(FontDefinition.isAllCaps(fontPath))
                    textView.setAllCaps(true);
                else
                    textView.setAllCaps(false);
            }else {
                if(reduceIndent)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, Math.max(maxTextSize - (reduceFactor * paragraf.indent), minTextSize));
                else
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, Math.max(maxTextSize - (reduceFactor), minTextSize));
                textView.setTypeface(typeface, Typeface.NORMAL);
                textView.setAllCaps(false);
            }
            ((RecyclerView.LayoutParams) itemView.getLayoutParams()).setMargins(leftMarg, topMarg, 0, 0);
        }
    }

    /**
     * With a single paragraph left, nothing is deleted and a rebind brings the swiped row back.
     * Otherwise a copy is kept for undo, the record is removed from the list and the database, and
     * the Snackbar's undo saves the copy and reinserts it at its old index.
     */
    public void onItemDismiss(final int position) {
        if (position != RecyclerView.NO_POSITION) {
            if(values.size()==1)
            notifyDataSetChanged();
            else {
                Paragraf p = values.get(position);
                lastRemovedPos = position;
                lastRemovedParagraf = Paragraf.copy(p);

                remove(p);
                p.delete();

                Snackbar.make(mRecyclerView, context.getText(R.string.paragraf_deleted), Snackbar.LENGTH_LONG)
                        .setAction(context.getText(R.string.undo), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                lastRemovedParagraf.save();
                                add(lastRemovedPos, lastRemovedParagraf);
                                setCurrentViewIndex(lastRemovedPos);
                            }
                        })
                        .show();
                // Keeps the selection inside the shrunken list: deleting any row while the last of
                // 5 rows is selected moves the selection to index 3.
                if (getCurrentViewIndex() >= values.size()) {
                    setCurrentViewIndex(values.size() - 1);
                }
            }
        }
    }

    @Override
    public void onSwiped(int position, int direction,final View v) {
        final Paragraf p = values.get(position);
        switch (direction){
            case ItemTouchHelper.START:
                if(p.indent>0){
                    p.indent--;
                    p.save();
                }
                notifyItemChanged(position);
                break;
            case ItemTouchHelper.END:
                p.indent++;
                p.save();
                notifyItemChanged(position);
                break;
            default:
                break;
        }
    }


    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(values, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(values, i, i - 1);
            }
        }

        // adjust new position
        int i=0;
        for(Paragraf p:values){
            if(p.orden!=i) {
                p.orden = i;
                p.save();
            }
            i++;
        }

        notifyItemMoved(fromPosition, toPosition);
        return true;
    }




    /**
     * Indent step and top margin in dp, converted to pixels in setMarginFromIndent.
     */
    private static final int INDENT_VAL = 20;
    private static final float TOP_MARGIN = 2;

    public void setTextSizeFactor(float factor) {
        textSizeFactor = factor;
    }

    /**
     * In presentation mode, tapping the selected row does not open the editor; all rows are
     * rebound.
     */
    public void setPresentationMode(boolean enabled) {
        presentationMode = enabled;
        notifyDataSetChanged();
    }

    public void setReduceIndent(boolean reduce) {
        reduceIndent = reduce;
    }

    /**
     * A null or blank path falls back to the default typeface; rows keep their old font until they
     * are bound again.
     */
    public void setFont(String fontPath){
        if(fontPath==null || fontPath.trim().equals(""))
            typeface = null;
        else
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);

    }

    /**
     * The same indent change as a swipe, applied to the selected row, and it does nothing when
     * nothing is selected; moveLeft stops at indent 0.
     */
    public void moveLeft(){
        if(getCurrentViewIndex()!=-1) {
            Paragraf p = values.get(getCurrentViewIndex());
            if (p.indent > 0) {
                p.indent--;
                p.save();
                notifyItemChanged(getCurrentViewIndex());
            }
        }
    }

    public void moveRight() {
        if(getCurrentViewIndex()!=-1) {
            Paragraf p = values.get(getCurrentViewIndex());
            p.indent++;
            p.save();
            notifyItemChanged(getCurrentViewIndex());
        }
    }


    /**
     * A selection is required, because there is no -1 check here. The context must be a
     * NoteActivity. The picker uses 4 columns, with SIZE_LARGE on tablets and SIZE_SMALL
     * otherwise.
     */
    public void showColorPopup() {
        int [] mColor = com.evbelia.btnotes.common.views.calendarstock.Utils.ColorUtils.colorChoice(context);
        final Paragraf paragraf = values.get(getCurrentViewIndex());
        ColorPickerDialog colorcalendar = ColorPickerDialog.newInstance(R.string.color_picker_default_title,
                mColor,
                Integer.parseInt(paragraf.color),
                4,
                com.evbelia.btnotes.common.views.calendarstock.Utils.isTablet(context) ? ColorPickerDialog.SIZE_LARGE : ColorPickerDialog.SIZE_SMALL);

        colorcalendar.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                paragraf.color = String.valueOf(color);
                paragraf.save();
                notifyItemChanged(getCurrentViewIndex());
            }
        });
        // The cast needs the context to be a NoteActivity, as the method comment says.
        colorcalendar.show(((NoteActivity) context).getFragmentManager(), "cal");
    }

    public void showTagPopup() {
        if(getCurrentViewIndex()!=-1) {

            // Opens the tag editor for the selected paragraph, and only when a row is selected.
            TagDialog dialog =  new TagDialog(context,values.get(getCurrentViewIndex()), this);
            dialog.show();
        }
    }

    /**
     * Comments are stored as XHTML: they are loaded into the editor with Html.fromHtml, and on OK
     * the edited spans are turned back into XHTML, saved, and the row is rebound so its comment
     * icon updates. Cancel changes nothing.
     */
    public void showCommentPopup() {
        if(getCurrentViewIndex()!=-1) {
            final Paragraf par = values.get(getCurrentViewIndex());
            View v = LayoutInflater.from(context).inflate(R.layout.comment_dialog, null, false);
            final EditText edit = (EditText) v.findViewById(R.id.comment_text);
            edit.setText(Utils.trimTrailingWhitespace(Html.fromHtml(par.comment)));
            Dialog dialog = new AlertDialog.Builder(context).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {


                    SpannedXhtmlGenerator generator = new SpannedXhtmlGenerator();
                    // Drops the pending input-method composition span before the text is
                    // converted.
                    edit.clearComposingText();
                    par.setComment(generator.toXhtml(edit.getText()));


                    par.save();
                    notifyItemChanged(getCurrentViewIndex());
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            }).setTitle(R.string.add_comment).setView(v).create();
            dialog.show();
        }

    }
    /**
     * Read-only viewer that scrolls long comments; the text size comes from the "editTextSize"
     * preference, 16 sp by default, and unparsable HTML is shown raw.
     */
    public void showCommentPopup(Paragraf p) {

        View v = LayoutInflater.from(context).inflate(R.layout.comment_dialog_view, null, false);
        final TextView edit = (TextView) v.findViewById(R.id.comment_text);
        edit.setMovementMethod(new ScrollingMovementMethod());

        edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getFloat("editTextSize", 16));
        try {
            edit.setText(Utils.trimTrailingWhitespace(HtmlCompat.fromHtml(p.comment, null, new HtmlTagHandler())));
        }catch (Exception e){
            edit.setText(Utils.trimTrailingWhitespace(p.comment));
        }
        Dialog dialog = new AlertDialog.Builder(context).setCancelable(true).setView(v).create();
        dialog.show();


    }



    /**
     * Adds a 60% alpha placeholder, 100 by 100 px with 5 px side margins, and loads the file a
     * second later. A bounds-only decode with outWidth 0 means the file cannot be read yet, so the
     * task retries every second. Otherwise inSampleSize is width / 100, for example 4000 px gives
     * 40, and widths under 100 give 0, which the decoder treats as 1.
     */
    private void addImage(final String imageid, final long paragraf_id, final LinearLayout imgContainer){
        final SquareImageView image =new SquareImageView(context);
        image.setImageResource(R.drawable.ic_add_a_photo_black_48dp);
        image.setAlpha(0.6f);
        image.setAdjustViewBounds(true);
        imgContainer.addView(image);
        // Child count taken after the add, so the first thumbnail gets 1; the full-screen viewer
        // receives it together with the paragraph id.
        final int position = imgContainer.getChildCount();
        ((LinearLayout.LayoutParams)image.getLayoutParams()).leftMargin=5;
        ((LinearLayout.LayoutParams)image.getLayoutParams()).rightMargin=5;
        ((LinearLayout.LayoutParams)image.getLayoutParams()).height=100;
        ((LinearLayout.LayoutParams)image.getLayoutParams()).width=100;
        Runnable getImageRun  = new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imageid, bmOptions);
                if(bmOptions.outWidth==0){
                    // file not readable yet, retry later
                    image.postDelayed(this,1000);

                } else {
                    // Get the dimensions of the bitmap
                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;

                    // Determine how much to scale down the image
                    int scaleFactor = photoW / 100;

                    // Decode the image file into a Bitmap sized to fill the view
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    Log.d("PHOTO","photoW : "+photoW+ " photoH : "+photoH);
                    Log.d("PHOTO","scaleFactor : "+scaleFactor);

                    bmOptions.inPurgeable = true;
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setAlpha(1f);
                    image.setImageBitmap(BitmapFactory.decodeFile(imageid, bmOptions));

                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(context, FullScreenViewActivity.class);
                            i.putExtra("position", position);
                            i.putExtra("paragraf_id", paragraf_id);
                            context.startActivity(i);
                        }
                    });

                }
            }
        };

        image.postDelayed(getImageRun,1000);
    }

    /**
     * Shows a toast with the text centred over the view, placed above it unless the view's top is
     * closer to the screen top than the estimated toast height; at density 2 a view at y = 50 is
     * under 96 px, so the toast goes below. Empty text shows nothing and returns false.
     */
    private static boolean showCheatSheet(View view, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        int[] screenPos = new int[2];
        Rect displayFrame = new Rect();
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int viewWidth = view.getWidth();
        final int viewHeight = view.getHeight();
        final int viewCenterX = screenPos[0] + viewWidth / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS
                * context.getResources().getDisplayMetrics().density);

        Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_LONG);
        boolean showBelow = screenPos[1] < estimatedToastHeight;
        if (showBelow) {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    screenPos[1] - displayFrame.top + viewHeight);
        } else {
            // Show above
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    viewCenterX - screenWidth / 2,
                    screenPos[1] - displayFrame.top - estimatedToastHeight);
        }
        cheatSheet.show();
        return true;
    }

    @Override
    public boolean isDialogShown(){
        return dialog!=null && dialog.isShowing();
    }

    @Override
    public String getDialogData(){
        return dialog.getDialogData();
    }

    @Override
    public void restoreDialog(int index,String text) {
        setCurrentViewIndex(index);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            dialog = new ParagrafDialog(context,values.get(index),this);
        } else {
            dialog = new ParagrafDialogOld(context,values.get(index),this);
        }
        dialog.setEditText(text);
        dialog.show();
    }

    /**
     * Callbacks from the adapter to the activity: scrolling to a row and reporting the references
     * found in its text.
     */
    public interface OnParagrafInteractionListener {
         void scrollToPosition(int position);

         void updateReferencesFound(List<Reference> references, int position);
    }

    /**
     * Setting -1 clears the reported references and ends any action mode; any other index rebinds
     * the new row with its highlight. The previous row is rebound when it was a real index, which
     * removes its border.
     */
    public void setCurrentViewIndex(int pos) {
        int lastSelected = getCurrentViewIndex();
        currentViewIndex = pos;

        if(currentViewIndex==-1) {
            mListener.updateReferencesFound(new ArrayList<Reference>(), pos);
            if (mActionMode != null) {
                mActionMode.finish();
                mActionMode = null;
            }

        }else {
            notifyItemChanged(currentViewIndex);
        }
        if(lastSelected >-1)
            notifyItemChanged(lastSelected);

    }
}
