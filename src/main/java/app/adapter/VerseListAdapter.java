/*
 * Binds a list of VerseItem rows into a RecyclerView, each showing a verse number, verse text with
 * a hanging indent, and optional heading, title, subtitle and note views. Colors, dimensions and
 * three display switches read from string resources are loaded once into static fields shared by
 * all instances, and resetColors makes the next adapter reload them. Callers supply display state
 * through setVerseState, setHeadings and setHidden, and bindVerse reads that state together with
 * each item's fields. Text is laid out off the main thread with PrecomputedTextCompat on a
 * single-thread executor, with plain setText used once the executor is shut down or a future
 * cannot be created. Clicks on a row's views go to optional listener interfaces, which receive the
 * holder's last bound verse fields.
 */
package app.adapter;

import app.ads.AdConfigStore;
import app.ads.AppUtils;
import app.ads.LinkHandler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import bible.teenagers.BibleApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.content.ContextCompat;
import model.VerseItem;
import app.res2.ColorIds;
import app.res2.LayoutIds;
import app.res2.StringIds;
import app.res2.ViewIds;
import androidx.core.text.PrecomputedTextCompat;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

public class VerseListAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final Activity activity;
    /**
     * Holds VerseItem objects that bindVerse casts by position; a null list gives a count of zero.
     */
    private final ArrayList items;
    /**
     * Indexed by verse number minus one; an entry is used only when its own verse equals the row's
     * verse.
     */
    private ArrayList headings;

    /**
     * Static and shared across instances; filled by loadResources while colorsInitialized is
     * false.
     */
    private static int textColor, highlightColor, backgroundColor, primaryTextColor, accentColor, secondaryTextColor, tertiaryTextColor;
    private static boolean colorsInitialized = false;

    /**
     * Set through setVerseState and setHidden and read on every bind; neither setter notifies, so
     * rows already on screen keep their old look until they are rebound.
     */
    private boolean numbered, highlighted, hasCrossRefs, hasNotes, hidden;
    private int mode, currentChapter, style;
    private String searchQuery;

    /**
     * Each switch is on only when its string resource equals "1".
     */
    private static boolean showVerseNumbers, showCrossRefs, showSubtitles;

    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;
    private ReferenceSelectionListener selectionListener;
    private MenuListener menuListener;
    private ContextMenuListener contextMenuListener;
    private TouchListener touchListener;
    private PageListener pageListener;

    private CharSequence note, crossRef;

    /**
     * Pixel values converted once from dp: base padding is 16dp, while indent and spacing are 10dp
     * each.
     */
    private static int indentPx, spacingPx, basePaddingPx;

    /**
     * Each width is the bold text width of one, two or three zeros plus base padding and spacing;
     * bindVerse picks one by the verse number's digit count.
     */
    private static int oneDigitWidth, twoDigitWidth, threeDigitWidth;
    private static boolean digitWidthsMeasured = false;
    // Measures the bold verse number widths so the first line of the text starts after the number.
    private static void measureDigits(TextView view) {
        // The widths are measured once per process, until setTypeface clears the flag; a null view
        // or paint leaves them unmeasured.
        if (digitWidthsMeasured || view == null) return;
        Paint p = view.getPaint();
        if (p == null) return;
        // Fake bold is switched on in the number view's own paint, so the measured width matches
        // the bold number drawn in that view.
        p.setFakeBoldText(true);
        // At a density where basePaddingPx is 32 and spacingPx is 20, a "0" that measures 11.7px
        // is cast to 11, giving 11 + 32 + 20 = 63px.
        oneDigitWidth = (int) p.measureText("0") + basePaddingPx + spacingPx;
        twoDigitWidth = (int) p.measureText("00") + basePaddingPx + spacingPx;
        threeDigitWidth = (int) p.measureText("000") + basePaddingPx + spacingPx;
        digitWidthsMeasured = true;
    }

    /**
     * Both are rounded shapes filled with highlightColor: noteBackground goes behind subtitleView
     * and crossRefBackground behind noteView.
     */
    private final GradientDrawable noteBackground, crossRefBackground;

    private final app.ads2.AppUtils colorHelper = app.ads2.AppUtils.INSTANCE;
    private final AppUtils fontManager = AppUtils.INSTANCE;

    private Typeface typeface;

    public VerseListAdapter(Context context, Activity activity, ArrayList items) {
        this.context = context;
        this.activity = activity;
        this.items = items;
        // The starting typeface; setTypeface replaces it, and each bind applies it to the holder.
        this.typeface = fontManager.getTypeface(context);

        // Must run before the drawables are colored, because highlightColor is one of the static
        // values it fills.
        loadResources();
        // The link handler receives the contexts before any holder installs it as the movement
        // method of its link views.
        LinkHandler.getInstance().setContexts(context, activity);
        noteBackground = fontManager.createRoundedDrawable(context);
        crossRefBackground = fontManager.createRoundedDrawable(context);
        noteBackground.setColor(highlightColor);
        crossRefBackground.setColor(highlightColor);
    }

    /**
     * Only adapters constructed later reload the values; an existing instance keeps the colors its
     * drawables already hold.
     */
    public static void resetColors() {
        colorsInitialized = false;
    }

    private void loadResources() {
        if (!colorsInitialized) {
            textColor = fontManager.getThemeColor(context, "inbeAupb");
            highlightColor = fontManager.getThemeColor(context, "jaehjuWidvn");
            backgroundColor = ContextCompat.getColor(context, ColorIds.background);
            primaryTextColor = ContextCompat.getColor(context, ColorIds.primaryText);
            accentColor = ContextCompat.getColor(context, ColorIds.accent);
            secondaryTextColor = ContextCompat.getColor(context, ColorIds.secondaryText);
            tertiaryTextColor = ContextCompat.getColor(context, ColorIds.tertiaryText);
            basePaddingPx = fontManager.dpToPx(context, 16f);
            indentPx = fontManager.dpToPx(context, 10f);
            spacingPx = fontManager.dpToPx(context, 10f);
            showVerseNumbers = context.getString(StringIds.showVerseNumbers).equals("1");
            showCrossRefs = context.getString(StringIds.showCrossRefs).equals("1");
            showSubtitles = context.getString(StringIds.showSubtitles).equals("1");
            colorsInitialized = true;
        }
    }

    /**
     * Stores settings read by bindVerse for every row; note is shown only on chapter 1 verse 1,
     * and crossRef only on verse 1 of any chapter.
     */
    public void setVerseState(boolean hasVerseNotes, boolean hasCrossRefs, boolean numbered, boolean highlighted, int mode, int currentChapter, int style, String searchQuery, boolean hidden, CharSequence note, CharSequence crossRef) {
        this.hasNotes = hasVerseNotes;
        this.hasCrossRefs = hasCrossRefs;
        this.numbered = numbered;
        this.highlighted = highlighted;
        this.mode = mode;
        this.currentChapter = currentChapter;
        this.style = style;
        this.searchQuery = searchQuery;
        this.hidden = hidden;
        this.note = note;
        this.crossRef = crossRef;
    }

    public void refreshItem(int verseNumber, VerseItem item) {
        // Assumes one row per verse starting at verse 1, so verse 5 maps to position 4; a verse of
        // 0 or past the item count is ignored.
        int position = verseNumber - 1;
        if (position < 0 || position >= getItemCount()) {
            return;
        }

        // The verse stored is the argument, not the item's own verse, and it is pushed to the
        // store before the row is redrawn.
        if (item != null) {
            int bookId = item.getBook(), chapter = item.getChapter(), verse = verseNumber, paragraph = item.getMark();
            boolean selected = item.isFlagged();
            String subtitle = item.getNote(), crossRef = item.getNoteDate();
            AdConfigStore.INSTANCE.update(bookId, chapter, verse, paragraph, selected, subtitle, crossRef);
        }

        // Causes bindVerse to run again for this single row.
        notifyItemChanged(position);
    }

    public void setContextMenuListener(ContextMenuListener listener) {
        this.contextMenuListener = listener;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        // Clearing the flag lets the next created holder measure the digits again; rows rebound by
        // the notify use their new typeface.
        this.digitWidthsMeasured = false;
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so rows are bound against the new headings only when they are next rebound.
     */
    public void setHeadings(ArrayList items) {
        this.headings = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder creates only VerseViewHolder instances.
        bindVerse((VerseViewHolder) holder, position);
    }

    /**
     * Precompute tasks from every bind run one at a time on this single thread, in the order they
     * were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Once shut down, every precompute branch in bindVerse sees isShutdown and sets text
        // directly.
        if(executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Clearing text lets a recycled row drop the old verse's text and any pending precomputed
        // text.
        clearVerse((VerseViewHolder) holder);
    }

    public void setLongClickListener(ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setSelectionListener(ReferenceSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setMenuListener(MenuListener menuListener) {
        this.menuListener = menuListener;
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    public interface ItemClickListener {
        void onItemClick(int position, View view, VerseViewHolder holder);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(int position, View view, VerseViewHolder holder);
    }

    /**
     * down is true when noteView is long-pressed and false when subtitleTextView is long-pressed;
     * neither comes from a real touch event.
     */
    public interface TouchListener {
        boolean onTouch(View view, boolean down, VerseViewHolder holder);
    }

    public interface ContextMenuListener {
        void onContextMenu(View view, VerseViewHolder holder);
    }

    public interface PageListener {
        void onPageChanged(int bookId, int chapter, int verse);
    }

    public interface MenuListener {
        boolean onNoteLongClick(View view, VerseViewHolder holder);
    }

    /**
     * onReferenceClick receives the row's root view and the heading text stored in verseNote, not
     * the view that was tapped.
     */
    public interface ReferenceSelectionListener {
        void onReferenceClick(int position, View textView, int bookId, int chapter, int verse, String notes);
        boolean onReferenceLongClick(View view, VerseViewHolder holder);
    }

    /**
     * bindVerse uses every looked-up view without a null check, so the verse layout must contain
     * all of them; only the constructor guards against missing views.
     */
    public class VerseViewHolder extends RecyclerView.ViewHolder {

        public AppCompatTextView textView, crossRefView, noteView, headingTextView, subtitleTextView;
        public TextView numberView, subtitleView, titleView, headingView;
        public ImageView markerView;
        /**
         * Overwritten on each bind from the item, so callbacks report whichever verse the holder
         * currently shows.
         */
        public int verseNumber, chapterNumber, paragraphIndex, bookId;
        public String verseStyle, verseSubtitle, verseHeading, verseNote, verseCrossRef, verseTitle;
        public CharSequence verseText;
        public boolean selected;
        private Typeface verseTypeface;

        public VerseViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(ViewIds.verseText);
            numberView = itemView.findViewById(ViewIds.verseNumber);
            crossRefView = itemView.findViewById(ViewIds.crossRef);
            subtitleView = itemView.findViewById(ViewIds.subtitle);
            titleView = itemView.findViewById(ViewIds.title);
            headingTextView = itemView.findViewById(ViewIds.headingText);
            headingView = itemView.findViewById(ViewIds.heading);
            markerView = itemView.findViewById(ViewIds.marker);
            subtitleTextView = itemView.findViewById(ViewIds.subtitleText);
            noteView = itemView.findViewById(ViewIds.note);
            // Links in these views are handled by the shared LinkHandler and colored with the
            // static textColor, which the adapter constructor has already loaded.
            if (crossRefView != null) {
                crossRefView.setMovementMethod(LinkHandler.getInstance());
                crossRefView.setLinkTextColor(textColor);
            }

            if (subtitleTextView != null) {
                subtitleTextView.setMovementMethod(LinkHandler.getInstance());
                subtitleTextView.setLinkTextColor(textColor);
            }

            if (noteView != null) {
                noteView.setMovementMethod(LinkHandler.getInstance());
                noteView.setLinkTextColor(textColor);
            }

            if (subtitleView != null) subtitleView.setBackgroundColor(highlightColor);
            if (activity != null) activity.registerForContextMenu(itemView);
            // Listener fields are read when the event fires, so listeners set after holders are
            // created still receive events.
            itemView.setOnClickListener(v -> onItemClick(v));
            itemView.setOnLongClickListener(v -> onItemLongClick(v));
            if (markerView != null) markerView.setOnClickListener(v -> onContextMenuClick(v));
            if (subtitleView != null) subtitleView.setOnClickListener(v -> onPageClick(v));
            if (headingTextView != null) {
                headingTextView.setOnClickListener(v -> onReferenceClick(v));
                headingTextView.setOnLongClickListener(v -> onReferenceLongClick(v));
            }
            if (crossRefView != null) crossRefView.setOnLongClickListener(v -> onNoteLongClick(v));
            if (noteView != null) noteView.setOnLongClickListener(v -> onTouchDown(v));
            if (subtitleTextView != null)
                subtitleTextView.setOnLongClickListener(v -> onTouchUp(v));
            // The holder starts with the adapter's typeface at creation; bindVerse reapplies the
            // current one on every bind.
            applyTypeface(typeface);
        }

        private void onItemClick(View view) {
            if (clickListener != null) {
                int position = getBindingAdapterPosition();
                // NO_POSITION means the holder is not bound to an adapter position, for example
                // while it is being removed, so the click is dropped.
                if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position, view, this);
                }
            }
        }

        private boolean onItemLongClick(View view) {
            if (longClickListener != null) {
                int position = getBindingAdapterPosition();
                if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                    return longClickListener.onItemLongClick(position, view, this);
                }
            }
            return false;
        }

        private void onPageClick(View text) {
            if (pageListener != null) {
                // Reports the book, chapter and verse from the holder's last bind, whatever its
                // current position.
                pageListener.onPageChanged(bookId, chapterNumber, verseNumber);
            }
        }

        private void onContextMenuClick(View view) {
            if (contextMenuListener != null) {
                contextMenuListener.onContextMenu(view, this);
            }
        }

        private void onReferenceClick(View textView) {
            if (selectionListener != null) {
                int position = getBindingAdapterPosition();
                selectionListener.onReferenceClick(position, itemView, bookId, chapterNumber, verseNumber, verseNote);
            }
        }

        private boolean onReferenceLongClick(View view) {
            if (selectionListener != null) {
                return selectionListener.onReferenceLongClick(view, this);
            }
            return false;
        }

        private boolean onNoteLongClick(View view) {
            if (menuListener != null) {
                return menuListener.onNoteLongClick(view, this);
            }
            return false;
        }

        private boolean onTouchDown(View view) {
            if (touchListener != null) {
                return touchListener.onTouch(view, true, this);
            }
            return false;
        }

        private boolean onTouchUp(View view) {
            if (touchListener != null) {
                return touchListener.onTouch(view, false, this);
            }
            return false;
        }

        public void applyTypeface(Typeface newTypeface) {
            // Views are updated only when the typeface changes; a null typeface always passes this
            // check, because the equals call is skipped.
            if (newTypeface == null || !newTypeface.equals(this.verseTypeface)) {
                this.verseTypeface = newTypeface;
                // The number is drawn bold, the title and heading views bold italic, the heading
                // text italic, and the rest in the plain style.
                if (numberView != null) numberView.setTypeface(newTypeface, Typeface.BOLD);
                if (titleView != null) titleView.setTypeface(newTypeface, Typeface.BOLD_ITALIC);
                if (headingView != null) headingView.setTypeface(newTypeface, Typeface.BOLD_ITALIC);
                if (crossRefView != null) crossRefView.setTypeface(newTypeface);
                if (subtitleView != null) subtitleView.setTypeface(newTypeface);
                if (subtitleTextView != null) subtitleTextView.setTypeface(newTypeface);
                if (noteView != null) noteView.setTypeface(newTypeface);
                if (headingTextView != null)
                    headingTextView.setTypeface(newTypeface, Typeface.ITALIC);
            }
        }
    }

    public void bindVerse(VerseViewHolder holder, int position) {

        // Positions past the end, or a null list, leave the holder with whatever it showed before.
        if (items == null || position >= items.size()) {
            return;
        }
        VerseItem item = (VerseItem) items.get(position);
        if (item == null) return;

        // Has no effect when the holder already uses this typeface.
        holder.applyTypeface(typeface);

        int number = item.getVerse();
        holder.numberView.setText(String.valueOf(number));

        CharSequence charSequence = item.getFormattedText();
        holder.bookId = item.getBook();
        holder.chapterNumber = item.getChapter();
        holder.verseNumber = item.getVerse();
        holder.verseTitle = item.getText();
        holder.paragraphIndex = item.getMark();
        holder.selected = item.isFlagged();
        holder.verseSubtitle = item.getNote();
        holder.verseHeading = item.getNoteDate();
        holder.verseText = item.getFormattedExtraText();
        holder.verseStyle = item.getSecondaryText();

        // For verse 3 this reads headings[2], which supplies the heading view's text only if that
        // entry is also verse 3.
        if (headings != null && holder.verseNumber - 1 < headings.size()) {
            VerseItem refItem = (VerseItem) headings.get(holder.verseNumber - 1);
            if (refItem != null && refItem.getVerse() == holder.verseNumber) {
                holder.verseCrossRef = refItem.getSecondaryText();
            } else {
                holder.verseCrossRef = null;
            }
        } else {
            holder.verseCrossRef = null;
        }

        // Flagged items are drawn in italics in the main text view.
        int style = holder.selected ? Typeface.ITALIC : Typeface.NORMAL;
        if (charSequence != null) {
            int indentWidth;
            // Unnumbered rows use base padding plus spacing; numbered verses 7, 42 and 150 take
            // the one-, two- and three-digit widths, so the first line starts after the number.
            if (!numbered) {
                indentWidth = basePaddingPx + spacingPx;
            } else if (number < 10) {
                indentWidth = oneDigitWidth;
            } else if (number < 100) {
                indentWidth = twoDigitWidth;
            } else {
                indentWidth = threeDigitWidth;
            }

            SpannableString spannableString = new SpannableString(charSequence);
            // The first line is indented by indentWidth and each wrapped line by indentPx.
            LeadingMarginSpan.Standard marginSpan = new LeadingMarginSpan.Standard(indentWidth, indentPx);
            spannableString.setSpan(marginSpan, 0, spannableString.length(), SPAN_EXCLUSIVE_EXCLUSIVE);

            holder.textView.setTypeface(typeface, style);
            if (executor != null && !executor.isShutdown()) {
                try {
                    // Blanking the text first stops a recycled row from showing its previous verse
                    // while the future is pending.
                    holder.textView.setText("");
                    // Set again before the metrics params are read, so the precomputed layout is
                    // measured with the typeface and style actually shown.
                    holder.textView.setTypeface(typeface, style);
                    holder.textView.setTextFuture(PrecomputedTextCompat.getTextFuture(spannableString, TextViewCompat.getTextMetricsParams(holder.textView), executor));
                } catch (Exception e) {
                    // Any failure to start the future falls back to setting the spanned text
                    // directly on the main thread.
                    holder.textView.setText(spannableString);
                }
            } else {
                holder.textView.setText(spannableString);
            }
        } else {
            holder.textView.setTypeface(typeface, style);
            // Without formatted text, the plain text is shown with no indent span.
            holder.textView.setText(item.getText());
        }

        int verseNumber = holder.verseNumber, chapterNumber = holder.chapterNumber, paragraphIndex = holder.paragraphIndex;
        // Stays empty unless a matching heading is found; the value ends up in verseNote for
        // onReferenceClick.
        String headText = "";

        holder.markerView.setColorFilter(textColor);

        if (headings != null && verseNumber - 1 < headings.size()) {
            try {
                VerseItem headItem = (VerseItem) headings.get(verseNumber - 1);
                // A heading is shown only for an entry of the same verse that has non-empty text.
                if (headItem != null && headItem.getVerse() == verseNumber && headItem.getText() != null && !headItem.getText().isEmpty()) {

                    headText = headItem.getText();

                    SpannableString spannableString = new SpannableString(headText);
                    // Headings always take the unnumbered indent, whatever the verse number's
                    // length.
                    int margin = basePaddingPx + spacingPx;

                    LeadingMarginSpan.Standard marginSpan = new LeadingMarginSpan.Standard(margin, indentPx);
                    spannableString.setSpan(marginSpan, 0, spannableString.length(), SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (executor != null && !executor.isShutdown()) {
                        try {
                            holder.headingTextView.setText("");
                            holder.headingTextView.setVisibility(View.VISIBLE);
                            holder.headingTextView.setTextFuture(PrecomputedTextCompat.getTextFuture(spannableString, TextViewCompat.getTextMetricsParams(holder.headingTextView), executor));
                        } catch (Exception e) {
                            holder.headingTextView.setText(spannableString);
                        }
                    } else {
                        holder.headingTextView.setText(spannableString);
                    }
                    // Visibility is set again after both the precompute path and its fallbacks.
                    holder.headingTextView.setVisibility(View.VISIBLE);
                } else {
                    holder.headingTextView.setVisibility(View.GONE);
                    holder.headingTextView.setText("");
                }
            } catch (Exception e) {
                // Errors while building the heading are reported to Crashlytics, and the heading
                // view keeps whatever state it already had.
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            holder.headingTextView.setVisibility(View.GONE);
            holder.headingTextView.setText("");
        }
        holder.verseNote = headText;

        // When on, the item's secondary text fills titleView and the matching heading entry's
        // secondary text fills headingView; either view is hidden when its text is empty.
        if (showSubtitles) {
            if (holder.verseStyle != null && !holder.verseStyle.isEmpty()) {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(holder.verseStyle);
            } else {
                holder.titleView.setVisibility(View.GONE);
            }

            if (holder.verseCrossRef != null && !holder.verseCrossRef.isEmpty()) {
                holder.headingView.setVisibility(View.VISIBLE);
                holder.headingView.setText(holder.verseCrossRef);
            } else {
                holder.headingView.setVisibility(View.GONE);
            }
        } else {
            holder.titleView.setVisibility(View.GONE);
            holder.headingView.setVisibility(View.GONE);
        }

        // Both switches must be on for the item's extra text, the note and the crossRef to appear;
        // otherwise all three views are hidden.
        if (showVerseNumbers && hasNotes) {
            CharSequence item12 = holder.verseText;
            if (item12 != null && item12.length() > 0) {
                if (executor != null && !executor.isShutdown()) {
                    try {
                        holder.crossRefView.setText("");
                        holder.crossRefView.setTextFuture(PrecomputedTextCompat.getTextFuture(item12, TextViewCompat.getTextMetricsParams(holder.crossRefView), executor));
                    } catch (Exception e) {
                        holder.crossRefView.setText(item12);
                    }
                } else {
                    holder.crossRefView.setText(item12);
                }
                holder.crossRefView.setVisibility(View.VISIBLE);
            } else {
                holder.crossRefView.setVisibility(View.GONE);
            }

            // When hidden is true, the note text is still set but its visibility is left unchanged
            // here.
            if (note != null && note.length() > 0 && chapterNumber == 1 && verseNumber == 1) {
                if (executor != null && !executor.isShutdown()) {
                    try {
                        holder.noteView.setText("");
                        holder.noteView.setTextFuture(PrecomputedTextCompat.getTextFuture(note, TextViewCompat.getTextMetricsParams(holder.noteView), executor));
                    } catch (Exception e) {
                        holder.noteView.setText(note);
                    }
                } else {
                    holder.noteView.setText(note);
                }
                holder.noteView.setBackground(crossRefBackground);
                if (!hidden) holder.noteView.setVisibility(View.VISIBLE);
            } else {
                holder.noteView.setVisibility(View.GONE);
            }

            // Unlike the note, this shows on verse 1 of every chapter, not only chapter 1.
            if (crossRef != null && crossRef.length() > 0 && verseNumber == 1) {
                if (executor != null && !executor.isShutdown()) {
                    try {
                        holder.subtitleTextView.setText("");
                        holder.subtitleTextView.setTextFuture(PrecomputedTextCompat.getTextFuture(crossRef, TextViewCompat.getTextMetricsParams(holder.subtitleTextView), executor));
                    } catch (Exception e) {
                        holder.subtitleTextView.setText(crossRef);
                    }
                } else {
                    holder.subtitleTextView.setText(crossRef);
                }
                if (!hidden) holder.subtitleTextView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleTextView.setVisibility(View.GONE);
            }
        } else {
            holder.crossRefView.setVisibility(View.GONE);
            holder.subtitleTextView.setVisibility(View.GONE);
            holder.noteView.setVisibility(View.GONE);
        }

        // The current verse is drawn inverted, in reading mode or when opened from a search.
        if (mode == 1 && verseNumber == currentChapter && paragraphIndex == 0 || (searchQuery != null && searchQuery.equals("Search") && verseNumber == currentChapter && paragraphIndex == 0)) {
            // Because && binds tighter than ||, either reading mode 1 or a search query equal to
            // "Search" qualifies, and both need the row's verse to equal currentChapter and a mark
            // of 0; with mode 1 and currentChapter 5, verse 5 is drawn inverted.
            holder.itemView.setBackgroundColor(textColor);
            holder.textView.setTextColor(backgroundColor);
            holder.numberView.setTextColor(accentColor);
            holder.markerView.setColorFilter(accentColor);
            holder.titleView.setTextColor(accentColor);
            holder.headingView.setTextColor(accentColor);
            // The heading text color is set only when headings are present.
            if (headings != null) holder.headingTextView.setTextColor(backgroundColor);
        } else {
            holder.itemView.setBackgroundColor(backgroundColor);
            holder.textView.setTextColor(primaryTextColor);
            holder.numberView.setTextColor(textColor);
            holder.markerView.setColorFilter(textColor);
            holder.titleView.setTextColor(secondaryTextColor);
            holder.headingView.setTextColor(tertiaryTextColor);
            if (headings != null) holder.headingTextView.setTextColor(primaryTextColor);

            // Rows with a non-zero mark take their background from colorHelper, keyed by the mark;
            // style 2 also turns the labels, marker and number to the accent color.
            if (paragraphIndex != 0) {
                holder.itemView.setBackgroundColor(colorHelper.getCachedCount(context, colorHelper.getSourceKey(paragraphIndex)));
                if (this.style == 2) {
                    holder.titleView.setTextColor(accentColor);
                    holder.headingView.setTextColor(accentColor);
                    holder.markerView.setColorFilter(accentColor);
                    holder.numberView.setTextColor(accentColor);
                }
            }
        }

        // The item's note shows in subtitleView on noteBackground only when both the resource
        // switch and hasCrossRefs are on.
        if (showCrossRefs && hasCrossRefs) {
            if (holder.verseSubtitle != null && !holder.verseSubtitle.isEmpty()) {
                holder.subtitleView.setVisibility(View.VISIBLE);
                holder.subtitleView.setText(holder.verseSubtitle);
                holder.subtitleView.setBackground(noteBackground);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }

        if (!numbered) {
            // INVISIBLE keeps the number's space in the layout, while the text uses the unnumbered
            // indent.
            holder.numberView.setVisibility(View.INVISIBLE);
        } else {
            holder.numberView.setVisibility(View.VISIBLE);
        }
        // This runs last, so it hides the heading even when a heading was found earlier in this
        // bind.
        if (!highlighted && BibleApplication.hasRemoteExtras)
            holder.headingTextView.setVisibility(View.GONE);
    }

    @Override
    public VerseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.verseItem, parent, false);
        VerseViewHolder viewHolder = new VerseViewHolder(view);
        // Only the first holder created measures the digits, unless setTypeface has cleared the
        // flag since.
        measureDigits(viewHolder.numberView);
        return viewHolder;
    }

    public void clearVerse(VerseViewHolder holder) {
        super.onViewRecycled(holder);
        // textView has no null check here, unlike the optional views below it.
        holder.textView.setText(null);
        if (holder.headingTextView != null) holder.headingTextView.setText(null);
        if (holder.crossRefView != null) holder.crossRefView.setText(null);
        if (holder.noteView != null) holder.noteView.setText(null);
        if (holder.subtitleTextView != null) holder.subtitleTextView.setText(null);
    }

    public void setHidden(boolean hidden) {
        // Takes effect for the note and crossRef views only on their next bind.
        this.hidden = hidden;
    }

}
