package app.ads;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Robolectric's speech engine, except that a null text is refused with ERROR as a device's speech
 * service does, instead of failing on it.
 */
@Implements(TextToSpeech.class)
public class DeviceTextToSpeech extends ShadowTextToSpeech {
    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        return text == null ? TextToSpeech.ERROR : super.speak(text, queueMode, params, utteranceId);
    }
}
