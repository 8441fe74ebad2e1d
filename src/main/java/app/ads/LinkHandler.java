/*
 * A shared movement method for TextViews that opens verse links. When a finger lifts over a
 * URLSpan whose URL starts with "B", onTouchEvent parses the reference and a new thread looks up
 * the book in BibleRepository. The result is posted to the main looper, where showLink opens the
 * passage through AppUtils. setContexts must be called first, and both references are weak, so a
 * collected context or activity just stops links from opening.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import model.ChapterInfo;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class LinkHandler extends LinkMovementMethod {
	/**
	 * Handles every other touch: flings are reported as handled and long presses do nothing.
	 */
	final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent event) {
		}
	});

	private WeakReference contextRef;
	private WeakReference activityRef;

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

		if(event.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Converts the touch point to layout coordinates by removing padding and adding
			// scroll, so the offset matches the character under the finger.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
			if(link.length != 0){
				Reference reference = contextRef;
				Context context = reference != null ? (Context) reference.get() : null;
				if(context == null) return true;
				String val = link[0].getURL();
				// Example: "B:5 3:16-18" splits into "B:5" and "3:16-18". The 5 goes to the
				// lookup, book becomes 3 and verseNumber becomes 16. Each number passes through
				// parseIntOr with 0 as the fallback argument.
				if(val.startsWith("B")){
					BibleRepository dbHelper = BibleRepository.INSTANCE;
					Thread thread;
					String[] verseLink = val.split(" ");
					if(verseLink.length > 1){
						String[] bookNumber = verseLink[0].split(":");
						String[] fromVerse = verseLink[1].split(":");
						if(bookNumber.length > 1 && fromVerse.length > 1){
							int book = AppUtils.INSTANCE.parseIntOr(fromVerse[0], 0);
							String[] verses = fromVerse[1].split("-");

							if(verses.length > 0){
								int verseNumber = AppUtils.INSTANCE.parseIntOr(verses[0], 0);
								// Look up the book off the main thread
								thread = new Thread(() -> loadLinkData(dbHelper, context, bookNumber, book, verseNumber));
								thread.start();
							}
						}
					}
					// Every "B" link consumes the touch, even when its text is malformed and
					// nothing opens.
					return true;
				}
			}
		}
		return gestureDetector.onTouchEvent(event);
	}

	private void loadLinkData(BibleRepository dbHelper, Context context, String[] bookNumber, int book, int verseNumber){
		ChapterInfo verse = dbHelper.getVerseByNumber(context, AppUtils.INSTANCE.parseIntOr(bookNumber[1], 0));
		if(verse != null){
			String chapterTitle = verse.getName();
			int bookNumbers = verse.getNumber();
			int verseNumbers = dbHelper.getVerseColor(context, bookNumbers);
			new Handler(Looper.getMainLooper()).post(() -> showLink(chapterTitle, book, bookNumbers, verseNumber, verseNumbers));
		}
	}

	private void showLink(String chapterTitle, int book, int bookNumber, int verseNumber, int color){
		Reference reference = activityRef;
		Activity activity = reference != null ? (Activity) reference.get() : null;
		// Skipped when the activity has been collected or is finishing by the time the lookup
		// returns.
		if(activity != null && !activity.isFinishing()){
			AppUtils.INSTANCE.saveLastReadAndOpen(activity, chapterTitle , book, bookNumber, verseNumber, color, 1, "Link");
		}
	}

	private LinkHandler() {
	}

	/**
	 * The Holder class loads on the first getInstance call, so the single instance is created
	 * lazily and only once.
	 */
	private static abstract class Holder {
		private static final LinkHandler instance = new LinkHandler();

		static LinkHandler get() {
			return instance;
		}
	}

	public static LinkHandler getInstance(){
		return LinkHandler.Holder.get();
	}

	/**
	 * Each call replaces both references, so the most recent caller receives link navigation.
	 */
	public void setContexts(Context context, Activity activity){
		activityRef = new WeakReference(activity);
		contextRef = new WeakReference(context);
	}
}
