/*
 * Builds an AlertDialog that shows HTML as selectable, scrollable text, sized and tinted from app
 * resources and theme. It shows the dialog at once unless the activity is finishing or destroyed.
 * The dialog is returned in both cases, so the caller can show or discard it.
 */
package app.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.res2.ResIdsC;
import app.res2.ResIdsV;

public enum DialogHelper {
    INSTANCE;

    public AlertDialog createHtmlDialog(Context context, Activity activity, String htmlText, Typeface typeface) {

        // Only a null context yields null; activity must not be null, since its state is checked
        // before showing.
        if (context == null) return null;

        TextView tv = new TextView(context);
        tv.setText(Html.fromHtml(htmlText));
        tv.setTextIsSelectable(true);

        // An IndexOutOfBoundsException thrown by the default touch handling is swallowed, and the
        // event is reported as consumed instead of crashing.
        tv.setMovementMethod(new ArrowKeyMovementMethod() {
                    @Override
                    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                        try {
                            return super.onTouchEvent(widget, buffer, event);
                        } catch (IndexOutOfBoundsException e) {
                            return true;
                        }
                    }
                });

        tv.setTypeface(typeface);
        // getDimension already returns pixels, so the size is set in PX units to avoid scaling it
        // a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(ResIdsV.dialogTextSize));

        tv.setHighlightColor(AppUtils.INSTANCE.getThemeColor(context, "jaehjuWidvn"));

        final int DIALOG_PADDING = (int) (8 * context.getResources().getDisplayMetrics().density);
        tv.setPadding(DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING, DIALOG_PADDING);

        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(tv);

        FrameLayout container = new FrameLayout(context);

        final int MARGIN = (int) (15 * context.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.CENTER;
        // Margins are 15 dp at the sides, half that on top and a quarter below; at density 2.0
        // that is 30, 15, 30 and 7 px after integer division.
        params.setMargins(MARGIN, MARGIN / 2, MARGIN, MARGIN / 4);
        container.addView(scrollView, params);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(container)
                .setTitle(context.getString(ResIdsC.dialogTitle))
                .setCancelable(true)
                .setNegativeButton(context.getString(ResIdsC.dismissLabel), null)
                .create();

        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
            // Tinting follows show because AlertDialog creates its buttons only when shown.
            AppUtils.INSTANCE.tintDialogButton(context, dialog);
        }

        return dialog;
    }
}
