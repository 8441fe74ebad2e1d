/*
 * Registers US and French locales and three voices with the text-to-speech shadow. It picks French
 * and the network French voice in Settings, then taps speak in the reader. The engine the reader
 * creates must use that language and that voice. engineReady completes each engine's start,
 * because the test must fire the init callback itself.
 */
package app.module;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import androidx.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.Locale;

import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import bible.teenagers.R;
import bible.teenagers.temptinivok.DecreeBroke;

/** Settings → reading language and voice are what the reader's read-aloud speaks with. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class ReadAloudSettingTest {

    /**
     * The most recent engine is taken and its init listener is sent SUCCESS; it must run after
     * each screen creates a new engine.
     */
    private static void engineReady() {
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @Test
    public void readingLanguageAndVoiceChosenAreTheOnesReadAloudUses() throws Exception {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg-local", Locale.US, 400, 200, false, Collections.emptySet()));
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-frc-local", Locale.FRANCE, 400, 200, false, Collections.emptySet()));
        // Two French voices are registered so the test proves the chosen one wins, not just any
        // French voice.
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-frd-network", Locale.FRANCE, 300, 300, true, Collections.emptySet()));
        SettingsScreen.open();
        engineReady();

        SettingsScreen.choose("pref_audio_lang", "fr");
        ListPreference voices = SettingsScreen.find("pref_audio_voices");
        // The value joins name, locale, quality 300, latency 300, the network flag true and the
        // empty feature set with ';', as passed to this voice's constructor.
        TestSupport.waitFor(() -> voices.findIndexOfValue("fr-fr-x-frd-network;fr_FR;300;300;true;[]") >= 0);
        SettingsScreen.choose("pref_audio_voices", "fr-fr-x-frd-network;fr_FR;300;300;true;[]");

        DecreeBroke reader = ReaderScreen.open(1, 1, "Genesis", 3);
        // Tapping speak creates a new engine, so engineReady is called again before it is
        // inspected.
        reader.findViewById(R.id.speakBtn).performClick();
        engineReady();
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("fr", speech.getCurrentLanguage().getLanguage());
        assertEquals("fr-fr-x-frd-network", speech.getCurrentVoice().getName());
    }
}
