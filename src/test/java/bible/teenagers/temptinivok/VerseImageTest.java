/*
 * Checks the verse image screen, AshesStren, reached from the home menu. A random verse is shown
 * over a bitmap background, and after ImageDownloadTask runs, some backgrounds come from
 * downloaded files. Sharing saves a JPEG and offers it through a FileProvider URI, both in a
 * chooser and straight to one app. The verse of the day is rebuilt from its stored entry,
 * including its image number. Tapping its verse opens the reader at that chapter.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmap;

import java.io.File;
import java.util.ArrayList;

import app.ads.AppUtils;
import app.ads.ImageDownloadTask;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;

/** The verse image screen: a random verse and the verse of the day over a background, shared as an image. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class VerseImageTest {

    /**
     * The content layout becomes visible only once the verse and background are loaded, so the
     * test polls for it.
     */
    private static AshesStren show(Intent intent) throws InterruptedException {
        AshesStren screen = Robolectric.buildActivity(AshesStren.class, intent).setup().get();
        TestSupport.waitFor(() -> screen.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        TestSupport.idle();
        return screen;
    }

    private static String text(AshesStren screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    /** The number of the background image shown ("2" for the image bible_teenagers_img_2). */
    private static String shownImage(AshesStren screen) {
        // The background is a bitmap whose shadow records whether it came from a resource id or a
        // file path.
        ShadowBitmap shown = shadowOf(((BitmapDrawable) screen.findViewById(R.id.backgroundLayout).getBackground()).getBitmap());
        String source = shown.getCreatedFromResId() != 0
                ? screen.getResources().getResourceEntryName(shown.getCreatedFromResId())
                : new File(shown.getCreatedFromPath()).getName();
        // Keeps the first run of digits: "bible_teenagers_img_5.nomedia" and
        // "bible_teenagers_img_5" both give "5". A name with no digit is returned unchanged.
        return source.replaceAll("\\D*(\\d+).*", "$1");
    }

    /** Taps a button of the screen and returns the share it offers, once the image is saved. */
    private static Intent share(AshesStren screen, int button) throws InterruptedException {
        screen.findViewById(button).performClick();
        // The image is saved before the chooser starts, so a started chooser means the file
        // exists.
        Intent chooser = AppStart.nextStartedPastPrompts(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aVerseOverAnImageSharedAsAnImage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Registers an outside app's activity that accepts image sends, so the direct-share button
        // has a target to resolve.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND);
        images.addDataType("image/*");
        images.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsapp, images);
        TestSupport.online();
        CitieFlying home = ReaderSteps.home();

        shadowOf(home).clickMenuItem(ResIdsX.menuRandom);
        AshesStren random = show(AppStart.nextStartedPastPrompts(home));
        // The reference has the form "Book chapter:verse", with one-digit numbers from the four
        // test books.
        assertTrue(text(random, R.id.referenceText).matches("(Genesis|Ruth|Psalms|John) \\d:\\d"));
        assertTrue(text(random, R.id.verseView).length() > 10);
        assertTrue(random.findViewById(R.id.backgroundLayout).getBackground() instanceof BitmapDrawable);

        new ImageDownloadTask(app, false).execute();
        // The download is done once both files, 4 and 5, are in the files directory.
        TestSupport.waitFor(() -> new File(app.getFilesDir(), "bible_teenagers_img_5.nomedia").isFile()
                && new File(app.getFilesDir(), "bible_teenagers_img_4.nomedia").isFile());
        boolean downloadedShown = false;
        // Each tap picks a background at random, so the loop ends once one comes from a .nomedia
        // file, or after 30 taps.
        for (int tap = 0; tap < 30 && !downloadedShown; tap++) {
            View background = random.findViewById(R.id.backgroundLayout);
            Object before = background.getBackground();
            random.findViewById(R.id.nextVerseIcon).performClick();
            // A new drawable object means the tap's background has loaded.
            TestSupport.waitFor(() -> background.getBackground() != before);
            String path = shadowOf(((BitmapDrawable) background.getBackground()).getBitmap()).getCreatedFromPath();
            downloadedShown = path != null && path.endsWith(".nomedia");
        }
        assertTrue(downloadedShown);

        Intent image = share(random, R.id.shareAllIcon);
        assertEquals("image/jpeg", image.getType());
        Uri saved = image.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".fileprovider", saved.getAuthority());
        // The URI's last segment is the file name inside the external Pictures directory, which
        // the provider exposes under app_pictures.
        File jpeg = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), saved.getLastPathSegment());
        assertEquals("/app_pictures/" + jpeg.getName(), saved.getPath());
        assertTrue(jpeg.length() > 0);
        assertNotNull(BitmapFactory.decodeFile(jpeg.getPath()));
        assertTrue(image.getStringExtra(Intent.EXTRA_TEXT).contains(text(random, R.id.referenceText)));
        // The direct-share button sends the same intent, targeted at that app's package.
        assertEquals("com.whatsapp", share(random, R.id.shareWhatsappIcon).getPackage());

        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(app);
        // The verse of the day is stored after the screen loads, so the test polls until the entry
        // is written.
        TestSupport.waitFor(() -> !prefs.getString("qjointRests", "").isEmpty());
        ArrayList<?> daily = AppUtils.INSTANCE.getStoredEntry(app, "qjointRests");
        shadowOf(home).clickMenuItem(ResIdsX.menuDaily);
        AshesStren ofTheDay = show(AppStart.nextStartedPastPrompts(home));
        // In the stored entry, item 3 is the book, 5 the chapter, 4 the verse and 1 the text, as
        // the asserts here show.
        assertEquals(daily.get(3) + " " + daily.get(5) + ":" + daily.get(4), text(ofTheDay, R.id.referenceText));
        assertEquals("\"" + daily.get(1) + "\"", text(ofTheDay, R.id.verseView));
        // Item 7 is the number of the background image, compared with the digits shownImage
        // extracts.
        assertEquals(daily.get(7), shownImage(ofTheDay));
        // Opened with these arguments, the screen shows a plain colour background instead of a
        // bitmap.
        AppUtils.INSTANCE.openVerseActivity(home, "Main", 3, "In the beginning was the Word", "John", 1, 1, 4, 99);
        AshesStren noImage = show(AppStart.nextStartedPastPrompts(home));
        assertTrue(noImage.findViewById(R.id.backgroundLayout).getBackground() instanceof ColorDrawable);

        ofTheDay.findViewById(R.id.verseView).performClick();
        // Tapping the verse of the day opens the reader at its book and chapter.
        DecreeBroke reader = ReaderSteps.show(AppStart.nextStartedPastPrompts(ofTheDay));
        assertEquals(daily.get(3) + " " + daily.get(5), ReaderSteps.title(reader));
    }
}
