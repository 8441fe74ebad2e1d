/*
 * Opens a dialog for one verse that shows its book, chapter, number and text, along with any saved
 * note. The user can save or delete that note. Lookups in BibleRepository resolve the verse and
 * its book record, and each falls back to the caller's arguments when a record is missing. Both
 * save and delete write through the repository, then notify the ActivityContext, then start the
 * screen picked by act with reading-position extras. The context must unwrap to an object that is
 * both an AppCompatActivity and an ActivityContext; otherwise nothing is shown.
 */
package app.books;

import app.ads.AppUtils;
import app.ads.BibleRepository;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.InputType;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import b3.ActivityContext;

import bible.teenagers.BibleApplication;
import bible.teenagers.temptinivok.BeseechHonesty;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.FolloweHorseme;
import bible.teenagers.temptinivok.PlantiCloth;
import bible.teenagers.activities.SearchActivity;

import app.res2.Colors;
import app.res2.Layouts;
import app.res2.Styles;
import app.res2.ViewIds;

import app.ads2.NumberFormatter;

import model.VerseDetail;
import model.VerseItem;

import androidx.core.content.ContextCompat;

/**
 * Singleton: the save and delete handlers use values taken when their menu opens, so opening
 * another verse menu does not change what an already open one writes.
 */
public enum VerseMenuDialog {
    INSTANCE;

    @SuppressLint("SetTextI18n")
    public void showVerseMenu(Context context, int book, int chap, int ver, String act){
        if (context == null) return;    
        AppUtils appUtils = AppUtils.INSTANCE;
        Context baseContext = context;
        // Keeps unwrapping while the current context lacks either type, so it stops only on a
        // context that has both or on one that is not a wrapper.
        while (baseContext instanceof ContextWrapper
            && (!(baseContext instanceof AppCompatActivity) || !(baseContext instanceof ActivityContext))) {
            baseContext = ((ContextWrapper) baseContext).getBaseContext();
        }
        if (!(baseContext instanceof ActivityContext)) return;    
        ActivityContext ctx = (ActivityContext) baseContext;
        if (!(baseContext instanceof AppCompatActivity)) return;    
        AppCompatActivity activity = (AppCompatActivity) baseContext;
        BibleRepository rep = BibleRepository.INSTANCE;
        // vItem may be null. The text and note fields then fall back to empty values or to the
        // arguments.
        final VerseItem vItem = rep.findVerseDetail(context, book, chap, ver, "",null);  
        Dialog dialog = new Dialog(context, Styles.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(context);
        final LinearLayout linearLayout = (LinearLayout) inflater.inflate(Layouts.verseMenuDialog, null);
        // Divides a raw 3000 by scaledDensity. For example, a scaledDensity of 3 gives a minimum
        // height of 1000 px.
        linearLayout.setMinimumHeight((int)(3000 / context.getResources().getDisplayMetrics().scaledDensity));
        String verseContent = "";
        // The book record is looked up from the verse's book id, and it supplies bkNum, bk and
        // the note's book.
        final var ch = vItem != null ? 
                rep.getVerseByNumber(context, vItem.getBook()) : null;        
        if(vItem != null){
            verseContent = vItem.getText();
        }        
        String bk = "";
        int bkNum = 0;
        // Without a book record, the name stays "" and bkNum stays 0, and both flow into the
        // intent extras.
        if(ch != null) {
            bkNum = ch.getNumber();
            bk = ch.getName();
        }        
        int colorEvidence = appUtils.getThemeColor(context, "inbeAupb");        
        final int noteBook = ch != null ? ch.getBookId() : book;
        // Uses the verse record's chapter when it exists, else the chap argument.
        final int noteChap = vItem != null ? vItem.getChapter() : chap;
        String noteContent = "";
        // Looked up with the raw arguments, not with noteBook or noteChap.
        VerseDetail vd = rep.getVerseMark(book, chap, ver);
        if(vd != null) noteContent = vd.getNote();
        TextView txtVerseContent = linearLayout.findViewById(ViewIds.verseContent);
        TextView txtVerNum = linearLayout.findViewById(ViewIds.verseNumber);
        TextView txtChap = linearLayout.findViewById(ViewIds.chapter);
        TextView txtBook = linearLayout.findViewById(ViewIds.bookName);
        final EditText etNote = linearLayout.findViewById(ViewIds.noteInput);
        TextView txtNoteQuant = linearLayout.findViewById(ViewIds.noteCount);

        // Swallows selection errors thrown on touch in non-editable text
        ArrowKeyMovementMethod arrowKeyNC = new ArrowKeyMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable spans, MotionEvent event) {
                try {
                    return super.onTouchEvent(widget, spans, event);
                } catch (IndexOutOfBoundsException e) {
                    return true;
                }
            }
        };
        // One instance serves all five text views.
        txtVerseContent.setMovementMethod(arrowKeyNC);
        txtVerNum.setMovementMethod(arrowKeyNC);
        txtChap.setMovementMethod(arrowKeyNC);
        txtBook.setMovementMethod(arrowKeyNC);
        txtNoteQuant.setMovementMethod(arrowKeyNC);

