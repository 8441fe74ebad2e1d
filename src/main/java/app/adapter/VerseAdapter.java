/*
 * Binds a list of VerseItem rows in a RecyclerView: verse text, book name, chapter and verse
 * numbers, an optional second line, and any saved mark, comment and note date. For each bind the
 * book's ChapterInfo comes from a per-adapter SparseArray or the repository. The VerseDetail for
 * book, line and verse comes from AdConfigStore, or from the repository, which then fills that
 * store. Text is measured through PrecomputedTextCompat on a single-thread executor, which is shut
 * down when the adapter leaves its RecyclerView; after that, text is set directly. Theme colors
 * and two display flags are static and loaded once until resetPrefs, and setVerses supplies a
 * second-line list, an overlay and a filter string that changes what rows show.
 */
package app.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.text.PrecomputedTextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AppUtils;
import app.ads.BibleRepository;
import app.ads2.NumberFormatter;
import model.ChapterInfo;
import model.VerseDetail;
import model.VerseItem;
import app.res2.ResIdsC;
import app.res2.ResIdsU;
import app.res2.ResIdsX;
import app.res2.ResIdsY;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VerseAdapter extends RecyclerView.Adapter {
    private final Context context;
    /**
     * One background thread runs every precompute task in order; it is not recreated after
     * shutdown, so binds check isShutdown and fall back to plain setText.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AppUtils utils = AppUtils.INSTANCE;
    private final BibleRepository repository = BibleRepository.INSTANCE;
    private final ArrayList items;
    /**
     * Maps a book number to its ChapterInfo and is filled in bindVerse; nothing in this class
     * removes entries, and a null repository result is not stored, so that book is asked for again
     * on each bind.
     */
    private final SparseArray chapterCache = new SparseArray();
    private VerseClickListener clickListener;
    private VerseSelectListener selectListener;
    private VerseLongClickListener longClickListener;
    private Typeface typeface;
    /**
     * Optional second-line entries matched to items by position, set through setVerses.
     */
    private ArrayList verses;
    /**
     * Compared with "Search" and "Note" in bindVerse; null selects neither mode.
     */
    private String filter;
    private RelativeLayout overlay;
    private static int accentColor, selectedColor;
    private static int backgroundColor, textColor, highlightColor;
    /**
     * Loaded together in loadPrefs; resetPrefs clears only prefsLoaded, so the next adapter reads
     * all of them again.
     */
    private static boolean showVerseNumbers, compactMode, prefsLoaded = false;

    public VerseAdapter(Context context, ArrayList verses) {
        this.context = context;
        this.items = verses;
        this.typeface = utils.getTypeface(context);
        loadPrefs();
    }

    private void loadPrefs() {
        if (!prefsLoaded) {
            accentColor = utils.getThemeColor(context, "inbeAupb");
            selectedColor = utils.getThemeColor(context, "jaehjuWidvn");
            backgroundColor = ContextCompat.getColor(context, ResIdsU.background);
            textColor = ContextCompat.getColor(context, ResIdsU.textPrimary);
            highlightColor = ContextCompat.getColor(context, ResIdsU.textHighlight);
            // True only when the commentsEnabled string is exactly "1"; bindVerse shows comments
            // and note dates only then.
            showVerseNumbers = context.getResources().getString(ResIdsC.commentsEnabled).equals("1");
            SharedPreferences prefs = utils.getPreferences(context.getApplicationContext());
            // The "modType" preference defaults to 1, so compact mode needs a stored 2; missing
            // preferences also leave it off.
            compactMode = prefs != null && prefs.getInt("modType", 1) == 2;
            prefsLoaded = true;
        }
    }

    public static void resetPrefs() { prefsLoaded = false; }

    /**
     * Reached by tapping the comment view; the position passed on is -1 when the holder is no
     * longer bound.
     */
    private void onVerseClicked(VerseHolder holder, int book, int line, int verse, View v) {
        if (selectListener != null) {
            selectListener.onVerseSelected(holder.getBindingAdapterPosition(), book, line, verse);
        }
    }

    private void onVerseTapped(VerseHolder holder, String bookName, int line, int chapter, int verse, View v) {
        // -1 means the holder is no longer bound, so a tap on a row being removed is ignored.
        if (holder.getBindingAdapterPosition() == -1) return;
        // Passes the bind-time book name, line, chapter and verse, the repository's color for that
        // chapter, a zero and the current filter to saveLastReadAndOpen.
        utils.saveLastReadAndOpen(context, bookName, line, chapter, verse,
                repository.getVerseColor(context, chapter), 0, filter);
    }

    private void onBookmarkClicked(VerseHolder holder, View v) {
        int pos = holder.getBindingAdapterPosition();
        // Only a bound holder with a listener set is reported.
        if (pos != -1 && clickListener != null) {
            clickListener.onItemClick(pos, v, holder);
        }
    }

    @Override
    public VerseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(ResIdsY.verseItem, parent, false);
        return new VerseHolder(view);
    }

    public class VerseHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView textView, subtextView;
        public TextView numberView, titleView, verseView, headerView, commentView, extraView, footerView, noteView;
        public ImageView iconView;
        public ConstraintLayout container;
        public CharSequence verseText;
        public String query;
        public int chapter, verse, book, lineNumber;

        public VerseHolder(View view) {
            super(view);
            textView = view.findViewById(ResIdsX.verseText);
            numberView = view.findViewById(ResIdsX.numberText);
            titleView = view.findViewById(ResIdsX.bookTitle);
            verseView = view.findViewById(ResIdsX.verseNumber);
            headerView = view.findViewById(ResIdsX.headerText);
            commentView = view.findViewById(ResIdsX.commentText);
            iconView = view.findViewById(ResIdsX.bookmarkIcon);
            container = view.findViewById(ResIdsX.verseContainer);
            noteView = view.findViewById(ResIdsX.noteText);
            subtextView = view.findViewById(ResIdsX.subText);
            extraView = view.findViewById(ResIdsX.extraText);
            footerView = view.findViewById(ResIdsX.footerText);
            // The comment background is set once per holder, from the selectedColor cached when
            // the holder is created.
            if (commentView != null) commentView.setBackgroundColor(selectedColor);
            view.setOnLongClickListener(v -> onLongPress(v));
        }

        private boolean onLongPress(View v) {
            if (longClickListener != null) {
                int pos = getBindingAdapterPosition();
                // The long press is consumed only when the holder is bound and the listener
                // returns true.
                return pos != -1 && longClickListener.onItemLongClick(pos, v, this);
            }
            return false;
        }
    }

    public interface VerseLongClickListener {
        boolean onItemLongClick(int pos, View v, VerseHolder holder);
    }

    public interface VerseClickListener {
        void onItemClick(int pos, View v, VerseHolder holder);
    }

    public interface VerseSelectListener {
        void onVerseSelected(int pos, int book, int line, int verse);
    }

    @Override public int getItemCount() { return (items != null) ? items.size() : 0; }
    public void setSelectListener(VerseSelectListener l) { this.selectListener = l; }
    public void setLongClickListener(VerseLongClickListener l) { this.longClickListener = l; }
    public void setClickListener(VerseClickListener l) { this.clickListener = l; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindVerse((VerseHolder) holder, position);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Once shut down the executor is not recreated, so every later bind takes the direct
        // setText path.
        if (executor != null && !executor.isShutdown()) executor.shutdown();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Delegates to clearHolder, which also makes the base-class call.
        clearHolder((VerseHolder) holder);
    }

    public void bindVerse(VerseHolder holder, int position) {
        VerseItem item = (VerseItem) items.get(position);
        if (item != null) {
            holder.chapter = item.getChapter();
            holder.verse = item.getVerse();
            holder.query = item.getText();
            holder.verseText = item.getFormattedText();
            holder.book = item.getBook();
            // lineNumber takes the chapter value too; it is the number shown before the colon and
            // part of the VerseDetail key.
            holder.lineNumber = item.getChapter();

            // Search results hide the bookmark icon and the comment; the comment block further
            // down can show the comment again when comments are enabled and one exists.
            if (filter != null && filter.equals("Search")) {
                holder.iconView.setVisibility(View.GONE);
                holder.commentView.setVisibility(View.GONE);
            }

            ChapterInfo chapter = (ChapterInfo) chapterCache.get(holder.book);
            if (chapter == null) {
                chapter = repository.getVerseByNumber(context, holder.book);
                if (chapter != null) chapterCache.put(holder.book, chapter);
            }

            // Without ChapterInfo the tap goes to chapter 1 with an empty book name.
            int chapterNum = (chapter != null) ? chapter.getNumber() : 1;
            String bookName = (chapter != null) ? chapter.getName() : "";

            app.ads.AdConfigStore adCache = app.ads.AdConfigStore.INSTANCE;
            VerseDetail vm = null;
            // Only non-null details are stored, so verses without a mark go back to the repository
            // on every bind.
            if (adCache.contains(holder.book, holder.lineNumber, holder.verse)) {
                vm = adCache.get(holder.book, holder.lineNumber, holder.verse);
            } else {
                vm = repository.getVerseMark(holder.book, holder.lineNumber, holder.verse);
                if (vm != null) {
                    adCache.put(holder.book, holder.lineNumber, holder.verse, vm);
                }
            }

            boolean isBold = false;
            int tagId = 0;
            String commentText = "";
            String noteText = "";

            if (vm != null) {
                isBold = vm.isFlagged();
                tagId = vm.getMark();
                commentText = vm.getNote();
                // A null note becomes empty so the isEmpty check further down can't fail.
                if (commentText == null) commentText = "";
                noteText = vm.getNoteDate();
            }

            // Apply text and style
            holder.textView.setText("");
            // Flagged verses are drawn in italic, all others in normal style.
            int style = isBold ? Typeface.ITALIC : Typeface.NORMAL;
            holder.textView.setTypeface(this.typeface, style);

            // The text was cleared just before so a recycled row doesn't show the old verse while
            // the new one is measured; if building the future throws, the text is set directly.
            if (executor.isShutdown()) {
                holder.textView.setText(holder.verseText);
            } else {
                try {
                    holder.textView.setTextFuture(PrecomputedTextCompat.getTextFuture(holder.verseText, TextViewCompat.getTextMetricsParams(holder.textView), executor));
                } catch (Exception e) { holder.textView.setText(holder.verseText); }
            }

            holder.verseView.setText(String.valueOf(holder.verse));
            holder.titleView.setText(bookName);
            // Shows the line number followed by a colon, so 3 gives "3:".
            holder.numberView.setText(String.format("%s:", holder.lineNumber));

            // Subtext logic
            if (verses != null && position < verses.size()) {
                // The second line shows only when verses has an entry at this position with
                // non-null text; otherwise its text is cleared.
                if (((VerseItem) verses.get(position)).getText() != null) {
                    holder.subtextView.setVisibility(View.VISIBLE);
                    String subText = ((VerseItem) verses.get(position)).getText();
                    if (executor.isShutdown()) {
                        holder.subtextView.setText(subText);
                    } else {
                        try {
                            holder.subtextView.setText("");
                            holder.subtextView.setTypeface(this.typeface, Typeface.ITALIC);
                            holder.subtextView.setTextFuture(PrecomputedTextCompat.getTextFuture(subText, TextViewCompat.getTextMetricsParams(holder.subtextView), executor));
                        } catch (Exception e) { holder.subtextView.setText(subText); }
                    }
                } else {
                    holder.subtextView.setText("");
                }
            } else {
                holder.subtextView.setText("");
            }

            // Coloring logic
            if (tagId != 0) {
                // Background logic
                app.ads2.AppUtils adUtils = app.ads2.AppUtils.INSTANCE;
                // A nonzero mark picks its background color through adUtils from the mark's source
                // key; mark 0 restores the theme background, which also clears a color left by a
                // recycled row.
                holder.itemView.setBackgroundColor(adUtils.getCachedCount(context, adUtils.getSourceKey(tagId)));
            } else {
                holder.itemView.setBackgroundColor(backgroundColor);
            }

            // Text colors
            if (tagId != 0 && compactMode) {
                // The highlight text color is used only when the verse is marked and compact mode
                // is on.
                holder.iconView.setColorFilter(highlightColor);
                holder.numberView.setTextColor(highlightColor);
                holder.verseView.setTextColor(highlightColor);
                holder.titleView.setTextColor(highlightColor);
            } else {
                holder.iconView.setColorFilter(accentColor);
                holder.numberView.setTextColor(textColor);
                holder.verseView.setTextColor(textColor);
                holder.titleView.setTextColor(textColor);
            }

            // Comments show only with the flag on and non-empty text, and the note date only in
            // "Note" mode.
            if (showVerseNumbers) {
                if (!commentText.isEmpty()) {
                    holder.commentView.setVisibility(View.VISIBLE);
                    holder.commentView.setText(commentText);
                    if (filter != null && filter.equals("Note")) {
                        holder.noteView.setVisibility(View.VISIBLE);
                        // The formatted date is wrapped in parentheses, so X becomes "(X)"; a null
                        // date reaches the formatter as the string "null".
                        String formattedNote = "(" + NumberFormatter.INSTANCE.format(String.valueOf(noteText)) + ")";
                        holder.noteView.setText(formattedNote);
                    } else {
                        holder.noteView.setVisibility(View.GONE);
                    }
                } else {
                    holder.commentView.setVisibility(View.GONE);
                    holder.noteView.setVisibility(View.GONE);
                }
            } else {
                holder.commentView.setVisibility(View.GONE);
                holder.noteView.setVisibility(View.GONE);
            }

            // Click listeners
            holder.commentView.setOnClickListener(v -> onVerseClicked(holder, holder.book, holder.lineNumber, holder.verse, v));
            // The tap captures bookName and chapterNum from this bind; all three listeners are set
            // again on each bind, so a recycled row never acts on its previous verse.
            holder.itemView.setOnClickListener(v -> onVerseTapped(holder, bookName, holder.lineNumber, chapterNum, holder.verse, v));
            holder.iconView.setOnClickListener(v -> onBookmarkClicked(holder, v));

            // Any bind with a filter other than "Search" hides the overlay.
            if (filter != null && !filter.equals("Search") && overlay != null) {
                overlay.setVisibility(View.INVISIBLE);
            }

            // Verse number, title, line number and extra view use bold italic; header, comment,
            // footer and note keep the typeface's normal style.
            if (holder.verseView != null) holder.verseView.setTypeface(this.typeface, Typeface.BOLD_ITALIC);
            if (holder.titleView != null) holder.titleView.setTypeface(this.typeface, Typeface.BOLD_ITALIC);
            if (holder.numberView != null) holder.numberView.setTypeface(this.typeface, Typeface.BOLD_ITALIC);
            if (holder.extraView != null) holder.extraView.setTypeface(this.typeface, Typeface.BOLD_ITALIC);
            if (holder.headerView != null) holder.headerView.setTypeface(this.typeface);
            if (holder.commentView != null) holder.commentView.setTypeface(this.typeface);
            if (holder.footerView != null) holder.footerView.setTypeface(this.typeface);
            if (holder.noteView != null) holder.noteView.setTypeface(this.typeface);
        }
    }

    public void clearHolder(VerseHolder holder) {
        // The base-class onViewRecycled is called here because the override above calls only this
        // method; clearing both text views drops the previous verse's text.
        super.onViewRecycled(holder);
        holder.textView.setText(null);
        if (holder.subtextView != null) holder.subtextView.setText(null);
    }

    public void setVerses(ArrayList verses, RelativeLayout navigation, String filter) {
        // Nothing is refreshed here; the new values take effect as rows are next bound.
        this.verses = verses;
        this.overlay = navigation;
        this.filter = filter;
    }

    public void refreshItem(int position) {
        // Positions outside the list are ignored rather than passed to notifyItemChanged.
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        // Every row rebinds so all text views take the new typeface.
        notifyDataSetChanged();
    }
}
