/*
 * Checks what the text-to-speech engine is asked to say. Robolectric's shadow records each
 * utterance instead of speaking it. One verse is read from the long-press menu, then a whole
 * chapter from the speaker button. Both runs append to the same engine's list.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

import app.ads.DeviceTextToSpeech;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import bible.teenagers.R;

/** Read aloud through Android's speech engine: one verse from the verse menu, the chapter by the speaker button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MatchingTextParams.class, DeviceTextToSpeech.class})
public class ReadAloudTest {

    @Test
    public void aVerseAndTheChapterAreSpoken() throws Exception {
        DecreeBroke reader = ReaderSteps.openChapter(ReaderSteps.openBook(ReaderSteps.home(), 0), 2);

        ReaderSteps.pickFromVerseMenu(reader, 3, reader.getString(R.string.listen_verse));
        // The shadow hands back the engine most recently created, which is the one the verse menu
        // made.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine speaks only once initialised, so the test calls the listener with SUCCESS
        // itself.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestSupport.idle();
        List<String> spoken = shadowOf(engine).getSpokenTextList();
        // The reference is spoken first and then the verse, both lower-cased, as "god" shows.
        assertEquals(Arrays.asList("Genesis 2 3", "and god blessed the seventh day, and sanctified it: because "
                + "that in it he had rested from all his work which god created and made."), spoken);

        reader.findViewById(R.id.speakBtn).performClick();
        spoken = shadowOf(engine).getSpokenTextList();
        // The chapter adds four items to the two already spoken: its title and its three verses,
        // making 2 + 1 + 3 = 6.
        assertEquals(6, spoken.size());
        assertEquals("Genesis 2", spoken.get(2));
        assertEquals("thus the heavens and the earth were finished, and all the host of them.", spoken.get(3));
    }
}
