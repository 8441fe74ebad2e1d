package app.ads;

import android.util.Base64;

/** Base64 encoding of request payloads, the counterpart of TextDecoder. */
public final class PayloadEncoder {

    private PayloadEncoder() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