        final Button btSave = linearLayout.findViewById(ViewIds.okButton);
        final var btGoToChap = linearLayout.findViewById(ViewIds.cancelButton);
        final Button btDelete = linearLayout.findViewById(ViewIds.deleteButton);
        dialog.setOnDismissListener(d -> {});
        final ImageView ivCloseDialog = linearLayout.findViewById(ViewIds.closeButton);        
        ivCloseDialog.setOnClickListener(view -> {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        });                
        if (etNote != null) {    
            // The keyboard shows a Done action, and the field takes plain text input.
            etNote.setImeOptions(EditorInfo.IME_ACTION_DONE);    
            etNote.setRawInputType(InputType.TYPE_CLASS_TEXT);    
            android.graphics.drawable.Drawable bg = etNote.getBackground();
            // Only a GradientDrawable background is recolored; any other background is left as it
            // is.
            if (bg instanceof android.graphics.drawable.GradientDrawable) {
                android.graphics.drawable.GradientDrawable shape =
                    (android.graphics.drawable.GradientDrawable) bg;
                shape.setColor(appUtils.getThemeColor(context, "jaehjuWidvn"));
                float borderWidth = 1f * context.getResources().getDisplayMetrics().density; // 1dp
                // Truncates to whole pixels. For example, a density of 2.75 gives a 2 px stroke.
                shape.setStroke((int)borderWidth, colorEvidence);
            }
        }
        txtBook.setText(bk);
        txtBook.setTextColor(colorEvidence);        
        // Shows the chap argument followed by a colon, for example "3:".
        txtChap.setText(String.format("%s:", chap));
        txtChap.setTextColor(colorEvidence);        
        txtVerNum.setText(String.valueOf(ver));
        txtVerNum.setTextColor(colorEvidence);        
        txtVerseContent.setText(verseContent);        
        if(!noteContent.isEmpty()) {
            // Only the part before the first "|" is put into the editor. "text|x" shows "text". A
            // note made only of pipes, such as "||", splits to an empty array and takes the else
            // path.
            String[] arrTag = noteContent.split("\\|");
            if (arrTag.length > 0) {
                if (etNote != null) etNote.setText(arrTag[0]);
                NumberFormatter numberFormatter = NumberFormatter.INSTANCE;
                // vd is non-null here, because noteContent is non-empty only when vd was found.
                txtNoteQuant.setText("(" + numberFormatter.format(vd.getNoteDate()) + ")");
            } else {
                txtNoteQuant.setVisibility(View.GONE);
                btDelete.setEnabled(false);
                btDelete.setTextColor(ContextCompat.getColor(context, Colors.disabledText));
            }
        } else {
            // With no note there is nothing to delete, so the delete button is disabled and
            // greyed.
            txtNoteQuant.setVisibility(View.GONE);
            btDelete.setEnabled(false);
            btDelete.setTextColor(ContextCompat.getColor(context, Colors.disabledText));
        }
        dialog.setContentView(linearLayout);
        if (activity != null && !activity.isFinishing()) {
            dialog.show();
        }        
        Intent intent;        
        // act must not be null, because switching on a null String throws. Any value other than
        // the four listed opens DecreeBroke.
        switch (act) {
            case "Search" -> {
                intent = new Intent(context, SearchActivity.class);
                // The Search target also resets the application-wide extrasRealmName to "".
                BibleApplication.extrasRealmName = "";
            }
            case "Note" -> intent = new Intent(context, BeseechHonesty.class);
            case "Mark" -> intent = new Intent(context, FolloweHorseme.class);
            case "Fav" -> intent = new Intent(context, PlantiCloth.class);
            default -> intent = new Intent(context, DecreeBroke.class);
        }        
        // One intent is shared by save and delete, and primitive extras are copied now. "Chap"
        // therefore holds the chapter as of opening, and the handlers write to the values taken
        // then.
        intent.putExtra("Book", bkNum);  
        intent.putExtra("obedienTenonsColores", book);  
        intent.putExtra("Chap", noteChap);         
        // The count from getVerseColor is keyed by bkNum, so it is asked for book 0 when no book
        // record was found.
        int bookChapNum = rep.getVerseColor(context, bkNum);
        intent.putExtra("ChapQuant", bookChapNum);  
        intent.putExtra("BookName", bk);  
        intent.putExtra("Ver", ver);  
        // Both handlers replace this string with an int under the same key: 1 for save, 2 for
        // delete.
        intent.putExtra("eprogeniUzhq", "HabitatAsaph");        
        if(btSave != null) {
            btSave.setTextColor(colorEvidence);
            btSave.setOnClickListener(view -> {
                if(etNote != null){
                    // Trimmed first, so "  hi  " is saved as "hi". Input that is only whitespace
                    // saves nothing, though the dialog still closes.
                    String input = etNote.getText().toString().trim();
                    if (!input.isEmpty()) {   
                        // Writes to noteBook, the id from the book record when found, else the
                        // book argument.
                        rep.saveNote(noteBook, noteChap, ver, input, "");                        
                        // Clicks already run on the UI thread, so this runs at once, before the
                        // dismiss below.
                        activity.runOnUiThread(() -> {      
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            intent.putExtra("eprogeniUzhq", 1); 
                            intent.putExtra("xpraisFoolis", input);                             
                            // setFlags replaces any earlier flags, so only REORDER_TO_FRONT is
                            // used. An existing instance of the target is then brought forward,
                            // not stacked again.
                            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  
                            // The activity is told about the new note before the next screen
                            // starts.
                            ctx.onNoteChanged(ver, input, ""); 
                            appUtils.startActivityDebounced(activity, intent);
                        });
                    }
                } 
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                } 
            });
        }
        if(btDelete != null) {
            btDelete.setOnClickListener(view -> {
                // The note is cleared even when the activity is closing. Only the notification and
                // navigation are skipped in that case.
                rep.clearVerseNote(noteBook, noteChap, ver); 
                activity.runOnUiThread(() -> {    
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    intent.putExtra("eprogeniUzhq", 2);  
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    ctx.onNoteChanged(ver, "", "");                       
                    appUtils.startActivityDebounced(activity, intent);
                    // Dismissal sits inside the runnable, so it is skipped when the activity is
                    // finishing or destroyed.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                });
            });
        }
        if(btGoToChap != null) {
            // This button only closes the dialog; it writes nothing and starts nothing.
            btGoToChap.setOnClickListener(view -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });        
        }
    } 
}
