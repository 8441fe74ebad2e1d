/*
 * Flags John 1:1 and shares it from the favourites list through each share item in the row menu.
 * It also sends the list's contact item. Each check reads the next intent the list starts.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ads.BibleRepository;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;

/** A listed verse goes to WhatsApp, Facebook or any app, and the list's menu writes an e-mail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class ListShareTest {

    /**
     * Always uses the John 1:1 row, which is the only flagged verse here.
     */
    private static Intent picked(PlantiCloth list, RecyclerView rows, int item) throws InterruptedException {
        ListSteps.pickFromRowMenu(ListSteps.row(rows, "In the beginning was the Word"), item);
        return AppStart.nextStartedPastPrompts(list);
    }

    @Test
    public void sharingAVerseFromAList() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.whatsapp", "com.whatsapp.Main"));
        // The INTERNET permission is granted because the Facebook share path is reached only with
        // it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        CitieFlying home = ReaderSteps.home();
        BibleRepository.INSTANCE.toggleVerseFlag(4, 1, 1);
        TestSupport.idle();
        shadowOf(home).clickMenuItem(ResIdsX.menuFavorites);
        PlantiCloth list = Robolectric.buildActivity(PlantiCloth.class, AppStart.nextStartedPastPrompts(home)).setup().get();
        RecyclerView rows = list.findViewById(R.id.favoritesList);
        // One flagged verse gives two adapter items in this list.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);

        Intent whatsapp = picked(list, rows, R.id.menuWhatsapp);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // The WhatsApp text wraps the reference in asterisks, as "*John 1:1*".
        assertTrue(whatsapp.getStringExtra(Intent.EXTRA_TEXT).contains("*John 1:1*"));

        Intent facebook = picked(list, rows, R.id.menuFacebook);
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // The Facebook SDK puts the share content in a "params" bundle inside its METHOD_ARGS
        // extra. The quote opens with the reference and a curly opening quote mark, and the link
        // holds the app's package as "id=".
        Bundle feed = facebook.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
        assertTrue(feed.getString("quote").contains("John 1:1 \u201cIn the beginning was the Word"));
        assertTrue(feed.getString("link").contains("id=" + list.getPackageName()));

        // The generic share is wrapped in a chooser, so the text/plain send intent is read from
        // EXTRA_INTENT.
        Intent share = picked(list, rows, R.id.menuShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("John 1:1"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("In the beginning was the Word"));

        shadowOf(list).clickMenuItem(R.id.menuContact);
        // The contact item also goes through a chooser. The inner intent is an RFC 822 message to
        // the address in the contactEmail string.
        Intent mail = AppStart.nextStartedPastPrompts(list).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{list.getString(R.string.contactEmail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
